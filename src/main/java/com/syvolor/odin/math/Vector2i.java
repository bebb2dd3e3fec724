package com.syvolor.odin.math;

/**
 * Two public int components, used for UI positions and sizes in pixels; both start at zero.
 */
public class Vector2i
{
	public int x, y;

	/** Create a zero vector. */
	public Vector2i()
	{
	}
}
