/*
 * Bundles one model draw: model, mesh set, two 16-float matrices, wheel rotation and track values,
 * and a four-float colour, with the arrays allocated once.
 */
package com.syvolor.tanks.graphics.jobs;

import com.syvolor.tanks.graphics.Model;

public final class ModelJob {
	public Model         model;
	public Model.MeshSet meshSet;
	public float[]       mLocal;
	public float[]       mTurret;
	public float         fWheelsRot;
	public float         fTrackCoords;
	public float[]       vColor;
	
	public ModelJob() {
		mLocal = new float[16];
		mTurret = new float[16];
		vColor = new float[4];
	}
}
