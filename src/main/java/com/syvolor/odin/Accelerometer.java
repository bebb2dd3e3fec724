package com.syvolor.odin;

/**
 * This is the interface for the accelerometer.
 */
public interface Accelerometer
{
	/**
	 * Enables the accelerometer support.
	 * 
	 * @param bEnable true to enable accelerometer support.
	 */
	public void enable(boolean bEnable);
}
