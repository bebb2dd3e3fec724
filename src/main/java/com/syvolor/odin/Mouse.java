package com.syvolor.odin;

import com.syvolor.odin.math.Vector2i;

/**
 * This is the interface for a mouse.
 */
public interface Mouse
{
	/**
	 * Returns the current pointer location.
	 * 
	 * @return the current pointer location.
	 */
	public Vector2i getPointerLocation();
}
