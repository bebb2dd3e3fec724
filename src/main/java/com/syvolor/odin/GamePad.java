package com.syvolor.odin;

/**
 * This is the interface for a gamepad.
 */
public interface GamePad
{
	/** Left hand primary axis. */
	public static final int LEFT_AXIS_X	= 0;
	/** Left hand vertical axis. */
	public static final int LEFT_AXIS_Y	= 1;
	/** The right hand primary axis. */
	public static final int RIGHT_AXIS_X = 2;
	/** The right hand vertical axis. */
	public static final int RIGHT_AXIS_Y = 3;
	
	/**
	 * Enables the gamepad support.
	 * 
	 * @param bEnable true to enable gamepad support.
	 */
	public void enable(boolean bEnable);
	
	/**
	 * Returns the input value for the given axis [-1 .. 1].
	 * 
	 * @return The value for the given input axis [-1 .. 1].
	 */
	public float getAxis(int axis);
	
	/**
	 * Returns true if the given button is currently pressed.
	 * 
	 * @return true if the given button is pressed.
	 */
	public boolean isButtonDown(int button);
	
	/**
	 * Returns true if a gamepad is currently plugged into the system.
	 * 
	 * @return true if a gamepad is currently plugged into the system.
	 */
	public boolean isConnected();
}
