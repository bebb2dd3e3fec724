/*
 * Carries a model plus 22 pieces created up front, each with two 16-float matrices and a mesh
 * reference left null, alongside a numPieces count.
 */
package com.syvolor.tanks.graphics.jobs;

import com.syvolor.tanks.graphics.Model;

public final class ExplodeJob {
	public Model model;
	
	public static class Piece {
		public float[] mLocal;
		public float[] mRot;
		public Model.Mesh mesh;
		public Piece() {
			mLocal = new float[16];
			mRot   = new float[16];
		}
	};
	
	public int numPieces;
	public Piece[] mPieces;
	
	public ExplodeJob() {
		mPieces = new Piece[22];
		for(int i = 0; i < mPieces.length; ++i) {
			mPieces[i] = new Piece();
		}
	}
}
