/*
 * Connects a MOGA game controller to the app's input handling through one shared instance made by
 * getInstance. The activity lifecycle drives it: onResume records the paired activity and enables
 * polling, onPause idles polling, and onDestroy shuts the controller and its thread down. A
 * listener reacts to connection changes by showing toasts and starting or stopping a polling
 * thread, and turns button presses into mapped key codes. The polling thread reads the left stick
 * about every 8 ms and forwards changed positions. The POLL_EVENTS flag, pollingThread and
 * m_PairedActivity are shared by the lifecycle methods, the listener callbacks and the polling
 * thread.
 */
package com.evsavex.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.util.Hashtable;

/**
 * Single shared wrapper around the MOGA controller. It forwards mapped keys and left-stick motion
 * to EvsaVexActivity.instance when that is the paired activity, and otherwise to the paired
 * activity's key handlers.
 */
public class MogaManager {
	
	
	public static final boolean DEBUG_MODE = false;
	public static final String DEBUG_KEY = "LBA_MOGA";
	
	/**
	 * Built lazily by getInstance and cleared in onDestroy, so the next getInstance call builds a
	 * fresh manager.
	 */
	private static MogaManager s_MogaControllerInstance = null;
	/**
	 * Constant true, so every thread start and stop branch guarded by it always runs.
	 */
	private static final boolean USE_THREAD_POLL = true;
	/**
	 * Gates pollEvents: the thread keeps looping while this is false but forwards nothing.
	 */
	private boolean POLL_EVENTS = false;
	private Thread pollingThread = null;
	
	/**
	 * Last stick position forwarded; both start at 0, so a stick resting at (0,0) never produces a
	 * call.
	 */
	private float lTS_prevX = 0, lTS_prevY = 0;
	
	/**
	 * Recomputed on each connect from the controller's product version.
	 */
	private boolean m_bIsMogaPro = false;
	
	private final MogaControllerListener m_MogaControllerListener = new MogaControllerListener();
	private Controller MogaController = null;
	
	/**
	 * Set only by onResume; receives toasts and, when it is not EvsaVexActivity.instance, key
	 * calls.
	 */
	private Activity m_PairedActivity = null;
	
	/**
	 * Maps each MOGA key code to the code handed on; keys missing from the table are dropped in
	 * onKeyEvent.
	 */
	public Hashtable<Integer, Integer> keysMapping;
	
	
	/**
	 * Lets a disconnect event that arrives before any connect be ignored.
	 */
	private boolean m_bNeverConnected = true;
	private boolean m_bConnected = false;
	private static final int SLOT_MOGA_KEYCODE = 0;
	private static final int SLOT_ANDROID_KEYCODE = 1;
	
