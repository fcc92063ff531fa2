package com.evsavex.lba;

import android.content.Intent;
import android.widget.ImageView;

import com.evsavex.android.EvsaVexActivity;
import com.evsavex.android.GameInstaller;
import com.evsavex.android.LaunchActivity;

/**
 * The game's launcher, the program's start: it installs the game data with a GameInstaller, then
 * opens the game screen.
 */
public class GameLaunchActivity extends LaunchActivity
{
	@Override
	protected void createGameInstaller(String apkPath)
	{
		m_gameInstaller = new GameInstaller(this, apkPath, gameDirectory);
	}

	@Override
	protected Intent prepareNextActivity()
	{
		return new Intent(this, EvsaVexActivity.class);
	}

	@Override
	protected void setImageLogo(ImageView iv)
	{
		iv.setImageResource(R.drawable.logo);
	}
}
