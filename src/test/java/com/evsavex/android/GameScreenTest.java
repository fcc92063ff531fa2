/*
 * Drives the game screen under Robolectric and checks three kinds of result: the engine calls read
 * back as journal lines, and the dialogs, toasts, started intents and log lines the screen
 * produces. setUp writes and loads the strings file before the activity is built, so the screen's
 * toasts and dialogs find their texts. It also clears the journal before creating the activity, so
 * every test sees only the calls made since its own last take(). Tests flip static service flags
 * on EvsaVexActivity, and tearDown resets them so they do not leak into the next test.
 */
package com.evsavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.evsavex.lba.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
	/**
	 * Shared application context, used for strings, system services, the cache directory and
	 * broadcasts.
	 */
	private final Context m_app = RuntimeEnvironment.getApplication();
	private ActivityController<EvsaVexActivity> m_controller;
	private EvsaVexActivity m_game;

	@Before
	public void setUp() throws Exception
	{
		// The fake maker and model come back in the journal as "setDevice MAKER MODEL" during
		// startup.
		ShadowBuild.setManufacturer("MAKER");
		ShadowBuild.setModel("MODEL");
		// Mounted storage makes startup report "mount" to the engine.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File strings = new File(m_app.getCacheDir(), "strings.txt");
		// The file is written as UTF-8. It has one non-ASCII value and one value that itself holds
		// '=', which stringsComeFromTheGameData uses to check decoding and the split at the first
		// '='.
		Files.write(strings.toPath(), String.join("\n", "ggs_missing=No Play Games", "ggs_signout=Signed out", "ggs_error=Not signed in",
				"ggs_error_show_achiev=Sign in first", "android_rate_popup1_title=Enjoying it?", "android_rate_popup2_title=Rate it?",
				"android_rate_popup1_btn1=Yes", "android_rate_popup1_btn2=Sure", "android_rate_popup1_btn3=No", "android_rate_popup1_btn4=Never",
				"android_rate_popup1_cancel=Ask later", "ios-rate-popup-rate=Évaluer", "ios-rate-popup-later=Later=soon", "ios-rate-popup-cancel=No")
				.getBytes(StandardCharsets.UTF_8));
		// loadStrings is private, so it is called by reflection. It fills LaunchActivity.strings,
		// which the toasts and rating dialogs read.
		ReflectionHelpers.callStaticMethod(LaunchActivity.class, "loadStrings", ClassParameter.from(String.class, strings.getPath()));
		// This drops whatever earlier tests left in the journal, so only this activity's startup
		// calls remain.
		EngineJournal.take();
		// setup() runs create, start, resume and the visible step, so each test starts on a
		// running screen.
		m_controller = Robolectric.buildActivity(EvsaVexActivity.class, new Intent(m_app, EvsaVexActivity.class)).setup();
		m_game = m_controller.get();
	}

	@After
	public void tearDown()
	{
		// destroyUnregistersTheWatcherOnce has already destroyed the activity, and driving the
		// controller again would fail.
		if (!m_game.isDestroyed())
			m_controller.pause().stop().destroy();
		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = false;
		EvsaVexActivity.USE_AMAZON_GAMECIRCLE = false;
	}

	@Test
	public void startsTheEngineView()
	{
		// Startup order as the engine sees it: the device first, then the storage state, then
		// resume.
		assertEquals("setDevice MAKER MODEL\nmount\nresumeGame\n", EngineJournal.take());
		assertSame(m_game.surfaceView, shadowOf(m_game).getContentView());
		// mEGLConfigChooser is read by reflection to check the requested surface: 5-6-5 colour
		// bits, no alpha, a 16-bit depth buffer and an 8-bit stencil.
		Object chooser = ReflectionHelpers.getField(m_game.surfaceView, "mEGLConfigChooser");
		for (String[] size : new String[][] { { "mRedSize", "5" }, { "mGreenSize", "6" }, { "mBlueSize", "5" }, { "mAlphaSize", "0" }, { "mDepthSize", "16" }, { "mStencilSize", "8" } })
			assertEquals(size[0], size[1], ReflectionHelpers.getField(chooser, size[0]).toString());
		assertNotEquals(0, m_game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(watcherRegistered());

		// The check reports true only once a package with that exact name is installed in the
		// shadow package manager.
		assertFalse(m_game.doesContainGsfPackage(m_game));
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(m_app.getPackageManager()).installPackage(gsf);
		assertTrue(m_game.doesContainGsfPackage(m_game));

		// The licence check started with the screen is refused under Robolectric, so the
		// not-licensed dialog is already showing.
		AlertDialog notLicensed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_app.getString(R.string.NOT_LICENSED), shadowOf(notLicensed).getMessage().toString());
		notLicensed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The click's work is posted, so the main looper must run before isFinishing becomes true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_game.isFinishing());
		assertFalse(m_game.b_connectedToPlayGameServices);
	}

	@Test
	public void inputGoesThroughTheViewToTheEngine()
	{
		// This clears the startup calls so the assertion below lists only the four input calls.
		EngineJournal.take();
		assertTrue(m_game.processKeyDown(1, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(m_game.processKeyUp(1, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(m_game.processMotion(2, 1, 0.5f, -0.25f));
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
		stick.setAxisValue(MotionEvent.AXIS_X, 0.75f);
		stick.setAxisValue(MotionEvent.AXIS_Y, 0.5f);
		// The event's source is SOURCE_JOYSTICK, so the view sends its X and Y as device 2, stick
		// 1, which gives "motion 2 1 0.75 0.50".
		assertTrue(m_game.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pointer },
				new MotionEvent.PointerCoords[] { stick }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)));
		// A mouse hover is not a joystick source. It falls through to the default handling and
		// adds nothing to the journal.
		MotionEvent mouse = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 3, 4, 0);
		mouse.setSource(InputDevice.SOURCE_MOUSE);
		m_game.onGenericMotionEvent(mouse);
		// 96 is the value of KEYCODE_BUTTON_A; the journal prints axis values with two decimals.
		assertEquals("keyDown 1 96\nkeyUp 1 96\nmotion 2 1 0.50 -0.25\nmotion 2 1 0.75 0.50\n", EngineJournal.take());
	}

	@Test
	public void pauseResumeAndStorageReachTheEngine()
	{
		ShadowAudioManager audio = shadowOf((AudioManager) m_app.getSystemService(Context.AUDIO_SERVICE));
		// The focus listener requested at startup must be the same one given up on pause.
		AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
		EngineJournal.take();
		m_controller.pause();
		assertSame(focus, audio.getLastAbandonedAudioFocusListener());
		m_controller.resume();
		// Pausing also reports the card as unmounted, and resuming reports it mounted again,
		// because the card is mounted here.
		assertEquals("pauseGame\nunmount\nmount\nresumeGame\n", EngineJournal.take());

		SDCardHandler sdcard = ReflectionHelpers.getField(m_game, "sdcard");
		// The receiver's filter requires the "file" data scheme, so the broadcast needs a file:
		// URI to be delivered.
		m_app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sdcard.m_bMounted);
		m_controller.pause().resume();
		// The first "unmount" comes from the eject broadcast. With the card gone, resume sends no
		// "mount" between pauseGame and resumeGame.
		assertEquals("unmount\npauseGame\nunmount\nresumeGame\n", EngineJournal.take());

		m_app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sdcard.m_bMounted);
		assertEquals("mount\n", EngineJournal.take());
	}

	@Test
	public void destroyUnregistersTheWatcherOnce()
	{
		// After a full destroy, the SDCardHandler must no longer be registered. The second
		// onDestroy below checks that destroying again does not throw, which unregistering the
		// receiver twice would.
		m_controller.pause().stop().destroy();
		assertFalse(watcherRegistered());
		m_game.onDestroy();
	}

	@Test
	public void engineCalls() throws Exception
	{
		File from = new File(m_app.getCacheDir(), "save.tmp");
		File to = new File(m_app.getCacheDir(), "save.dat");
		assertTrue(from.createNewFile());
		assertTrue(EvsaVexActivity.renameSaveFile(from.getPath(), to.getPath()));
		assertTrue(to.exists());
		// The source is gone after the first rename, so the same rename now reports false.
		assertFalse(EvsaVexActivity.renameSaveFile(from.getPath(), to.getPath()));

		EvsaVexActivity.openURL("https://game.example/news");
		Intent view = shadowOf(m_game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://game.example/news", view.getDataString());
		assertSame(m_game, EvsaVexActivity.getJavaActivity());

		// With the xlarge qualifier, GetScreenSize reports category 4 to the engine.
		RuntimeEnvironment.setQualifiers("xlarge");
		EngineJournal.take();
		EvsaVexActivity.GetScreenSize();
		assertEquals("setScreenCategory 4\n", EngineJournal.take());
	}

	@Test
	public void socialStateFollowsTheService()
	{
		// The connected flag alone is not enough: with neither service flag set, both queries stay
		// false.
		m_game.b_connectedToPlayGameServices = true;
		assertFalse(EvsaVexActivity.socialIsConnected() || EvsaVexActivity.socialIsEnabled());
		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = true;
		assertTrue(EvsaVexActivity.socialIsConnected());
		// With Play Games on, the screen counts as connected by its flag yet does not report
		// itself enabled; only the other service flag gives both.
		assertFalse(EvsaVexActivity.socialIsEnabled());
		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = false;
		EvsaVexActivity.USE_AMAZON_GAMECIRCLE = true;
		m_game.b_connectedToGameCircle = true;
		assertTrue(EvsaVexActivity.socialIsConnected() && EvsaVexActivity.socialIsEnabled());
	}

	@Test
	public void signInAndOut()
	{
		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = true;
		// googleServicesDetected is still false, so login only shows the ggs_missing text and
		// stays signed out.
		EvsaVexActivity.login();
		assertEquals("No Play Games", ShadowToast.getTextOfLatestToast());
		assertFalse(m_game.b_connectedToPlayGameServices);

		m_game.googleServicesDetected = true;
		EngineJournal.take();
		EvsaVexActivity.login();
		assertTrue(m_game.b_connectedToPlayGameServices);
		EvsaVexActivity.logout();
		assertFalse(m_game.b_connectedToPlayGameServices);
		assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
		m_game.b_connectedToPlayGameServices = true;
		m_game.onSignInFailed();
		assertFalse(m_game.b_connectedToPlayGameServices);
		// One setSignIn line each for login, logout and onSignInFailed, in that order.
		assertEquals("setSignIn true\nsetSignIn false\nsetSignIn false\n", EngineJournal.take());

		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = false;
		EvsaVexActivity.USE_AMAZON_GAMECIRCLE = true;
		EvsaVexActivity.login();
		EvsaVexActivity.logout();
		// The other service path only writes log lines under the tag "TAG", which assertLogged
		// searches.
		assertLogged("INITIALIZE AMAZON");
		assertLogged("RELEASE AMAZON");
	}

	@Test
	public void achievementsAndLeaderboards()
	{
		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = true;
		EvsaVexActivity.showLeaderBoards();
		assertEquals("No Play Games", ShadowToast.getTextOfLatestToast());
		m_game.googleServicesDetected = true;
		// Maps the engine's achievement key to the service's achievement id.
		m_game.achievements_id_ht = new Hashtable<String, String>();
		m_game.achievements_id_ht.put("first_win", "PLAY_FIRST_WIN");
		EvsaVexActivity.showAchievements();
		// Detected but not signed in, so each action shows its own error text from the strings
		// file.
		assertEquals("Not signed in", ShadowToast.getTextOfLatestToast());
		EvsaVexActivity.submitAchievementProgress("first_win", 1);
		assertEquals("Sign in first", ShadowToast.getTextOfLatestToast());
		assertFalse(m_game.getGamesClient().isUnlocked("PLAY_FIRST_WIN"));

		// In this build the games client's connect succeeds, so this runs onSignInSucceeded and
		// the requests below reach the service.
		m_game.beginUserInitiatedSignIn();
		EvsaVexActivity.showAchievements();
		// The achievements and leaderboards screens are started for a result with these request
		// codes.
		assertEquals(5001, shadowOf(m_game).getNextStartedActivityForResult().requestCode);
		EvsaVexActivity.showLeaderBoards();
		assertEquals(5002, shadowOf(m_game).getNextStartedActivityForResult().requestCode);
		EvsaVexActivity.submitAchievementProgress("first_win", 1);
		EvsaVexActivity.submitAchievementProgress("unmapped", 1);
		assertTrue(m_game.getGamesClient().isUnlocked("PLAY_FIRST_WIN"));
		// The unmapped key finds no id in the table, so the progress reaches the client with a
		// null id, which it then reports as unlocked.
		assertTrue(m_game.getGamesClient().isUnlocked(null));

		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = false;
		EvsaVexActivity.USE_AMAZON_GAMECIRCLE = true;
		EvsaVexActivity.showAchievements();
		EvsaVexActivity.showLeaderBoards();
		EvsaVexActivity.submitAchievementProgress("first_win", 1);
		assertLogged("SHOW ACHIEVEMENTS AMAZON");
		assertLogged("SHOW LEADERBOARDS AMAZON");
		assertLogged("POST ACHIEVEMENTS AMAZON");
	}

	@Test
	public void leaderboardScoresGoToTheGameHook()
	{
		EvsaVexActivity.postLeaderboard(1200, 1, 0, 3);
		assertLogged("POST LEADERBOARD FUNC");
		// Posting scores only logs; reading a leaderboard back throws.
		assertThrows(RuntimeException.class, () -> m_game.getLeaderBoard(1, 0));
	}

	@Test
	public void ratingPromptRemembersTheChoice()
	{
		EvsaVexActivity.USE_GOOGLE_PLAY_GAME_SERVICES = true;
		// The screen keeps its rating answer under askedForRating in this preferences file.
		SharedPreferences prefs = m_app.getSharedPreferences("ratingPrefs", Context.MODE_PRIVATE);
		AlertDialog first = prompt();
		assertEquals("Enjoying it?", shadowOf(first).getTitle().toString());
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first dialog's negative button leaves the key unset.
		assertFalse(prefs.contains("askedForRating"));

		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(prefs.getBoolean("askedForRating", false));
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The neutral answer to the second dialog stores true and the negative answer stores
		// false; each answer() call first opens the prompt again.
		assertFalse(prefs.getBoolean("askedForRating", true));

		prefs.edit().putBoolean("askedForRating", true).commit();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The positive answer opens the store page for the package and also stores false.
		assertEquals("market://details?id=com.evsavex.lba", shadowOf(m_game).getNextStartedActivity().getDataString());
		assertFalse(prefs.getBoolean("askedForRating", true));

		prefs.edit().putBoolean("askedForRating", true).commit();
		shadowOf(prompt()).clickOnItem(3);
		// Item 3 of the first dialog stores false. After that, rateThisApp opens no new dialog,
		// which the count of shown dialogs checks.
		assertFalse(prefs.getBoolean("askedForRating", true));
		int shown = ShadowAlertDialog.getShownDialogs().size();
		EvsaVexActivity.rateThisApp();
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void stringsComeFromTheGameData()
	{
		assertEquals("Évaluer", LaunchActivity.strings.getString("ios-rate-popup-rate"));
		// Only the first '=' separates key and value, so the rest of the line stays in the value.
		assertEquals("Later=soon", LaunchActivity.strings.getString("ios-rate-popup-later"));
		// Keys absent from the file come back null and are not replaced by any default.
		assertNull(LaunchActivity.strings.getString("missing"));
	}

	private AlertDialog prompt()
	{
		// The prompt is posted to the UI thread, so the looper must run before the dialog exists.
		EvsaVexActivity.rateThisApp();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks "rate it" in the first dialog, then answers the second with the button. */
	private void answer(int button)
	{
		// Item 0 of the first dialog leads to the second dialog.
		shadowOf(prompt()).clickOnItem(0);
		AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate it?", shadowOf(second).getTitle().toString());
		second.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean watcherRegistered()
	{
		// This reports whether any receiver registered with the application is an SDCardHandler.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
		{
			if (wrapper.getBroadcastReceiver() instanceof SDCardHandler)
				return true;
		}
		return false;
	}

	private static void assertLogged(String text)
	{
		// Passes as soon as any log entry under "TAG" contains the text; otherwise the test fails
		// with that text as its message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG"))
		{
			if (item.msg.contains(text))
				return;
		}
		fail(text);
	}
}
