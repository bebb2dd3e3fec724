package com.syvolor.odin;

/**
 * Describes the properties of the display.
 */
public interface Display
{
	/** Let the OS handle the screen orientation. */
	public static final int ORIENTATION_DONT_CARE = 0;
	
	/** The application's only supported mode is landscape. */
	public static final int ORIENTATION_LANDSCAPE = 1;
	
	/** The application's only supported mode is portrait. */
	public static final int ORIENTATION_PORTRAIT = 2;

	/**
	 * Destroys the display.
	 */
	public void destroy();
	
	/**
	 * Returns the height of the display, in pixels.
	 * 
	 * @return The display height, in pixels.
	 */
	public int getHeight();
	
	/**
	 * Returns the supported orientation for this display.
	 * 
	 * @return the supported orientation.
	 */
	public int getOrientation();
	
	/**
	 * Returns the width of the display, in pixels.
	 * 
	 * @return The display width, in pixels.
	 */
	public int getWidth();
	
	/**
	 * Sets the display orientation.
	 * 
	 * @param orientation The new orientation.
	 */
	public void setOrientation(int orientation);
}
