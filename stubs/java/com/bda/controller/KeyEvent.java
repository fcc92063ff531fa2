/*
 * Carries one key event from the pad as an action and key code fixed at construction, which the
 * two getters return unchanged.
 */
package com.bda.controller;

/**
 * Stand-in for the MOGA controller SDK's key event. Its key codes are Android's, since they are
 * handed on to Android key handlers unchanged.
 */
public class KeyEvent
{
	public static final int ACTION_DOWN = android.view.KeyEvent.ACTION_DOWN;
	public static final int ACTION_UP = android.view.KeyEvent.ACTION_UP;

	public static final int KEYCODE_BUTTON_A = android.view.KeyEvent.KEYCODE_BUTTON_A;
	public static final int KEYCODE_BUTTON_B = android.view.KeyEvent.KEYCODE_BUTTON_B;
	public static final int KEYCODE_BUTTON_X = android.view.KeyEvent.KEYCODE_BUTTON_X;
	public static final int KEYCODE_BUTTON_Y = android.view.KeyEvent.KEYCODE_BUTTON_Y;
	public static final int KEYCODE_BUTTON_SELECT = android.view.KeyEvent.KEYCODE_BUTTON_SELECT;
	public static final int KEYCODE_BUTTON_START = android.view.KeyEvent.KEYCODE_BUTTON_START;
	public static final int KEYCODE_DPAD_UP = android.view.KeyEvent.KEYCODE_DPAD_UP;
	public static final int KEYCODE_DPAD_DOWN = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int KEYCODE_DPAD_LEFT = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int KEYCODE_DPAD_RIGHT = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int KEYCODE_BUTTON_L1 = android.view.KeyEvent.KEYCODE_BUTTON_L1;
	public static final int KEYCODE_BUTTON_R1 = android.view.KeyEvent.KEYCODE_BUTTON_R1;
	public static final int KEYCODE_BUTTON_L2 = android.view.KeyEvent.KEYCODE_BUTTON_L2;
	public static final int KEYCODE_BUTTON_R2 = android.view.KeyEvent.KEYCODE_BUTTON_R2;

	private final int m_iAction;
	private final int m_iKeyCode;

	public KeyEvent(int action, int keyCode)
	{
		m_iAction = action;
		m_iKeyCode = keyCode;
	}

	public int getAction()
	{
		return m_iAction;
	}

	public int getKeyCode()
	{
		return m_iKeyCode;
	}
}
