/*
 * Holds four public float components with no methods; each defaults to zero.
 */
package com.syvolor.odin.math;

public class Vector4f
{
	public float x,y,z,w;
}
