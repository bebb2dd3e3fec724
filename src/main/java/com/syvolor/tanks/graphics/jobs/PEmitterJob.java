/*
 * Holds one particle emitter draw: a 16-float transform, a texture, a quad count, an
 * additive-blend switch and three direct buffers for positions, packed colours and texture
 * coordinates.
 */
package com.syvolor.tanks.graphics.jobs;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class PEmitterJob {
	public float[]     mLocal;
	public Texture2D   texture;
	public int         numQuads;
	public boolean     bBlendAdd;
	public FloatBuffer vb;
	public IntBuffer   cb;
	public FloatBuffer tcb;
	
	public PEmitterJob() {
		mLocal = new float[16];
		// The three buffer sizes keep a 3:1:2 ratio.
		vb  = DirectBuffer.allocateBuffer(2400).asFloatBuffer();
		cb  = DirectBuffer.allocateBuffer(800).asIntBuffer();
		tcb = DirectBuffer.allocateBuffer(1600).asFloatBuffer();
	}
}
