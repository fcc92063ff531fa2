/*
 * Loads the native libraries, then on the first resume either starts the next activity at once if
 * the game files are already installed, or shows a progress layout and runs the installer task the
 * subclass creates. The installer reports back through the GameInstallerProgressListener
 * callbacks, which update the views on the UI thread or show error dialogs. Each error dialog's OK
 * button sets m_bErrorOccured, and the process exits the next time the window regains focus.
 * Subclasses supply the installer, the logo and the Intent for the next activity.
 * launchNextActivity passes the saves and game directories to native code before starting that
 * activity and finishing this one.
 */
package com.evsavex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavex.googleLicensing.GoogleLicensing;
import com.evsavex.lba.R;

public abstract class LaunchActivity extends Activity implements GameInstallerProgressListener
{
	/**
	 * Set in onCreate to the package's files folder under external storage and handed to native
	 * code by launchNextActivity.
	 */
	protected String gameDirectory;
	/**
	 * Same root as gameDirectory but ending in /data, and handed to native code as the data
	 * directory.
	 */
	protected String savesDirectory;
	
	/**
	 * Built once in onCreate, shown by onPackageError and dismissed in onDestroy.
	 */
	AlertDialog packageErrorAlert;
	AlertDialog.Builder packageErrorBuilder;
	
	private TextView m_txtPackageName = null;
	private TextView m_txtProgress = null;
	private ProgressBar m_progressBar = null;
	private boolean m_bInstallerRunning = false;
	/**
	 * Makes the install check in onResume run only on the first resume of this instance, so coming
	 * back from a dialog or from the background does not start the installer again.
	 */
	private boolean m_bFirstResume = true;
	
	/**
	 * True only when both native libraries loaded; when false, onCreate skips all setup, so am,
	 * the directories and the installer stay unset.
	 */
	private boolean m_bStart = false;
	/**
	 * Package size in bytes from onPackageBegin; onPackageDownload divides by it for a percentage
	 * and leaves the bar alone while it is zero.
	 */
	private int m_iPackageSize = 0;
	
	protected static String ERROR_MESSAGE="An error occured. Your device might be incompatible with the game.\nPlease contact support@studio.example to get a refund.";
	/**
	 * Static, so it outlives the activity instance; set by the subclass in createGameInstaller and
	 * cleared by onInstallFinished.
	 */
	protected static GameInstaller m_gameInstaller = null;
	/**
	 * When true the installer starts without the network prompt, and onNoInternetError shows no
	 * dialog.
	 */
	public static boolean STAND_ALONE_BUILD = false;
	
