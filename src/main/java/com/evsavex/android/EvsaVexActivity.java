/*
 * Hosts the native Cocos2d-x game: it loads the native libraries, builds the GL surface view, and
 * bridges native calls to social, rating, URL and screen-size features through static methods.
 * Every static entry point reaches the activity through the static instance field, which onCreate
 * sets, so those calls depend on onCreate having run. The two USE_ flags choose the social
 * backend, and USE_GOOGLE_PLAY_GAME_SERVICES is checked first in every branch, so it wins when
 * both are set. Lifecycle callbacks pair up: onResume remounts the native SD card state, resumes
 * the controller manager and requests audio focus, and onPause undoes each of these.
 */
package com.evsavex.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.evsavex.googleLicensing.GoogleLicensing;
import com.evsavex.googleServices.BaseGameActivity;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Subclasses are expected to override the game* hooks and getLeaderBoard; the base versions only
 * log or throw.
 */
public class EvsaVexActivity extends BaseGameActivity {
	protected static String APP_PNAME;
	public static String LICENSING_KEY;
	/**
	 * Set in onCreate and never cleared here; static methods dereference it, some without a null
	 * check.
	 */
	public static EvsaVexActivity instance;
	private static PackageManager pm;
	static SharedPreferences ratingPrefs;
	protected static String ERROR_MESSAGE = "An error occured. Your device might be incompatible with the game.\nPlease contact support@game-studio.example to get a refund.";
	private boolean findClient = false;

	/**
	 * Backend selectors; when both are false, socialIsConnected and socialIsEnabled return false
	 * and the social calls do nothing.
	 */
	public static boolean USE_GOOGLE_PLAY_GAME_SERVICES = false;
	public static boolean USE_AMAZON_GAMECIRCLE = false;

	/**
	 * Maps the game's own achievement ids to Play Games ids; submitAchievementProgress looks ids
	 * up here.
	 */
	public Hashtable<String, String> achievements_id_ht;
	public Hashtable<Integer, String> leaderboards_id_ht;

