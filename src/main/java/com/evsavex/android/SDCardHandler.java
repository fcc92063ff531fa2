package com.evsavex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * Follows the external storage for the game screen: it registers itself with the activity for the
 * media broadcasts, keeps whether the card is mounted and tells the engine on each change.
 */
public class SDCardHandler extends BroadcastReceiver
{
	public boolean m_bMounted;

	public SDCardHandler(Activity activity)
	{
		m_bMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		activity.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		m_bMounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
		if (m_bMounted)
		{
			nativeMount();
		}
		else
		{
			nativeUnmount();
		}
	}

	static native void nativeMount();

	static native void nativeUnmount();
}
