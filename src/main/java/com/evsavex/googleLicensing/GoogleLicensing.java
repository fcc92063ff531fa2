/*
 * Both entry points run the same check and differ only in the policy and in the work done on a
 * licensed answer. The launcher's path copies each expansion file's name, URL and size from the
 * APK expansion policy into GameInstaller packages. Handing those packages over releases the
 * installer, which waits for them before it downloads.
 */
package com.evsavex.googleLicensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evsavex.android.EvsaVexActivity;
import com.evsavex.android.GameInstaller;
import com.evsavex.lba.R;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the game's licence with the licence service: for the game screen, and for the launcher
 * with the APK expansion policy, whose licensed answer lists the expansion files that the
 * installer downloads. A refusal shows the not-licensed dialog, whose button closes the activity.
 */
public class GoogleLicensing
{
	/**
	 * The game screen passes no licensed action, so only a refusal or an error has any effect
	 * here. It uses the activity held in EvsaVexActivity.instance.
	 */
	public static void doCheck()
	{
		check(EvsaVexActivity.instance, new StrictPolicy(), null);
	}

	public static void FetchApkPolicy(Activity activity)
	{
		// Declared final so the callback below can read the expansion entries that the checker
		// stores in this policy when the answer arrives.
		final APKExpansionPolicy policy = new APKExpansionPolicy();
		check(activity, policy, new Runnable()
		{
			public void run()
			{
				List<GameInstaller.Package> files = new ArrayList<GameInstaller.Package>();
				// When the answer lists no files, an empty list is still handed over. The waiting
				// install then loops over nothing, writes its marker and succeeds.
				for (int i = 0; i < policy.getExpansionURLCount(); i++)
				{
					files.add(new GameInstaller.Package(policy.getExpansionFileName(i), policy.getExpansionURL(i), policy.getExpansionFileSize(i)));
				}
				// This reaches the installer only through LaunchActivity.m_gameInstaller; when
				// that field is null, the list is dropped.
				GameInstaller.setExpansionFiles(files);
			}
		});
	}

	/**
	 * dontAllow and applicationError are handled alike, so any answer other than allow ends in the
	 * not-licensed dialog.
	 */
	private static void check(final Activity activity, Policy policy, final Runnable onLicensed)
	{
		new LicenseChecker(activity, policy, EvsaVexActivity.LICENSING_KEY).checkAccess(new LicenseCheckerCallback()
		{
			public void allow(int reason)
			{
				if (onLicensed != null)
				{
					onLicensed.run();
				}
			}

			public void dontAllow(int reason)
			{
				showNotLicensed(activity);
			}

			public void applicationError(int errorCode)
			{
				showNotLicensed(activity);
			}
		});
	}

	private static void showNotLicensed(final Activity activity)
	{
		// The checker's callback can arrive off the main thread, so the dialog is built on the
		// activity's UI thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The dialog cannot be cancelled, so its neutral button is the only way out, and
				// that button finishes the activity.
				new AlertDialog.Builder(activity).setMessage(R.string.NOT_LICENSED).setCancelable(false)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								activity.finish();
							}
						}).show();
			}
		});
	}
}