	private SDCardHandler sdcard;
	public EvsaVexGLSurfaceView surfaceView;
	static {

		// Runs once when the class loads; fmodex is loaded before lba, and either failure lands in
		// the same catch.
		try {
			System.loadLibrary("fmodex");
			System.loadLibrary("lba");
		} catch (UnsatisfiedLinkError err) {
			Log.i("LOAD LIB", "FAILED LOADING LIB IN - LAUNCH ACTIVITY -" + err);
			// With an activity available the user sees a dialog whose only button exits the
			// process; otherwise the process exits at once.
			if (instance != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				builder.setMessage(ERROR_MESSAGE)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										System.exit(0);
									}

								});
				builder.show();
			} else {
				System.exit(0);
			}

		}
	}

	private native void setDevice(String pDevice);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passes a string such as "Samsung GT-I9300" (manufacturer, space, model) to native code,
		// which requires the native libraries from the static block.
		setDevice(Build.MANUFACTURER + " " + Build.MODEL);
		mogaMngr = MogaManager.getInstance(this);
		WindowManager.LayoutParams attrs = super.getWindow()
				.getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		// Keep screen from turning off.
		attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		super.getWindow().setAttributes(attrs);

		// Must be set before doesContainGsfPackage and any static bridge call, since both reach
		// the activity through instance.
		instance = this;

		googleServicesDetected = doesContainGsfPackage(instance);

		APP_PNAME = instance.getApplicationContext().getPackageName();
		pm = getPackageManager();

		// Kept so onResume can read its mount state and onDestroy can unregister it as a receiver.
		sdcard = new SDCardHandler(this);
		GoogleLicensing.doCheck();
		
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		surfaceView = new EvsaVexGLSurfaceView(this);
		// Asks for an RGB 5-6-5 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		surfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return surfaceView;
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Forwards a key press, tagged with the source device id, straight to the surface view; the
	 * same holds for processKeyUp and processMotion.
	 */
	public boolean processKeyDown(int deviceId,int keyCode)
	{
		
		return surfaceView.processKeyDown(deviceId, keyCode);

	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	public boolean processKeyUp(int deviceId,int keyCode)
	{
		
		return surfaceView.processKeyUp(deviceId, keyCode);

	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public boolean onGenericMotionEvent(MotionEvent event) {
		// The superclass result is discarded; the caller only sees whether the surface view
		// handled the event.
		super.onGenericMotionEvent(event);

		return surfaceView.onGenericMotionEvent(event);

	}

	public boolean processMotion(int deviceId, int ID, float x, float y) {
		return surfaceView.processMotion(deviceId, ID, x, y);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mogaMngr != null) {
			mogaMngr.onPause();
		}
		
		if(am!=null)
		{
			am.abandonAudioFocus(afChangeListener);
		}
		// The unmount runs on every pause, and onResume remounts only when the handler reports it
		// mounted.
		SDCardHandler.nativeUnmount();
	}

	@Override
	protected void onResume() {
		// The native mount is reinstated and the controller manager resumed before super.onResume,
		// mirroring what onPause undid.
		if (sdcard.m_bMounted == true)
			SDCardHandler.nativeMount();
		if (mogaMngr != null) {
			mogaMngr.onResume(instance);
		}
		super.onResume();
		if(am!=null)
		{
			// Focus is requested for music playback on each resume and released in onPause and on
			// permanent focus loss.
			am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

	}

	/**
	 * Returns File.renameTo's result, so an ordinary failure shows up as false rather than an
	 * exception.
	 */
	public static final boolean renameSaveFile(final String pFrom,
			final String pTo) {
		final File from = new File(pFrom);
		final File to = new File(pTo);

		return from.renameTo(to);
	}

	static native void pauseGame();
	static native void resumeGame();
	static native void setScreenCategory(int cat);
	public boolean b_connectedToPlayGameServices = false;
	public boolean googleServicesDetected = false;
	public boolean b_connectedToGameCircle = false;

	/**
	 * Reports live sign-in state for the active backend, and false when neither flag is set.
	 */
	public static boolean socialIsConnected() {
		if (USE_GOOGLE_PLAY_GAME_SERVICES)
			return instance.b_connectedToPlayGameServices;
		else if (USE_AMAZON_GAMECIRCLE)
			return instance.b_connectedToGameCircle;
		else
			return false;

	}

	/**
	 * For Play Games this only means the services package was found at startup, not that a user is
	 * signed in.
	 */
	public static boolean socialIsEnabled() {
		if (USE_GOOGLE_PLAY_GAME_SERVICES)
			return instance.googleServicesDetected;
		else if (USE_AMAZON_GAMECIRCLE)
			return instance.b_connectedToGameCircle;
		else
			return false;

	}

	/**
	 * Request codes that tell showPlayGamesScreen which screen to open; onActivityResult passes
	 * them straight to the superclass.
	 */
	final int REQUEST_ACHIEVEMENTS = 5001;
	final int REQUEST_LEADERBOARDS = 5002;

	private static native void nativeSetSignIn(boolean signedIn);

	public static void login() {
		if (instance != null) {
			if (USE_GOOGLE_PLAY_GAME_SERVICES) {

				// Posted to the UI thread because toasts and the sign-in flow must run there; the
				// outcome arrives later through onSignInSucceeded or onSignInFailed.
				instance.runOnUiThread(new Runnable() {
					public final void run() {
						if (!instance.googleServicesDetected) {
							Toast.makeText(instance, LaunchActivity.strings.getString("ggs_missing"), Toast.LENGTH_SHORT).show();
						} else {
							instance.beginUserInitiatedSignIn();

						}
					}
				});
			} else if (USE_AMAZON_GAMECIRCLE) {
				instance.gameInitializeAmazonClient();
			}
		}
	}

	protected void gameInitializeAmazonClient() {
		Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC INITIALIZE AMAZON FUNC\n");
	}

	public static void logout() {
		if (instance != null) {
			if (USE_GOOGLE_PLAY_GAME_SERVICES) {

				instance.runOnUiThread(new Runnable() {
					public final void run() {
						if (!instance.googleServicesDetected) {
							Toast.makeText(instance, LaunchActivity.strings.getString("ggs_missing"), Toast.LENGTH_SHORT).show();
						} else {
							// Signing out clears the Java flag and informs native code at once,
							// with no sign-in callback involved.
							instance.signOut();
							instance.b_connectedToPlayGameServices = false;
							nativeSetSignIn(false);
							Toast.makeText(instance, LaunchActivity.strings.getString("ggs_signout"),
									Toast.LENGTH_LONG).show();

						}
					}
				});
			} else if (USE_AMAZON_GAMECIRCLE) {
				instance.gameReleaseAmazonClient();
			}
		}
	}

	protected void gameReleaseAmazonClient() {
		Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC RELEASE AMAZON FUNC\n");
	}

	@Override
	public void onSignInFailed() {
		Log.i("PLAY GAME SERVICES", "SIGN IN FAILED");
		// The failure and success callbacks each keep the Java flag and the native sign-in state
		// in step.
		b_connectedToPlayGameServices = false;
		nativeSetSignIn(false);
	}

	@Override
	public void onSignInSucceeded() {
		Log.i("PLAY GAME SERVICES", "SIGN IN SUCCEEDED");
		b_connectedToPlayGameServices = true;
		nativeSetSignIn(true);
	}

	public static void showAchievements() {
		if (USE_GOOGLE_PLAY_GAME_SERVICES) {
			// Example: REQUEST_ACHIEVEMENTS (5001) leads showPlayGamesScreen to build the
			// achievements intent; any other code yields the leaderboards intent.
			showPlayGamesScreen(instance.REQUEST_ACHIEVEMENTS);
		} else if (USE_AMAZON_GAMECIRCLE) {
			instance.gameShowAmazonAchievements();
		}
	}

	/**
	 * Opens the achievements (5001) or leaderboards (5002) screen when signed in; otherwise a toast
	 * says why not.
	 */
	private static void showPlayGamesScreen(final int requestCode) {
		instance.runOnUiThread(new Runnable() {
			public final void run() {
				if (!instance.googleServicesDetected) {
					Toast.makeText(instance, LaunchActivity.strings.getString("ggs_missing"),
							Toast.LENGTH_SHORT).show();
				} else if (instance.b_connectedToPlayGameServices) {
					// The screen returns with its request code through onActivityResult.
					instance.startActivityForResult(
							requestCode == instance.REQUEST_ACHIEVEMENTS
									? instance.getGamesClient().getAchievementsIntent()
									: instance.getGamesClient().getAllLeaderboardsIntent(),
							requestCode);
				} else {
					Toast.makeText(instance, LaunchActivity.strings.getString("ggs_error"), Toast.LENGTH_SHORT)
							.show();

				}
			}
		});
	}

	protected void gameShowAmazonAchievements() {
		Log.i("TAG",
				"NEED TO IMPLEMENT GAME SPECIFIC SHOW ACHIEVEMENTS AMAZON FUNC\n");
	}

	public static void showLeaderBoards() {
		if (USE_GOOGLE_PLAY_GAME_SERVICES) {
			showPlayGamesScreen(instance.REQUEST_LEADERBOARDS);
		} else if (USE_AMAZON_GAMECIRCLE) {
			instance.gameShowAmazonLeaderboards();
		}
	}

	protected void gameShowAmazonLeaderboards() {
		Log.i("TAG",
				"NEED TO IMPLEMENT GAME SPECIFIC SHOW LEADERBOARDS AMAZON FUNC\n");
	}

	/**
	 * Has no behaviour for either backend.
	 */
	public static void showDashBoard() {

	}

	/**
	 * Any subclass that calls this without overriding it gets a RuntimeException.
	 */
	protected String getLeaderBoard(final int difficulty, final int stateAssist) {
		throw new RuntimeException("subclass must override getLeaderBoard");

	}

	/**
	 * Delegates every score to the overridable hook, whichever backend flag is set.
	 */
	public static void postLeaderboard(int score, int difficulty, int stateAssist,
			int stageTag) {
		instance.gamePostLeaderboard(score, difficulty, stateAssist, stageTag);
	}

	protected void gamePostLeaderboard(int score, int difficulty, int stateAssist,
			int stageTag) {
		Log.i("TAG",
				"NEED TO IMPLEMENT GAME SPECIFIC POST LEADERBOARD FUNC\n");
	}

	public static void submitAchievementProgress(final String id,
			final float value) {
		// The value argument plays no part in either branch; the Play Games path unlocks the
		// mapped achievement outright.
		if (USE_GOOGLE_PLAY_GAME_SERVICES) {
			instance.runOnUiThread(new Runnable() {
				public final void run() {
					if (instance.b_connectedToPlayGameServices) {
						// The id is translated through achievements_id_ht both for the log line
						// and for the unlock call.
						Log.i("PLAY GAME SERVICES",
								"ACHIEVEMENT PLAY GAME ID = "
										+ instance.achievements_id_ht
												.get(id));
						instance.getGamesClient().unlockAchievement(
								instance.achievements_id_ht
										.get(id));
					} else {
						Toast.makeText(instance, LaunchActivity.strings.getString("ggs_error_show_achiev"), Toast.LENGTH_SHORT)
								.show();

					}
				}
			});

		} else if (USE_AMAZON_GAMECIRCLE) {
			instance.gamePostAmazonAchievements(id);

		}
	}

	protected void gamePostAmazonAchievements(String id) {
		Log.i("TAG",
				"NEED TO IMPLEMENT GAME SPECIFIC POST ACHIEVEMENTS AMAZON FUNC\n");
	}

	private MogaManager mogaMngr = null;

	@Override
	public void onDestroy() {
		// Nulling the handler after unregistering keeps a second onDestroy from unregistering the
		// same receiver again.
		if (sdcard != null)
			unregisterReceiver(sdcard);
		sdcard = null;
		if (mogaMngr != null) {
			mogaMngr.onDestroy();
			mogaMngr = null;
		}
		super.onDestroy();
	}

	/**
	 * Opens the URL with ACTION_VIEW and no chooser, using the static instance.
	 */
	public static void openURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		instance.startActivity(i);
	}

	public static void rateThisApp() {
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				public void run() {
					// The preference defaults to true, so the dialog shows until some choice
					// stores false.
					ratingPrefs = instance.getSharedPreferences("ratingPrefs",
							Context.MODE_PRIVATE);
					boolean showRating = ratingPrefs.getBoolean(
							"askedForRating", true);

					if (showRating) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								instance);
						builder.setTitle(
								LaunchActivity.strings.getString("android_rate_popup1_title"))
								.setItems(
										new String[] {
												LaunchActivity.strings.getString("android_rate_popup1_btn1"),
												LaunchActivity.strings.getString("android_rate_popup1_btn2"),
												LaunchActivity.strings.getString("android_rate_popup1_btn3"),
												LaunchActivity.strings.getString("android_rate_popup1_btn4"), },
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The 'which' argument contains
												// the index position
												// of the selected item

												switch (which) {

												// The first two list entries lead to a second dialog
												// offering rate, later or cancel.
												case 0:
												case 1:
													// show rate option
													AlertDialog.Builder builder2 = new AlertDialog.Builder(
															instance);
													builder2.setTitle(LaunchActivity.strings
															.getString("android_rate_popup2_title"))
															.setPositiveButton(
																	LaunchActivity.strings.getString("ios-rate-popup-rate"),
																	new DialogInterface.OnClickListener() {

																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			
																			if(USE_GOOGLE_PLAY_GAME_SERVICES)
																			{
																				// The store page opens only when the Play Games flag
																				// is set; the preference is cleared in either case.
																				instance.startActivity(new Intent(
																					Intent.ACTION_VIEW,
																					Uri.parse("market://details?id="
																							+ APP_PNAME)));
																			}
																			ratingPrefs
																					.edit()
																					.putBoolean(
																							"askedForRating",
																							false)
																					.commit();

																		}
																	})
															.setNeutralButton(
																	LaunchActivity.strings.getString("ios-rate-popup-later"),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			// "Later" stores true, so the next call to
																			// rateThisApp shows the dialog again.
																			ratingPrefs
																					.edit()
																					.putBoolean(
																							"askedForRating",
																							true)
																					.commit();
																		}
																	})
															.setNegativeButton(
																	LaunchActivity.strings.getString("ios-rate-popup-cancel"),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			ratingPrefs
																					.edit()
																					.putBoolean(
																							"askedForRating",
																							false)
																					.commit();
																		}
																	});
													builder2.show();

													break;
												// don't ask for a rating again
												case 2:
												// The last two entries store false without showing a
												// second dialog, so rateThisApp stays silent from
												// then on.
												case 3:
													ratingPrefs.edit()
															.putBoolean(
																	"askedForRating",
																	false)
															.commit();

													break;
												}

											}
										})
								.setNegativeButton(
										LaunchActivity.strings.getString("android_rate_popup1_cancel"),
										new DialogInterface.OnClickListener() {
											// Leaves the preference untouched, so the prompt
											// returns on the next call.
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Ask again the next time the
												// app is started
											}
										});
						builder.show();
					}
				}
			});
		}
	}

	/**
	 * Returns null if called before onCreate has set the instance.
	 */
	public static Object getJavaActivity() {
		return instance;
	}

	/**
	 * Logs the size category, then passes the same masked value to native code.
	 */
	public static void GetScreenSize() {

		// The mask keeps only the size bits; for example a screenLayout of 0x13 masked with 0x0F
		// gives 3, SCREENLAYOUT_SIZE_LARGE.
		switch (instance.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			Log.i("SCREEN SIZE", "SCREEN CATEGORY XLARGE");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			Log.i("SCREEN SIZE", "SCREEN CATEGORY LARGE");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			Log.i("SCREEN SIZE", "SCREEN CATEGORY NORMAL");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			Log.i("SCREEN SIZE", "SCREEN CATEGORY SMALL");
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			Log.i("SCREEN SIZE", "SCREEN CATEGORY UNDEFINED");
			break;
		}
		setScreenCategory(instance.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Scans all installed packages for the Google services framework package and stops at the
	 * first match; the parameter c supplies the package manager.
	 */
	public boolean doesContainGsfPackage(Context c) {
		PackageManager pm = c.getPackageManager();

		boolean hasGsf = false;
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (PackageInfo pi : packageInfos) {
			if (pi.packageName.equals("com.google.android.gsf")) {
				hasGsf = true;
				break;
			}
		}
		return hasGsf;
	}

	private AudioManager am;
	/**
	 * Only a permanent loss is handled here; transient losses and regained focus are ignored.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {
	        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	            // Releases focus so the request made in onResume is not held after another app
	            // takes playback.
	            int result = am.abandonAudioFocus(afChangeListener);
	            Log.d("STUDIO", "loss playback  " + result);
	        }
	    }
	};

}
