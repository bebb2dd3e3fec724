/*
 * Collects radar drawing input: origin, player position, heading and eight draw lists, each with
 * an index count, a colour, a point size and its own direct float buffer.
 */
package com.syvolor.tanks.graphics.jobs;

import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;

public final class RadarJob {
	public static class DrawList {
		public int         numIndices;
		public float[]     vColor;
		public FloatBuffer  vb;
		public float fSize;
	}
	
	public DrawList[] drawLists;
	public int        numLists;
	public float xOrigin;
	public float yOrigin;
	public float xPlayer;
	public float yPlayer;
	public float fHeading;
	
	public RadarJob() {
		drawLists = new DrawList[8];
		for(int i = 0; i < drawLists.length; ++i) {
			drawLists[i] = new DrawList();
			// Every slot gets an equal-sized buffer here, while vColor is not allocated.
			drawLists[i].vb = DirectBuffer.allocateBuffer(360).asFloatBuffer();
		}
	}
}
