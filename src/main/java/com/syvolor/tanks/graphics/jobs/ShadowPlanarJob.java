/*
 * Holds a model, one of its meshes and a 16-float transform for a planar shadow draw.
 */
package com.syvolor.tanks.graphics.jobs;

import com.syvolor.tanks.graphics.Model;

public class ShadowPlanarJob {
	public Model model;
	public Model.Mesh mesh;
	public float[] mLocal;
	
	public ShadowPlanarJob() {
		mLocal = new float[16];
	}
}