	/**
	 * init runs before setListener, so the controller is ready before callbacks are registered.
	 */
	private MogaManager(Context context)
	{
		// Initialize MOGA Controller	
		MogaController = Controller.getInstance(context);
		MogaController.init();
		MogaController.setListener(m_MogaControllerListener, null);
		
		// Each of the 14 entries maps a code to itself, e.g. BUTTON_A gives BUTTON_A, so callers
		// can remap individual keys later.
		keysMapping = new Hashtable<Integer, Integer>();
		
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A);
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_B);
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_X);
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Y);
		
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_SELECT);
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_START);
		
		keysMapping.put(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
		keysMapping.put(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		keysMapping.put(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
		keysMapping.put(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
		
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L1);
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R1);
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_L2);
		keysMapping.put(KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_R2);
		
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their context.
	 */
	public static MogaManager getInstance(Context context)
	{
		if(s_MogaControllerInstance == null)
		{
			s_MogaControllerInstance = new MogaManager(context);
		}
		return s_MogaControllerInstance;
	}
	
	protected void onDestroy() {

		// De-initialize MOGA Controller

		MogaController.exit();
		s_MogaControllerInstance = null;
		
		// Stops the thread by clearing the flag and interrupting it, then join waits until run
		// returns; an interrupt of this join is swallowed.
		if (USE_THREAD_POLL)
		{
			if (pollingThread != null) {
				POLL_EVENTS = false;
				pollingThread.interrupt();
				try {
					pollingThread.join();
				} catch (InterruptedException e) {
				}
				pollingThread = null;
			}
		}	

	}
	
	
	/**
	 * The thread is not stopped here, only made idle, so onResume can resume polling without
	 * starting a new thread.
	 */
	protected void onPause() {

	    MogaController.onPause();
	    

	    if ( pollingThread != null) 
	    {
	    	POLL_EVENTS = false;
	    }
	}
	/**
	 * Re-enables an existing thread; with no thread, one is started only if already connected,
	 * otherwise the connect event starts it.
	 */
	protected void onResume(Activity pairedActivity) {
		
		m_PairedActivity = pairedActivity;
	    	    
		MogaController.onResume();
		
		if (USE_THREAD_POLL)
		{
			if ( pollingThread != null) 
			{
				POLL_EVENTS = true;
			}
			else if (m_bConnected)
			{
				POLL_EVENTS = true;
				pollingThread = new PollingThread();
				pollingThread.start();
			}
		}
	}
	
	
	
	/**
	 * Runs on the polling thread. Example: the stick moves from (0,0) to (0.5,-1), so that pair is
	 * forwarded and stored; a following poll reading (0.5,-1) again sends nothing.
	 */
	public void pollEvents() {
		
		// Polling is active only while the paired activity is EvsaVexActivity.instance.
		if (POLL_EVENTS && pollingThread != null)
		{
			if (	(EvsaVexActivity.instance != null)
					&&	(m_PairedActivity == EvsaVexActivity.instance))
			{
					float Motion_X = MogaController.getAxisValue(MotionEvent.AXIS_X);
					float Motion_Y = MogaController.getAxisValue(MotionEvent.AXIS_Y);
					
					// Exact float comparison, so any change at all in either axis is forwarded.
					if ( lTS_prevX != Motion_X || lTS_prevY != Motion_Y  )
					{
						// source and action ids as EvsaVexActivity expects them
						EvsaVexActivity.instance.processMotion(2, 1, Motion_X , Motion_Y );
						
						lTS_prevX = Motion_X;
						lTS_prevY = Motion_Y;
					}
			}
		}

	}
	

	
	class MogaControllerListener implements ControllerListener {
        @Override
        public void onStateEvent(com.bda.controller.StateEvent event) {
            // Only connection state is handled; other state types match no case and are ignored.
            switch (event.getState()) {
                case Controller.STATE_CONNECTION:
                	
                	if (event.getAction() == Controller.ACTION_CONNECTED)
                	{
                		m_bConnected = true;
                		m_bNeverConnected = false;
                		// product version 1 means MOGA Pro
                		m_bIsMogaPro = MogaController.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) == 1;
                    	
                		// The toast and the polling thread need a paired activity. A connection
                		// seen before any onResume starts its polling thread in onResume.
                		if (m_PairedActivity != null) {
                			// runOnUiThread posts the toast to the activity's UI thread, where
                			// Toast needs to be created and shown.
                			m_PairedActivity.runOnUiThread(new Runnable() {
                             public void run() {
                    			 Toast.makeText(m_PairedActivity, "Moga controller connected!",Toast.LENGTH_LONG).show();
                    			 
                            	 }
		                    });		
                    		
                			if (USE_THREAD_POLL)
                			{
                				// Skips starting when onResume has already made a thread, so at
                				// most one thread is started here.
                				if ( pollingThread == null) 
                				{
                					POLL_EVENTS = true;
                					pollingThread = new PollingThread(); 
                					pollingThread.start(); 
                				}
                			}
                		}
                    	
                    } else {
                        if (!m_bNeverConnected) {
                        	m_bConnected = false;

                        	if (m_PairedActivity != null) {
	                        	
	                        	m_PairedActivity.runOnUiThread(new Runnable() {
	                                public void run() {
	                        		    Toast.makeText(m_PairedActivity, "Moga controller disconnected!", Toast.LENGTH_LONG).show();
	                            	}
			                    });	
			                    
			                    
			                    // Stops the thread the same way onDestroy does; a later connect
			                    // while paired starts a new one.
			                    if (USE_THREAD_POLL)
			                    {
			                    	if ( pollingThread != null) 
			                		{
			                			POLL_EVENTS = false;
			                			
			                			pollingThread.interrupt();
			                			try {
											pollingThread.join();
										} catch (InterruptedException e) {
										}
			                			pollingThread = null; 
			                			
			                		}
			            		}
		            		}
                    		
                    	}
                    }
                    
                    break;
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
        public void onKeyEvent(com.bda.controller.KeyEvent event) {

        	
			// the d-pad is ignored unless the controller is a MOGA Pro
			if (!m_bIsMogaPro)
			{
				int keycode = event.getKeyCode();
				if (keycode == KeyEvent.KEYCODE_DPAD_UP || keycode == KeyEvent.KEYCODE_DPAD_DOWN || keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode ==KeyEvent.KEYCODE_DPAD_RIGHT )
				{
					return;
				}
			}
        	
			
        	// Only down and up actions are forwarded; other actions fall through and are ignored.
        	if (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN)
    		{
        		// A null result means the key is not in keysMapping, so the event is dropped.
        		Integer keyCode = keysMapping.get(event.getKeyCode());
        		if (keyCode != null) {
        			
        			if(	(EvsaVexActivity.instance != null)
        				&&	(m_PairedActivity == EvsaVexActivity.instance))
        			{
        				EvsaVexActivity.instance.processKeyDown(2, keyCode) ;
        			}
        			else
        			{
        				// Other activities get their own onKeyDown with the mapped code and a null
        				// event object.
        				m_PairedActivity.onKeyDown( keyCode , null);
        			}
        		}
    		}
    		else if (event.getAction() == com.bda.controller.KeyEvent.ACTION_UP)
    		{
    			Integer keyCode = keysMapping.get(event.getKeyCode());
        		if (keyCode != null) {
        			
        			if(	(EvsaVexActivity.instance != null)
        			&&	(m_PairedActivity == EvsaVexActivity.instance) )
        			{
        				EvsaVexActivity.instance.processKeyUp(2,keyCode);
        			}
        			else
        			{
        				m_PairedActivity.onKeyUp(keyCode , null);	
        			}
        		}
    		}
    		
        }

        /**
         * Stick input is not taken from these events; pollEvents reads the axes directly instead.
         */
        @Override
        public void onMotionEvent(MotionEvent event) {
            
        }
    }
	
	/**
	 * Loops until interrupted, calling pollEvents when enabled and then sleeping 8 ms.
	 */
	public class PollingThread extends Thread{
		
		@Override
		public void run() {
			while(!interrupted()){
				if (POLL_EVENTS) MogaManager.this.pollEvents();
		        try { 
		        	sleep(8); 
		        } catch (InterruptedException e) { 
		        	// An InterruptedException clears the thread's interrupt flag; setting it again
		        	// makes the loop test see it and end the thread.
		        	interrupt();
		        }
			}

		}
	}
     
}