	public static StringsLoader strings = null;
	/**
	 * Each call replaces the shared strings object.
	 */
	private static void loadStrings(String path){
		strings = new StringsLoader(path);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Both loads share one try, so a failure in either leaves m_bStart false and shows a
			// dialog whose only button exits the process.
			System.loadLibrary("fmodex");
			System.loadLibrary("lba");

			m_bStart = true;
		}
		catch (UnsatisfiedLinkError err)
		{
			Log.i("LOAD LIB", "FAILED LOADING LIB IN - LAUNCH ACTIVITY -" + err);
			m_bStart = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(ERROR_MESSAGE).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
					{
						 System.exit(0);
					}
			});

			builder.show();

		}

		if (m_bStart)
		{
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			// keep the screen on and turn it on
			WindowManager.LayoutParams windowLayoutParams = super.getWindow().getAttributes();
			windowLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			super.getWindow().setAttributes(windowLayoutParams);
		
			// get info about the appli
			PackageManager packMgmr = getApplication().getPackageManager();
			ApplicationInfo applicationInfo;
		
			try
			{
				applicationInfo = packMgmr.getApplicationInfo(this.getApplication().getPackageName(),0);
			} 
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				// Without the package's own info there is no APK path to give the installer.
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
			
			// Path of the installed APK, passed to createGameInstaller.
			String apkPath = applicationInfo.sourceDir;
	
			m_bInstallerRunning = false;
	
			gameDirectory = Environment.getExternalStorageDirectory()+"/Android/data/" + getPackageName() + "/files";
			savesDirectory = Environment.getExternalStorageDirectory()+"/Android/data/" + getPackageName() + "/data";

			// the subclass creates the custom installer
			createGameInstaller(apkPath);
		
			// The package error dialog is built here but shown later from onPackageError; its
			// button only sets the flag, and the exit happens in onWindowFocusChanged once the
			// dialog closes.
			String message = getString(R.string.DOWNLOAD_ERROR);
		
			packageErrorBuilder = new AlertDialog.Builder(this);
			packageErrorBuilder.setMessage(message)
					.setCancelable(false)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									m_bErrorOccured = true;
								}
							});

		
							packageErrorAlert = packageErrorBuilder.create();			
		}
	}
	
	private boolean m_bErrorOccured = false;

	/**
	 * Only a permanent loss gives focus up here; transient losses are ignored, and onResume
	 * requests focus again.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        	int result; 
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
            	 result = am.abandonAudioFocus(afChangeListener);
            	 Log.d("EVSAVEX", "loss playback  " + result);
            }
        }
    };
	
	private AudioManager am;
	
	/**
	 * After an error dialog's OK sets m_bErrorOccured, the activity window regains focus when the
	 * dialog closes, and that is when the process exits.
	 */
	public void onWindowFocusChanged(boolean bFocus)
	{
	
		if(bFocus)
		{
			if(m_bErrorOccured)
			{
				System.exit(0);
			}
		}
		
		super.onWindowFocusChanged(bFocus);
		
	}
	
	
	
	
	public void onResume()
	{		
		super.onResume();
		
		 // am stays null when the native libraries failed to load.
		 if (am != null) {
	            am.requestAudioFocus(afChangeListener,
	                    // Use the music stream.
	                    AudioManager.STREAM_MUSIC,
	                    // Request permanent focus.
	                    AudioManager.AUDIOFOCUS_GAIN);
		 }
		
		if(m_bFirstResume)
		{
			m_bFirstResume = false;
			if(m_gameInstaller != null)
			{
				if(!m_bInstallerRunning)
				{
					runOnUiThread(new Runnable()
					{
					    public void run() 
					    {
					    	// The storage check comes before the install check; a storage problem
					    	// is reported through onSdCardError.
					    	m_gameInstaller.checkSdCard();
					    	// When the files are already present the launch layout is never shown
					    	// and the next activity starts right away.
					    	if(m_gameInstaller.checkGameInstallation() == false)
					    	{
					    		setContentView(R.layout.launch);
						 
								m_txtPackageName = (TextView) findViewById(R.id.txtPackageName);
								m_txtProgress = (TextView) findViewById(R.id.txtProgress);
								m_progressBar = (ProgressBar) findViewById(R.id.progressBar1);
								ImageView iv = (ImageView) findViewById( R.id.logoView );
						           
								setImageLogo(iv);
					    		
					    		if(STAND_ALONE_BUILD)
					    		{
					    			m_bInstallerRunning = true;
					    			m_gameInstaller.execute((Runnable[])null);
					    		}
					    		else
					    		{
					    		
					    			WifiManager wfm = (WifiManager) getSystemService( Context.WIFI_SERVICE );
									WifiInfo wfi = null;
									String ssid = null;
					    			
				    		  		// A missing connection info or SSID is treated like wifi being
				    		  		// off, which leads to the download prompt; answering No closes
				    		  		// the activity.
				    		  		boolean bWifi = wfm.isWifiEnabled();
				    		  		
				    		  		if (bWifi ) {
				    		  			wfi = wfm.getConnectionInfo();
				    		  			if (wfi != null) ssid = wfi.getSSID();
				    		  		}
				    		  		
				    		  		// without a wifi connection, ask before downloading
				    		  		if (!bWifi || wfi == null || ssid == null) {
				    		  			
				    		  			try {
				    		  				runOnUiThread(new Runnable() 
											{
												public void run() {
															
													AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
													builder.setMessage(R.string.DOWNLOAD_PROMPT)
															.setCancelable(false)
															.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
																       public void onClick(DialogInterface dialog, int id) {
																    	GoogleLicensing.FetchApkPolicy(LaunchActivity.this);
																		m_bInstallerRunning = true;
																		m_gameInstaller.execute((Runnable[])null);
																       }
																    })
																    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
																       public void onClick(DialogInterface dialog, int id) {
																        
																        LaunchActivity.this.finish();				                        	
																       }
																    });
																AlertDialog alert = builder.create();
																alert.show();
																	    
																
															}
														});
				    		  				
				    		  			} catch (Exception e) {
				    		  				
				    		  			}
				    		  			
				    		  		} else {
				    		  			
				    		  			// On wifi the download starts with no prompt, after the
				    		  			// same licensing policy fetch as the Yes branch.
				    		  			GoogleLicensing.FetchApkPolicy(LaunchActivity.this);
										m_bInstallerRunning = true;
										m_gameInstaller.execute((Runnable[])null);
				    		  			
				    		  		}
									
					    		}

						
					    	}
					    	else
					    	{
					    		launchNextActivity();
					    	}
					    }
					});
				}
			}
		}
	}
	
	protected void onPause()
	{
		super.onPause();

		 if (am != null) {
	            am.abandonAudioFocus(afChangeListener);
		 }
		
		// when the application is teminated whether or not during an install
		if(this.isFinishing() && m_gameInstaller != null && m_bInstallerRunning)
		{
			// cancel the task
			m_gameInstaller.cancel(true);
			m_bInstallerRunning = false;
		}
	}
	
	public void onStop() {

		super.onStop();
		
		System.gc(); 

	}

	/**
	 * Back finishes the activity; every key is consumed by returning true, so the system does
	 * nothing more with it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		 if (keyCode == KeyEvent.KEYCODE_BACK) 
		 {
		   finish();
		 }
		 
		 return true;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		 
		 return true;
	}
	
	public boolean onTrackballEvent(MotionEvent event)
	{
		return true;
	}
	
	/**
	 * May be called from the installer's worker thread, so the change is posted to the UI thread.
	 * Values are clamped, e.g. 130 becomes 100 and -5 becomes 0, and the bar is only set when the
	 * value changes.
	 */
	public void updateProgressBar(final int percent)
	{
		runOnUiThread(new Runnable() 
		{
			
			public void run() 
			{	
				
				int percentage = percent;
				
				if(percentage > 100)
				{
					percentage = 100;
				}
				else if(percentage < 0)
				{
					percentage = 0;
				}
				
				if(percentage != m_progressBar.getProgress())
				{
					m_progressBar.setProgress(percentage);
				}
		    }
		});
	}
	
	public void updatePackageName(final String text)
	{
		
		runOnUiThread(new Runnable() 
		{
			public void run() {
		        		
		    	m_txtPackageName.setText(text);
		    }
		});
		
		
	}
	
	/**
	 * The string is resolved on the calling thread; only setText runs on the UI thread.
	 */
	public void updateProgressText(final int resId)
	{
		
	  	final String text = this.getString(resId);

		runOnUiThread(new Runnable() 
		{
			public void run() {
		        		
				m_txtProgress.setText(text);
		    }
		});
		
	}
	
	public void updateProgressText(final String text)
	{
		runOnUiThread(new Runnable() 
		{
			public void run() {
		        		
				m_txtProgress.setText(text);
		    }
		});
	}
	
	/*
	 * Callbacks for the game installer
	 */
	
	
	public void onPackageBegin(String name, int size) 
	{
		String currentPackage = this.getString(R.string.CURRENT_PACKAGE);
		
		// Size is shown in whole KB by integer division, e.g. 1,500,000 bytes shows as 1464 KB.
		this.updatePackageName(currentPackage + " : " + name + " (" + size/1024 + " KB)");
		m_iPackageSize = size;
	}
	
	public void onPackageDownload(int bytesWritten) 
	{
		String downloading = this.getString(R.string.downloading);
		
		this.updateProgressText(downloading+ " : " + bytesWritten/1024 + " KB...");

		if(m_iPackageSize > 0)
		{
			// Multiplying by 100L does the math in long so large byte counts do not overflow int,
			// e.g. 3,000,000 of 6,000,000 bytes gives 50.
			updateProgressBar((int)((bytesWritten*100L) / m_iPackageSize));
		}
	}
	
	public void onPackageVerify() 
	{
		String verifyPackage = this.getString(R.string.VERIFY);
		
		this.updateProgressText(verifyPackage);

	}
	
	public void onPackageUnpack(String name, int percent) 
	{
		
		String unpacking = this.getString(R.string.UNPACKING);
		
		this.updateProgressText(unpacking + " : " + name);
		this.updateProgressBar(percent);
	}
	
	/**
	 * Shows the prebuilt error dialog unless the activity is finishing, then cancels the installer
	 * with interruption.
	 */
	public void onPackageError(String name, int error)
	{
		try
		{
			runOnUiThread(new Runnable() 
			{
				public void run() {
			
					if(!LaunchActivity.this.isFinishing())
					{
						packageErrorAlert.show();
					}
			    }
			});
		}
		catch(Exception e)
		{ }
		
		try
		{
			m_gameInstaller.cancel(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void onPackageDone(String name)
	{
		String finishing = this.getString(R.string.FINISHING_PACKAGE);
		
		this.updateProgressText(finishing + " : " + name);
	}
	
	public void onSdCardError(String errorState)
	{
		try{
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
					builder.setMessage(R.string.UNMOUNT_MEDIA)
					       .setCancelable(false)
					       .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
					       {
					           public void onClick(DialogInterface dialog, int id) 
					           {
					        	   m_bErrorOccured = true;
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		catch(Exception e)
		{}
		
		try
		{
			if(m_gameInstaller != null)
				m_gameInstaller.cancel(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onNoInternetError()
	{
		if(!STAND_ALONE_BUILD)
		{
			try
			{
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
							
						AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
						builder.setMessage(R.string.NO_CONNECTION)
						       .setCancelable(false)
						       .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
						       {
						           public void onClick(DialogInterface dialog, int id) 
						           {
						        	   m_bErrorOccured = true;
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		try
		{
			// cancel(false) does not interrupt a running task, unlike the other error callbacks.
			m_gameInstaller.cancel(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void onNoFreeSpaceError(int needed)
	{
		try
		{
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
						
					AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
					builder.setMessage(R.string.NO_SPACE)
					       .setCancelable(false)
					       .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
					       {
					           public void onClick(DialogInterface dialog, int id) 
					           {
					        	   m_bErrorOccured = true;
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		catch(Exception e)
		{ }
		
		try
		{
			if(m_gameInstaller != null)
				m_gameInstaller.cancel(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Re-checks the files instead of using bInstallOccured; on a failed check nothing is launched
	 * and the activity stays on the progress layout. The static installer is released either way.
	 */
	public void onInstallFinished( boolean bInstallOccured ) 
	{
		// check if the installation is ok :o)
		boolean bInstallError = false;
			
		if(m_gameInstaller != null)
		{
	    	if(m_gameInstaller.checkGameInstallation() == false)
	    	{
	    		bInstallError = true;
	    	}
	    	
	    	m_gameInstaller = null;
	    	System.gc();
		}
			
		// if the installation is ok, launch the next activity
		if(bInstallError == false)
		{
			launchNextActivity();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(packageErrorAlert != null)
		{
			packageErrorAlert.dismiss();
		}

	}
	
	/**
	 * The native directories are set on the calling thread, and the start and finish are posted to
	 * the UI thread. With an error flag set, the activity only finishes.
	 */
	public void launchNextActivity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		
		apSetDataDirectory(this.savesDirectory);
		apSetGameDirectory(this.gameDirectory);				
		
		runOnUiThread(new Runnable() 
		{
			public void run() {
					
					if(m_bErrorOccured == false)
					{
						// let's start the next activity
						Intent i = prepareNextActivity();
						startActivity(i);	
					}	
					finish();
				}
		});
	}
	
	// this method is called just before the next activity's launch
	protected abstract Intent prepareNextActivity();

	// this method creates the version-specific gameInstaller object
	protected abstract void createGameInstaller(String apkPath);
	
	/* Native methods */
	@SuppressWarnings("unused")
	private native void apSetGameDirectory(String sGameDirectory);
	
	@SuppressWarnings("unused")
	private native void apSetDataDirectory(String sDataDirectory);
	
	abstract protected void setImageLogo(ImageView iv);

}
