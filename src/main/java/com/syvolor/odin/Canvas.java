package com.syvolor.odin;

/**
 * This is the main canvas object to draw game and
 * graphical objects too.
 */
public interface Canvas
{
	/**
	 * Destroys the canvas.
	 */
	public void destroy();
	
	/**
	 * Returns the width of the canvas, in pixels.
	 * 
	 * @return This canvas width, in pixels.
	 */
	public int getWidth();

	/**
	 * Returns the height of the canvas, in pixels.
	 * 
	 * @return This canvas height, in pixels.
	 */
	public int getHeight();
}
