/*
 * Drives the launcher and its GameInstaller under Robolectric with the AsyncTask executor
 * replaced. Each install's background work therefore waits in m_background until a test runs it on
 * a real thread. Packages are handed in through setExpansionFiles, as a licensed answer would, and
 * downloads are served by a local HttpServer. The stand-alone case instead builds an APK whose
 * assets hold a zip. After the background thread ends, the main looper is drained one task at a
 * time to record every progress text and bar value, and dialogs are found by their message and
 * answered by button.
 */
package com.evsavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavex.lba.GameLaunchActivity;
import com.evsavex.lba.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	private final Context m_app = RuntimeEnvironment.getApplication();
	/**
	 * The executor queues each task's background runnable here without running it;
	 * install(Activity) takes the first one.
	 */
	private final List<Runnable> m_background = new ArrayList<Runnable>();
	private HttpServer m_server = null;

	@Before
	public void setUp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers free blocks for the storage directory so the installer's free-space check
		// passes; tooLittleSpaceIsReported registers none.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		ShadowPausedAsyncTask.overrideExecutor(m_background::add);
		// Drops journal lines left by other tests, so journal assertions here see only this test's
		// calls.
		EngineJournal.take();
	}

	@After
	public void tearDown()
	{
		// The build flag is static, so it is reset for the tests that expect the download build.
		LaunchActivity.STAND_ALONE_BUILD = false;
		if (m_server != null)
			m_server.stop(0);
	}

	/** The program's start: the launcher that the manifest names, on Wi-Fi, whose licence is refused. */
	@Test
	public void startsFromManifest() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(m_app.getPackageName());
		// The launcher is found through the manifest's MAIN and LAUNCHER entry rather than by
		// naming the class.
		ResolveInfo start = m_app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity launcher = Robolectric.buildActivity(Class.forName(start.activityInfo.name).asSubclass(Activity.class), main).setup().get();

		GameInstaller installer = LaunchActivity.m_gameInstaller;
		// The task was executed, but its runnable still waits in m_background, so it is RUNNING
		// with nothing installed.
		assertEquals(android.os.AsyncTask.Status.RUNNING, installer.getStatus());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// With no licensed answer, the refusal dialog is the only dialog shown, and its button
		// finishes the launcher.
		assertDialog(R.string.NOT_LICENSED, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(launcher.isFinishing());
		assertFalse(installer.checkGameInstallation());
	}

	@Test
	public void withoutWifiAsksBeforeDownloading()
	{
		((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		Activity declined = Robolectric.buildActivity(GameLaunchActivity.class).setup().get();
		assertDialog(R.string.DOWNLOAD_PROMPT, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());
		// Declining the prompt finishes the launcher before the installer is ever executed.
		assertEquals(android.os.AsyncTask.Status.PENDING, LaunchActivity.m_gameInstaller.getStatus());

		Robolectric.buildActivity(GameLaunchActivity.class).setup();
		assertDialog(R.string.DOWNLOAD_PROMPT, DialogInterface.BUTTON_POSITIVE);
		// Accepting starts the licence check, whose refusal is only checked here and not answered.
		assertDialog(R.string.NOT_LICENSED, 0);
		assertEquals(android.os.AsyncTask.Status.RUNNING, LaunchActivity.m_gameInstaller.getStatus());
	}

	@Test
	public void unmountedStorageStopsTheLauncher()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity launcher = Robolectric.buildActivity(GameLaunchActivity.class).setup().get();
		// With storage not mounted, the installer is cancelled and the error flag is set. From
		// then on, launchNextActivity starts nothing and only finishes the launcher.
		assertTrue(LaunchActivity.m_gameInstaller.isCancelled());
		assertDialog(R.string.UNMOUNT_MEDIA, DialogInterface.BUTTON_NEUTRAL);
		assertTrue((Boolean) ReflectionHelpers.getField(launcher, "m_bErrorOccured"));

		((LaunchActivity) launcher).launchNextActivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void standAloneInstallThenStraightToTheGame() throws Exception
	{
		File apk = new File(m_app.getCacheDir(), "game.apk");
		// The inner archive has two entries, so unpacking reports 1*100/2 = 50 and then 2*100/2 =
		// 100.
		byte[] data = zip("strings.txt", "ok=Fine".getBytes(), "levels/one.dat", noise(40000));
		// The APK is itself a zip whose assets/ folder holds data.zip, which is exactly the kind
		// of entry apkPackages picks up.
		Files.write(apk.toPath(), zip("assets/data.zip", data));
		// Points the app's sourceDir at the built APK so the launcher hands this file to the
		// installer as its apkPath.
		shadowOf(m_app.getPackageManager()).getInternalMutablePackageInfo(m_app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
		LaunchActivity.STAND_ALONE_BUILD = true;

		Activity launcher = Robolectric.buildActivity(GameLaunchActivity.class).setup().get();
		List<String> steps = install(launcher);
		// The download line shows the size in whole kilobytes by integer division, data.length /
		// 1024.
		assertTrue(steps.contains("Downloading : " + data.length / 1024 + " KB..."));
		// The last download bar value is 100, followed by the verify, unpack and finishing steps.
		// The slice starts one entry before the verify text so that final download value is
		// included.
		assertEquals(Arrays.asList("100", "Verifying package…", "Unpacking : data.zip", "50", "100", "Finishing : data.zip"),
				steps.subList(steps.indexOf("Verifying package…") - 1, steps.size()));
		assertEquals("Package : data.zip (" + data.length / 1024 + " KB)", ((TextView) launcher.findViewById(R.id.txtPackageName)).getText().toString());
		String files = Environment.getExternalStorageDirectory() + "/Android/data/com.evsavex.lba/files";
		assertEquals(40000, new File(files, "levels/one.dat").length());
		// Each package archive is deleted once it has been unpacked.
		assertFalse(new File(files, "data.zip").exists());
		assertGameStarted(launcher);
		// Clears the first launch's journal so the assertion below sees only the second launch's
		// calls.
		EngineJournal.take();

		// The first install left its marker, so a second launcher goes straight to the game and
		// passes the engine its data and game directories.
		assertGameStarted(Robolectric.buildActivity(GameLaunchActivity.class).setup().get());
		assertEquals("dataDirectory " + files.replace("files", "data") + "\ngameDirectory " + files + "\n", EngineJournal.take());
	}

	@Test
	public void downloadsOnLoopbackBehindTheLicence() throws Exception
	{
		byte[] data = zip("strings.txt", "ok=Fine".getBytes(), "levels/one.dat", noise(50000));
		Activity launcher = Robolectric.buildActivity(GameLaunchActivity.class).setup().get();
		// In the download build, the packages come from the loopback server instead of the APK.
		List<String> steps = download(data, data.length);
		assertTrue(steps.toString(), steps.containsAll(Arrays.asList("Downloading : " + data.length / 1024 + " KB...", "Verifying package…", "Finishing : data.zip")));
		assertGameStarted(launcher);
	}

	@Test
	public void badPackagesAreRefused() throws Exception
	{
		byte[] data = zip("strings.txt", "ok=Fine".getBytes());
		Robolectric.buildActivity(GameLaunchActivity.class).setup();
		// The declared size is one byte more than what is served, so the size check fails.
		download(data, data.length + 1);
		assertDialog(R.string.DOWNLOAD_ERROR, 0);

		Robolectric.buildActivity(GameLaunchActivity.class).setup();
		// All zero bytes of the declared size pass the size check but fail to open as a zip; both
		// failures show the same download error.
		byte[] notAZip = new byte[2000];
		download(notAZip, notAZip.length);
		assertDialog(R.string.DOWNLOAD_ERROR, 0);
	}

	@Test
	public void noNetworkIsReported() throws Exception
	{
		Robolectric.buildActivity(GameLaunchActivity.class).setup();
		// Nothing listens on port 1 of loopback, so opening the URL fails and the no-connection
		// dialog is shown.
		install(Arrays.asList(new GameInstaller.Package("data.zip", "http://127.0.0.1:1/data.zip", 100)));
		assertDialog(R.string.NO_CONNECTION, 0);
	}

	@Test
	public void tooLittleSpaceIsReported() throws Exception
	{
		// With no free blocks, the 100-byte package fails the space check before any connection is
		// tried.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		Robolectric.buildActivity(GameLaunchActivity.class).setup();
		install(Arrays.asList(new GameInstaller.Package("data.zip", "http://127.0.0.1:1/data.zip", 100)));
		assertDialog(R.string.NO_SPACE, 0);
	}

	@Test
	public void keysAreConsumedAndBackCancelsTheInstall()
	{
		ActivityController<GameLaunchActivity> controller = Robolectric.buildActivity(GameLaunchActivity.class).setup();
		GameLaunchActivity launcher = controller.get();
		GameInstaller installer = LaunchActivity.m_gameInstaller;
		// Menu, a back release and trackball events are all consumed without leaving the launcher.
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_MENU, null));
		assertTrue(launcher.onKeyUp(KeyEvent.KEYCODE_BACK, null));
		assertTrue(launcher.onTrackballEvent(null));
		assertFalse(launcher.isFinishing());

		// Only a back press ends the launcher; after the pause, the install is cancelled.
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		controller.pause();
		assertTrue(launcher.isFinishing());
		assertTrue(installer.isCancelled());
	}

	@Test
	public void audioFocusFollowsTheLauncher()
	{
		ActivityController<GameLaunchActivity> controller = Robolectric.buildActivity(GameLaunchActivity.class).setup();
		ShadowAudioManager audio = shadowOf((AudioManager) m_app.getSystemService(Context.AUDIO_SERVICE));
		AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
		// Focus is requested for full gain when the launcher starts.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);

		// A transient loss keeps the focus request, but a permanent loss gives it up.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertNull(audio.getLastAbandonedAudioFocusListener());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());

		controller.resume();
		// A pause after a resume gives up focus with the same listener.
		controller.pause();
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());
	}

	/** Serves the bytes on loopback and hands the installer, as a licensed answer would, one package of that size. */
	private List<String> download(final byte[] data, long size) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/data.zip", exchange -> {
			// The response's content length is the real byte count, while size, which may differ,
			// is what the package declares.
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(data);
			}
		});
		m_server.start();
		String url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/data.zip";
		return install(Arrays.asList(new GameInstaller.Package("data.zip", url, size)));
	}

	private List<String> install(List<GameInstaller.Package> packages) throws Exception
	{
		// The launcher is the installer's listener, so it is read from there to find its views.
		Activity launcher = ReflectionHelpers.getField(LaunchActivity.m_gameInstaller, "m_listener");
		// The list is set before the background runnable starts, so the installer finds it without
		// waiting.
		GameInstaller.setExpansionFiles(packages);
		return install(launcher);
	}

	/** Runs the install, then runs the launcher's updates one by one and returns each progress text and bar value shown. */
	private List<String> install(Activity launcher) throws Exception
	{
		Thread background = new Thread(m_background.remove(0));
		background.start();
		// The wait is bounded so a stuck install fails the test instead of hanging it. The
		// listener's updates then sit on the main looper.
		background.join(10000);
		TextView text = launcher.findViewById(R.id.txtProgress);
		ProgressBar bar = launcher.findViewById(R.id.progressBar1);
		List<String> steps = new ArrayList<String>();
		// Starting values match the views' initial state, so only real changes are recorded.
		String shownText = "", shownBar = "0";
		for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); !looper.isIdle();)
		{
			// Running one task at a time records every intermediate text and bar value, which a
			// single idle() would collapse.
			looper.runOneTask();
			if (!text.getText().toString().equals(shownText))
				steps.add(shownText = text.getText().toString());
			if (!String.valueOf(bar.getProgress()).equals(shownBar))
				steps.add(shownBar = String.valueOf(bar.getProgress()));
		}
		return steps;
	}

	private void assertGameStarted(Activity launcher)
	{
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(EvsaVexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	/** Checks that a dialog has shown the message, and presses the button unless it is 0. */
	private void assertDialog(int message, int button)
	{
		AlertDialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs())
		{
			// Shown dialogs accumulate across launchers, so the last dialog with a matching
			// message is kept.
			if (m_app.getString(message).equals(shadowOf((AlertDialog) shown).getMessage().toString()))
				dialog = (AlertDialog) shown;
		}
		assertNotNull(m_app.getString(message), dialog);
		if (button != 0)
		{
			dialog.getButton(button).performClick();
			// The click's work is posted, so the looper runs before the caller checks its effect.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static byte[] noise(int size)
	{
		byte[] bytes = new byte[size];
		// Seeding with the size makes the bytes repeatable. Random bytes hardly compress, so the
		// archive stays large enough for several progress steps.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private static byte[] zip(Object... namesAndContents) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// The arguments alternate between entry name and content bytes.
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
				zip.write((byte[]) namesAndContents[i + 1]);
			}
		}
		// The try block has closed the stream, which writes the zip's central directory, before
		// the bytes are taken.
		return bytes.toByteArray();
	}
}
