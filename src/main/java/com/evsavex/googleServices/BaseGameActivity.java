package com.evsavex.googleServices;

import com.google.android.gms.games.GamesClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base of the game screen for Play Games: it holds the games client and signs the player in and
 * out; the subclass hears how a sign-in ended.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity
{
	private final GamesClient m_gamesClient = new GamesClient();

	public GamesClient getGamesClient()
	{
		return m_gamesClient;
	}

	public void beginUserInitiatedSignIn()
	{
		if (m_gamesClient.connect())
		{
			onSignInSucceeded();
		}
		else
		{
			onSignInFailed();
		}
	}

	public void signOut()
	{
		m_gamesClient.signOut();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
