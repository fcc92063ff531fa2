package com.google.android.gms.games;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Play Games client. Its one player signs in whenever it connects; the screens it
 * offers are intents that name them, and the achievements it unlocks are kept while it lives.
 * isUnlocked is the stand-in's own, for tests to see an unlock.
 */
public class GamesClient
{
	private boolean m_bConnected = false;
	private final Set<String> m_unlocked = new HashSet<String>();

	public boolean connect()
	{
		m_bConnected = true;
		return m_bConnected;
	}

	public void signOut()
	{
		m_bConnected = false;
	}

	public Intent getAchievementsIntent()
	{
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public Intent getAllLeaderboardsIntent()
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public void unlockAchievement(String id)
	{
		if (m_bConnected)
			m_unlocked.add(id);
	}

	public boolean isUnlocked(String id)
	{
		return m_unlocked.contains(id);
	}
}
