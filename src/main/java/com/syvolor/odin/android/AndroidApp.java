/*
 * Android activity that builds the platform services (display, canvas, input, files, audio,
 * network, sensors, gamepad) and maps the Android lifecycle onto the engine's AppListener
 * callbacks. onCreate reads the game configuration and constructs each service. checkAppCreate
 * holds back onAppCreate until the activity is resumed, the surface has been sized and the window
 * has focus. After that, onResume and onPause map to activated and deactivated, and listener state
 * is written to a byte buffer on pause for onSaveInstanceState to put into the Bundle. Focus
 * changes map to gained and lost focus, and key and trackball input go to the keyboard and the
 * game's UI event queue.
 */
package com.syvolor.odin.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.syvolor.odin.Accelerometer;
import com.syvolor.odin.App;
import com.syvolor.odin.AppListener;
import com.syvolor.odin.Canvas;
import com.syvolor.odin.DeviceInfo;
import com.syvolor.odin.Game;
import com.syvolor.odin.GamePad;
import com.syvolor.odin.Keyboard;
import com.syvolor.odin.Mouse;
import com.syvolor.odin.android.audio.AndroidAudioDevice;
import com.syvolor.odin.android.graphics.AndroidGraphicsDevice;
import com.syvolor.odin.android.io.AndroidFileSystem;
import com.syvolor.odin.android.logger.AndroidLogger;
import com.syvolor.odin.android.net.AndroidNetDevice;
import com.syvolor.odin.android.ui.AndroidAlertDialog;
import com.syvolor.odin.android.ui.AndroidInputDialog;
import com.syvolor.odin.android.utils.AndroidProperties;
import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.net.NetDevice;
import com.syvolor.odin.ui.AlertDialogBuilder;
import com.syvolor.odin.ui.FileDialogBuilder;
import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.odin.ui.TrackpadEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;
import com.syvolor.odin.utils.Properties;

import java.util.Vector;

public abstract class AndroidApp extends Activity implements App, SurfaceHolder.Callback {

	private AndroidLogger			m_Logger;
	private AndroidDeviceInfo		m_DeviceInfo;
	private AndroidDisplay			m_Display;
	private AndroidCanvas			m_Canvas;
	private AndroidKeyboard			m_Keyboard;
	private AndroidFileSystem		m_FileSystem;
	private AndroidGraphicsDevice	m_GraphicsDevice;
	private AndroidAudioDevice		m_AudioDevice;
	private AndroidNetDevice		m_NetDevice;
	private AndroidAccelerometer	m_Accelerometer;
	private AndroidMogaGamePad		m_GamePadMOGA;
	private Vibrator				m_Vibrator;
	/**
	 * Restored bytes from the Bundle, held only until checkAppCreate passes them to onAppCreate;
	 * the field is then cleared.
	 */
	private MemoryStream			m_SavedInstanceState;
	private FreeList				m_TrackpadEvents;

	private AndroidActivityListener	m_ActivityListener;

	private boolean					m_bRunning = false;
	private Vector<AppListener> 	m_AppListeners = new Vector<AppListener>();
	private SurfaceView 			m_View;

	private	boolean					m_bSurfaceCreated = false;
	private boolean 				m_bWindowHasFocus = false;			// Received onWindowFocusChanged yet?
	private boolean	 				m_bAppCreated = false;				// Sent onAppCreate events?

	/**
	 * State written by listeners in the last onPause. It is set to null on each resume, so only
	 * output from a pause with no resume since then is copied into the Bundle.
	 */
	private MemoryStream			m_TmpSavedState;

	private ViewGroup 				m_Layout;

