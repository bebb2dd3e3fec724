package com.syvolor.odin;

import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.net.NetDevice;
import com.syvolor.odin.ui.AlertDialogBuilder;
import com.syvolor.odin.ui.FileDialogBuilder;
import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.odin.utils.Properties;

/**
 * This is the application singleton object.
 */
public interface App
{
	/**
	 * Adds an AppListener to receieve application notifications.
	 * 
	 * @param listener The AppListener to add.
	 */
	public void addAppListener(AppListener listener);
	
	/**
	 * Copies the given string to the device clipboard.
	 * 
	 * @param s The string to copy.
	 */
	public void copyToClipboard(String s);
	
	/**
	 * Creates an alert dialog builder that is specific
	 * to the running system.
	 * 
	 * @return the alert dialog builder.
	 */
	public AlertDialogBuilder createAlertDialogBuilder();

	/**
	 * Creates a file dialog builder that is specific to the
	 * running systems.
	 * 
	 * @return the file dialog builder object.
	 */
	public FileDialogBuilder createFileDialogBuilder();
	
	/**
	 * Creates an input dialog builder that is specifci to the
	 * running system.
	 * 
	 * @return the input dialog builder.
	 */
	public InputDialogBuilder createInputDialogBuilder();
	
	/**
	 * Creates a properties object.
	 * 
	 * @return the new properties object.
	 */
	public Properties createProperties();
	
	/**
	 * Returns the accelerometer interface for this support platform.
	 * Note, the return value is nullable.
	 * 
	 * @return the platform specific accelerometer interface.
	 */
	public Accelerometer getAccelerometer();
	
	/**
	 * Returns the audio device.
	 * 
	 * @return the audio device.
	 */
	public AudioDevice getAudioDevice();
	
	/**
	 * Returns the canvas for which this application
	 * is running in.
	 * 
	 * @return the canvas component for this app.
	 */
	public Canvas getCanvas();
	
	/**
	 * Returns the device information object for
	 * the current device.
	 * 
	 * @return device information object.
	 */
	public DeviceInfo getDeviceInfo();
	
	/**
	 * Returns the display properties.
	 * 
	 * @return the display.
	 */
	public Display getDisplay_2();
	
	/**
	 * Returns the file system.
	 * 
	 * @return the file system.
	 */
	public FileSystem getFileSystem();
	
	/**
	 * Returns the game object.
	 * 
	 * @return the game object.
	 */
	public Game getGame();
	
	/**
	 * Returns the game pad interface for this support platform.
	 * Note, the return value is nullable.
	 * 
	 * @return the platform specific gamepad interface.
	 */
	public GamePad getGamePad();
	
	/**
	 * Return the graphics device.
	 * 
	 * @return the graphics device.
	 */
	public GraphicsDevice getGraphicsDevice();
	
	/**
	 * Return the keyboard for this platform.
	 * Note, the return value is nullable.
	 * 
	 * @return the platform specific keyboard interface.
	 */
	public Keyboard getKeyboard();
	
	/**
	 * Returns the logger.
	 * 
	 * @return the logger.
	 */
	public Logger getLogger();
	
	/**
	 * Return the mouse for this platform.
	 * Note, the returned value is a nullable.
	 * 
	 * @return the platform specific mouse interface.
	 */
	public Mouse getMouse();
	
	/**
	 * Returns the net device created for this App.
	 * 
	 * @return the net device.
	 */
	public NetDevice getNetDevice();
	
	/**
	 * Opens the browser at the given url.
	 * 
	 * @param url The full url of the webpage to open.
	 */
	public void openWebpage(String url);
	
	/**
	 * Processes platform specific systems.
	 */
	public void processSystems();
	
	/**
	 * Calling quit will force the app to destory itself.
	 */
	public void quit();

	/**
	 * Removes the AppListener from the running list.
	 * 
	 * @param listener The AppListener to remove.
	 */
	public void removeAppListener(AppListener listener);
	
	/**
	 * Causes the device to vibrate for the given time period.
	 * 
	 * @param ms The time, in milliseconds.
	 */
	public void vibrate(int ms);
}
