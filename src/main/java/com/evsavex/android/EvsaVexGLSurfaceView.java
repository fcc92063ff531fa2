package com.evsavex.android;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game screen's GL view. It hands keys and stick positions to the engine, and pauses and
 * resumes the engine with the view.
 */
public class EvsaVexGLSurfaceView extends Cocos2dxGLSurfaceView
{
	// a joystick's motion goes to the engine as the MOGA pad's left stick: device 2, stick 1
	private static final int JOYSTICK_DEVICE = 2;
	private static final int LEFT_STICK = 1;

	public EvsaVexGLSurfaceView(Context context)
	{
		super(context);
	}

	public boolean processKeyDown(int deviceId, int keyCode)
	{
		return nativeKeyDown(deviceId, keyCode);
	}

	public boolean processKeyUp(int deviceId, int keyCode)
	{
		return nativeKeyUp(deviceId, keyCode);
	}

	public boolean processMotion(int deviceId, int ID, float x, float y)
	{
		return nativeMotion(deviceId, ID, x, y);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
		{
			return processMotion(JOYSTICK_DEVICE, LEFT_STICK, event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public void onPause()
	{
		EvsaVexActivity.pauseGame();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EvsaVexActivity.resumeGame();
	}

	private native boolean nativeKeyDown(int deviceId, int keyCode);

	private native boolean nativeKeyUp(int deviceId, int keyCode);

	private native boolean nativeMotion(int deviceId, int ID, float x, float y);
}
