package com.bda.controller;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the MOGA controller SDK's Controller: one paired pad, whose events reach the
 * listener on the thread that makes them. getInstance gives the same pad until exit releases it.
 * The device's side, which a test drives: connect(productVersion) (1 is a MOGA Pro), disconnect(),
 * key(action, keyCode) and stick(x, y).
 */
public class Controller
{
	public static final int STATE_CONNECTION = 1;
	public static final int STATE_CURRENT_PRODUCT_VERSION = 4;
	public static final int ACTION_DISCONNECTED = 0;
	public static final int ACTION_CONNECTED = 1;

	private static Controller s_instance = null;

	private ControllerListener m_listener = null;
	private int m_iConnection = ACTION_DISCONNECTED;
	private int m_iProductVersion = 0;
	private float m_fX = 0, m_fY = 0;

	public static Controller getInstance(Context context)
	{
		if (s_instance == null)
			s_instance = new Controller();
		return s_instance;
	}

	public boolean init()
	{
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler)
	{
		m_listener = listener;
	}

	public void exit()
	{
		m_listener = null;
		s_instance = null;
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public float getAxisValue(int axis)
	{
		if (axis == MotionEvent.AXIS_X)
			return m_fX;
		return axis == MotionEvent.AXIS_Y ? m_fY : 0;
	}

	public int getState(int state)
	{
		if (state == STATE_CONNECTION)
			return m_iConnection;
		return state == STATE_CURRENT_PRODUCT_VERSION ? m_iProductVersion : 0;
	}

	public void connect(int productVersion)
	{
		m_iProductVersion = productVersion;
		setConnection(ACTION_CONNECTED);
	}

	public void disconnect()
	{
		setConnection(ACTION_DISCONNECTED);
	}

	private void setConnection(int action)
	{
		m_iConnection = action;
		if (m_listener != null)
			m_listener.onStateEvent(new StateEvent(STATE_CONNECTION, action));
	}

	public void key(int action, int keyCode)
	{
		if (m_listener != null)
			m_listener.onKeyEvent(new KeyEvent(action, keyCode));
	}

	public void stick(float x, float y)
	{
		m_fX = x;
		m_fY = y;
	}
}
