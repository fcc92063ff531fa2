package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine's activity: it shows the GL view that onCreateView returns and
 * hands it the activity's pause and resume.
 */
public class Cocos2dxActivity extends Activity
{
	private Cocos2dxGLSurfaceView m_glSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_glSurfaceView = onCreateView();
		setContentView(m_glSurfaceView);
	}

	public Cocos2dxGLSurfaceView onCreateView()
	{
		return new Cocos2dxGLSurfaceView(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_glSurfaceView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_glSurfaceView.onPause();
	}
}
