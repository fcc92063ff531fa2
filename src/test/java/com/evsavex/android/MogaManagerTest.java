package com.evsavex.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bda.controller.Controller;
import com.bda.controller.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MogaManagerTest
{
	/** A paired activity that is not the game screen: it keeps the keys that reach it. */
	public static class KeyRecorder extends Activity
	{
		/**
		 * Keeps each key as "down <code>" or "up <code>", so a test can check order and codes with
		 * one string.
		 */
		final List<String> m_keys = new ArrayList<String>();

		@Override
		public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
		{
			// ArrayList.add always returns true, so every key is reported as handled.
			return m_keys.add("down " + keyCode);
		}

		@Override
		public boolean onKeyUp(int keyCode, android.view.KeyEvent event)
		{
			return m_keys.add("up " + keyCode);
		}
	}

	private final Context m_app = RuntimeEnvironment.getApplication();
	private ActivityController<EvsaVexActivity> m_controller;
	private Controller m_pad;

	@Before
	public void setUp()
	{
		// setup() runs create, start and resume, so the game screen is in the foreground before
		// each test.
		m_controller = Robolectric.buildActivity(EvsaVexActivity.class, new Intent(m_app, EvsaVexActivity.class)).setup();
		m_pad = Controller.getInstance(m_app);
	}

	@After
	public void tearDown()
	{
		// Some tests destroy the activity themselves, and this skips tearing it down a second
		// time.
		if (!m_controller.get().isDestroyed())
			m_controller.pause().stop().destroy();
	}

	@Test
	public void connectionStartsAndStopsStickPolling() throws Exception
	{
		// Disconnecting a pad that was never connected must show no toast.
		m_pad.disconnect();
		assertNull(ShadowToast.getLatestToast());
		m_pad.connect(0);
		assertEquals("Moga controller connected!", ShadowToast.getTextOfLatestToast());
		// Clears what connecting logged, so only the stick reading is compared.
		EngineJournal.take();
		m_pad.stick(0.5f, -0.5f);
		assertEquals("motion 2 1 0.50 -0.50\n", journalAfterPolling());

		m_pad.disconnect();
		assertEquals("Moga controller disconnected!", ShadowToast.getTextOfLatestToast());
		m_pad.stick(0.25f, 0.25f);
		// The same kind of stick change now logs nothing, which shows that polling stopped with
		// the disconnect.
		assertEquals("", journalAfterPolling());
	}

	@Test
	public void connectionBeforeTheFirstResumePollsOnceResumed() throws Exception
	{
		m_controller.pause().stop().destroy();
		// The activity is only created, not resumed, so the connection arrives before its first
		// resume.
		m_controller = Robolectric.buildActivity(EvsaVexActivity.class, new Intent(m_app, EvsaVexActivity.class)).create();
		// Destroying the previous activity released the old pad, so a fresh one is fetched.
		m_pad = Controller.getInstance(m_app);
		m_pad.connect(0);
		m_controller.start().resume();
		EngineJournal.take();
		m_pad.stick(0.5f, 0.5f);
		assertEquals("motion 2 1 0.50 0.50\n", journalAfterPolling());
	}

	@Test
	public void keysReachTheGameOrThePairedActivity()
	{
		m_pad.connect(0);
		EngineJournal.take();
		m_pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		m_pad.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
		m_pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		m_pad.key(KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BUTTON_THUMBL);
		m_pad.connect(1);
		m_pad.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
		// 96 and 19 are Android's BUTTON_A and DPAD_UP.
		assertEquals("keyDown 2 96\nkeyUp 2 96\nkeyUp 2 19\n", EngineJournal.take());

		KeyRecorder other = Robolectric.buildActivity(KeyRecorder.class).setup().get();
		// Once another activity is paired, keys go to its handlers (B is 97, START is 108) instead
		// of the engine.
		MogaManager.getInstance(m_app).onResume(other);
		m_pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		m_pad.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START);
		assertEquals("[down 97, up 108]", other.m_keys.toString());
		assertEquals("", EngineJournal.take());
	}

	@Test
	public void pauseResumeAndDestroy() throws Exception
	{
		m_pad.connect(0);
		m_controller.pause();
		EngineJournal.take();
		m_pad.stick(0.75f, 0.25f);
		// The stick is not polled while the activity is paused.
		assertEquals("", journalAfterPolling());
		m_controller.resume();
		assertTrue(journalAfterPolling().contains("motion 2 1 0.75 0.25\n"));

		MogaManager moga = MogaManager.getInstance(m_app);
		m_controller.pause().stop().destroy();
		assertNotSame(m_pad, Controller.getInstance(m_app));
		MogaManager next = MogaManager.getInstance(m_app);
		assertNotSame(moga, next);
		next.onDestroy();
	}

	/** Gives the polling thread, which reads the stick every 8 ms, time for many readings. */
	private static String journalAfterPolling() throws InterruptedException
	{
		// 300 ms covers about 37 polls at 8 ms each.
		Thread.sleep(300);
		return EngineJournal.take();
	}
}
