package com.syvolor.odin;

/**
 * This is the device information container.
 */
public interface DeviceInfo
{
	/**
	 * Returns the string that represents this device.
	 * 
	 * @return the device name string.
	 */
	public String getDeviceName();
	
	/**
	 * Returns a string that the represents the ID of
	 * the device.
	 * 
	 * @return the device id string.
	 */
	public String getDeviceID();
	
	/**
	 * Returns the amount of free memory.
	 * 
	 * @return the free memory, in bytes.
	 */
	public long getFreeMemory();
	
	/**
	 * Returns if the device has a hard keyboard.
	 * 
	 * @return true if it has a keyboard, false otherwise.
	 */
	public boolean hasRealKeyboard();
	
	/**
	 * Returns if the device has a currently connected track pad.
	 * 
	 * @return true if the device has a track pad, false otherwise.
	 */
	public boolean hasTrackpad();
	
	/**
	 * Returns if the device has a touch screen.
	 * 
	 * @return true if the device has a touchscreen, false otherwise.
	 */
	public boolean hasTouchScreen();
	
	/**
	 * Returns if the device has an accelerometer support.
	 * 
	 * @return true if the device has accelerometers.
	 */
	public boolean hasAccelerometer();
	
	/**
	 * Returns if the device has a keypad or d-pad interface.
	 * 
	 * @return true if the device has keypad support, false otherwise.
	 */
	public boolean hasDPad();
	
	/**
	 * Returns if the current device is a simulation device.
	 * 
	 * @return true if the current device is a simulator.
	 */
	public boolean isSimulator();
}
