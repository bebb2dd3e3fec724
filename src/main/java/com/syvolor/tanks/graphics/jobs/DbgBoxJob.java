/*
 * Plain holder for a debug box's position and scale triples and its four-component colour.
 */
package com.syvolor.tanks.graphics.jobs;

public final class DbgBoxJob {
	public float[] vPos;
	public float[] vScale;
	public float[] vColor;
	
	public DbgBoxJob() {
		vPos   = new float[3];
		vScale = new float[3];
		vColor = new float[4];
	}
}