	static { // Load the native library
		 // Runs once when the class is initialised, before any instance exists, so native code is
		 // loaded before any service is constructed in onCreate.
		 System.loadLibrary("odin");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { // 1
		// getGame returns null in this class, so a concrete subclass must return a game here or
		// onCreate fails at once.
		Properties config = getGame().getConfig();
		
		m_Logger = new AndroidLogger(config.getProperty("app.name"));
		m_Logger.info("AndroidApp.onCreate:");

		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		config.setProperty("platform.name", "Android");

		String packageName = config.getProperty("app.package");
		PackageManager packageManager = getPackageManager();
		try {
			// If the package is not found, the stack trace is printed and app.version.number keeps
			// whatever value the config already held.
			config.setInteger("app.version.number", packageManager.getPackageInfo(packageName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Display display = getWindowManager().getDefaultDisplay();
		// Both sides must be at most 480 pixels: 480x320 turns on half-sized textures, while
		// 800x480 does not.
		if (display.getWidth() <= 480 && display.getHeight() <= 480) {
			config.setBoolean("ogl.half_sized_textures", true);
		}

		// requestWindowFeature has to run before setContentView, which is called at the end of
		// this method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Display = new AndroidDisplay(this);
		m_Display.setOrientation(config.getInteger("display.orientation"));
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_View = new SurfaceView(this);
		SurfaceHolder holder = m_View.getHolder();

		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGB_565);
		
		m_Layout = new RelativeLayout(this);
		m_Layout.addView(m_View);

		if (savedInstanceState!=null) {
			m_Logger.debug("AndroidApp.onCreate: has savedInstanceState");
			byte[] savedStateBuffer = savedInstanceState.getByteArray("AppSaveState");
			// An empty array counts as no saved state, so onAppCreate then receives null.
			if (savedStateBuffer!=null && savedStateBuffer.length>0) {
				m_Logger.debug("AndroidApp.onCreate: has AppSaveState");
				m_SavedInstanceState = new MemoryStream(savedStateBuffer, false);
			}
		}

		m_DeviceInfo = new AndroidDeviceInfo(this);
		m_Canvas = new AndroidCanvas(this, m_View);
		m_GraphicsDevice = new AndroidGraphicsDevice(this, m_Canvas);
		m_Keyboard = new AndroidKeyboard(this);
		m_FileSystem = new AndroidFileSystem(this);
		m_AudioDevice = new AndroidAudioDevice(this);
		m_NetDevice = new AndroidNetDevice();
		m_Accelerometer = new AndroidAccelerometer(this);
		m_GamePadMOGA = new AndroidMogaGamePad(this);
		m_Vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		m_TrackpadEvents = new FreeList(25, new FreeList.Creator() {
			@Override
			public Object create(Allocator allocator) {
				return new TrackpadEvent(allocator);
			}
		});

		setContentView(m_Layout);
	}

	@Override
	protected void onRestart() { // 2 (When returning from stopped state)
		m_Logger.info("AndroidApp.onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() { // 3
		m_Logger.info("AndroidApp.onStart");
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        m_Logger.info("AndroidApp.onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() { // 4
		m_Logger.info("AndroidApp.onResume");
		super.onResume();
		m_GamePadMOGA.onResume();
		m_bRunning = true;
		m_TmpSavedState = null;

		// Captured before checkAppCreate so that, if creation happens during this call, listeners
		// get only the onAppActivated sent there and not a second one.
		boolean bWasCreated = m_bAppCreated;
		checkAppCreate();

		if (bWasCreated) {
			for(AppListener listener: m_AppListeners)
				listener.onAppActivated();
		}

		if (m_ActivityListener!=null)
			m_ActivityListener.onResumeActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		m_Logger.info("AndroidApp.onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (m_TmpSavedState!=null) {
			try {
				// Only the written length is copied, since the stream's buffer can be larger than
				// what was written. The bytes reach the Bundle only when this runs after onPause
				// and before the next onResume; an IOException leaves the key out.
				outState.putByteArray("AppSaveState", java.util.Arrays.copyOf(m_TmpSavedState.getBuffer(), m_TmpSavedState.getLength()));
			} catch (java.io.IOException e) {
			}
		}
    }

	@Override
	protected void onPause() { // 5
		m_Logger.info("AndroidApp.onPause");
		super.onPause();
		m_GamePadMOGA.onPause();
		m_bRunning = false;
		m_TmpSavedState = null;

		if (m_bAppCreated) {
			// Created with 1024, and every listener writes in list order into one stream. The same
			// bytes come back through onAppCreate, so listeners must read back in that order.
			m_TmpSavedState = new MemoryStream(1024);

			BinaryWriter writer = new BinaryWriter(m_TmpSavedState);
			for(AppListener listener: m_AppListeners)
				listener.onAppSaveState(writer);
			// Each listener saves its state before any of them is deactivated.
			for(AppListener listener: m_AppListeners)
				listener.onAppDeactivated();
		}

		if (m_ActivityListener!=null)
			m_ActivityListener.onPauseActivity();
	}

	@Override
	protected void onStop() { // 6
		m_Logger.info("AndroidApp.onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() { // 7
		m_Logger.info("AndroidApp.onDestroy");
		m_GamePadMOGA.destroy();

		// onAppDestroy is sent only if onAppCreate was, so listeners never see a destroy without a
		// create.
		if (m_bAppCreated) {
			for(AppListener listener: m_AppListeners)
				listener.onAppDestroy();
		}

		if (m_ActivityListener!=null) {
			m_ActivityListener.onDestroyActivity();
		}
		super.onDestroy();
	}

	private void checkAppCreate() {
		if (!m_bAppCreated) {
			// All three flags must hold: running is true between onResume and onPause, the surface
			// flag is set by surfaceChanged, and focus comes from onWindowFocusChanged. Whichever
			// arrives last triggers creation.
			if (m_bRunning && m_bSurfaceCreated && m_bWindowHasFocus) { // Now in a good state to call onAppCreate
				for(AppListener listener: m_AppListeners)
					listener.onAppCreate(this, m_SavedInstanceState);

				// Cleared after delivery. m_bAppCreated is never reset, so this block runs at most
				// once per activity instance.
				m_SavedInstanceState = null;

				for(AppListener listener: m_AppListeners)
					listener.onAppActivated();
				for(AppListener listener: m_AppListeners)
					listener.onAppGainedFocus();

				m_bAppCreated = true;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_Logger.info("AndroidApp.surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		m_Logger.info("AndroidApp.surfaceChanged");
		// The flag is set here rather than in surfaceCreated, so creation waits until the surface
		// has reported its format and size.
		m_bSurfaceCreated = true;

		checkAppCreate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_Logger.info("AndroidApp.surfaceDestroyed");
		// Clearing the flag only matters before creation; once the app is created, losing the
		// surface sends no listener event.
		m_bSurfaceCreated = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		m_Logger.info("AndroidApp.onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);

		m_bWindowHasFocus = hasFocus;
		// This may create the app now, which then sends its own focus event.
		boolean bWasCreated = m_bAppCreated;
		checkAppCreate();

		// An app created during this call has already received onAppGainedFocus from
		// checkAppCreate, so these focus events go only to an app that existed before.
		if (bWasCreated) {
			if (m_bWindowHasFocus) {
				for(AppListener listener: m_AppListeners)
					listener.onAppGainedFocus();
			} else {
				for(AppListener listener: m_AppListeners)
					listener.onAppLooseFocus();
			}
		}
	}

	@Override
	public Game getGame() {
		// Returns null here, while onCreate, the trackball handler and the input classes
		// dereference the result.
		return null;
	}

	@Override
	public void onLowMemory() {
		m_Logger.info("AndroidApp.onLowMemory");
		super.onLowMemory();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Keys the keyboard handles are consumed; all others go to the default activity handling,
    	// such as the back key.
    	if (m_Keyboard!=null && m_Keyboard.onKeyDown(keyCode, event)) {
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (m_Keyboard!=null && m_Keyboard.onKeyUp(keyCode, event)) {
    		return true;
    	} else {
    		return super.onKeyUp(keyCode, event);
    	}
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
    	TrackpadEvent te = null;
    	// Down, up and move map to actions 1, 2 and 0, and only a move carries the trackball's
    	// relative x and y. Any other action, or a null from alloc, leaves te null.
    	switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
                te = (TrackpadEvent)m_TrackpadEvents.alloc();
                if (te!=null) {
                	te.action = 1;
                }
	    		break;
	    	case MotionEvent.ACTION_UP:
                te = (TrackpadEvent)m_TrackpadEvents.alloc();
                if (te!=null) {
                	te.action = 2;
                }
	    		break;
	    	case MotionEvent.ACTION_MOVE:
                te = (TrackpadEvent)m_TrackpadEvents.alloc();
                if (te!=null) {
                	te.action = 0;
                	te.x = event.getX();
                	te.y = event.getY();
                }
	    		break;
    	}
    	getGame().postUIEvent(te);
    	// The trackball event is reported as consumed in every case.
    	return true;
    }
    
	/**
	 * Sets the Activity Listener
	 */
	public void setActivityListener(AndroidActivityListener listener) {
		m_ActivityListener = listener;
	}
	
	/**
	 * Returns the Activity
	 */
	public Activity getActivity() {
		return this;
	}
	
	/**
     * Returns the content layout group.
     * 
     * @return The content layout group.
     */
	public ViewGroup getContentLayout() {
		return m_Layout;
	}

	@Override
	public void addAppListener(AppListener listener) {
		// Vector keeps insertion order, so every loop above calls listeners in the order they were
		// added.
		m_AppListeners.addElement(listener);
	}

	@Override
	public void removeAppListener(AppListener listener) {
		m_AppListeners.removeElement(listener);
	}

	@Override
	public void quit() {
    	m_Logger.info("AndroidApp.quit");
		// finish ends the activity, which leads to onPause and onDestroy, where listeners get
		// their deactivate and destroy callbacks.
		finish();
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return m_DeviceInfo;
	}

	@Override
	public Logger getLogger() {
		return m_Logger;
	}

	@Override
	public com.syvolor.odin.Display getDisplay_2() {
		return m_Display;
	}

	@Override
	public Canvas getCanvas() {
		return m_Canvas;
	}

	@Override
	public Keyboard getKeyboard() {
		return m_Keyboard;
	}

	@Override
	public Mouse getMouse() {
		return null;
	}

	@Override
	public FileSystem getFileSystem() {
		return m_FileSystem;
	}

	@Override
	public GraphicsDevice getGraphicsDevice() {
		return m_GraphicsDevice;
	}

	@Override
	public AudioDevice getAudioDevice() {
		return m_AudioDevice;
	}

	@Override
	public NetDevice getNetDevice() {
		return m_NetDevice;
	}

	@Override
	public Accelerometer getAccelerometer() {
		return m_Accelerometer;
	}

	@Override
	public GamePad getGamePad() {
		return m_GamePadMOGA;
	}

	@Override
	public void openWebpage(String url) {
		try {
		  // Any exception, for example when no app can handle the URL, is caught and nothing is
		  // shown.
		  Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		  startActivity(myIntent);
		} catch (Exception e) {
		
		}
	}

	@Override
	public void vibrate(int msDuration) {
		try {
			// Any exception is caught and ignored, including a NullPointerException if no vibrator
			// service was returned.
			m_Vibrator.vibrate(msDuration);
		} catch (Exception e) {

		}
	}
	
	@Override
	public AlertDialogBuilder createAlertDialogBuilder() {
		return new AndroidAlertDialog(this);
	}
	
	@Override
	public InputDialogBuilder createInputDialogBuilder() {
		return new AndroidInputDialog(this);
	}
	
	@Override
	public FileDialogBuilder createFileDialogBuilder() {
		return null;
	}
	
	@Override
	public Properties createProperties() {
		return new AndroidProperties(null);
	}
	
	@Override
	public void copyToClipboard(final String text) {
		// runOnUiThread makes the clipboard write happen on the UI thread whatever thread calls
		// this; the text is set only if the service exists.
		runOnUiThread(new Runnable() {
			 @SuppressWarnings("deprecation")
			@Override
			public void run() {
				 ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				 if (clipboard!=null)
					 clipboard.setText(text);
			 }
		}); 
	}

	@Override
	public void processSystems() {
		// Polls the MOGA gamepad once per call; the null check covers calls made before onCreate
		// has built it.
		if (m_GamePadMOGA!=null)
			m_GamePadMOGA.onUpdate();
	}
}
