/*
 * Holds a perspective camera's projection, world, view and frustum-plane state and refreshes it
 * each frame. Position and orientation flow from the local matrix, or a subclass's cleanWorld,
 * into the world matrix, whose columns give the right, forward, up and position vectors for the
 * view matrix. Projection times view then yields six normalized culling planes, so cleanWorld,
 * cleanView and cleanPlanes must run in that order. onUpdate advances an optional slerp transition
 * between two local transforms and an optional rotational shake before refreshing that chain. The
 * whole state is written to and read back from a save file in one fixed field order.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.Quaternionf;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.Plane;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class Camera {

	public static final int Plane_Near = 0;
	public static final int Plane_Left = 1;
	public static final int Plane_Right = 2;
	public static final int Plane_Far = 3;
	public static final int Plane_Top = 4;
	public static final int Plane_Bottom = 5;
	public static final int Plane_TOTAL = 6;
	
	public static final int Cull_Outside = -1;
	public static final int Cull_Intersect = 0;
	public static final int Cull_Inside = 1;
	
	/**
	 * Scratch vector shared by every camera instance, used only by pointSpriteScreenSizeRatio.
	 */
	private static float[] vTmp = new float[4];
	
	private String m_Name;
	
	private float m_fFOV;
	private float m_fAspect;
	private float m_fNear;
	private float m_fFar;
	
	protected Matrix4f m_mLocal = new Matrix4f();
	protected Matrix4f m_mWorld = new Matrix4f();
	protected TankRecon m_Game;		
	
	private Matrix4f m_mView = new Matrix4f();
	private Matrix4f m_mProj = new Matrix4f();
	private Matrix4f m_mViewProj = new Matrix4f();	
	private Plane[] m_Planes = new Plane[Plane_TOTAL];
	
	/**
	 * Remaining shake updates; onUpdate decrements it on every call, so it drifts below zero while
	 * idle, which shake() treats the same as zero.
	 */
	private int m_ShakeTicks;
	private float m_fShakeMag;
	private Matrix4f m_mShake = new Matrix4f();
	
	private boolean m_bTransition;
	private float m_fLerp;
	private Matrix4f m_mSrc = new Matrix4f();
	private Matrix4f m_mDst = new Matrix4f();	
	/**
	 * Rotations at the start and end of a transition, and the blended rotation that onUpdate loads
	 * into the local matrix.
	 */
	private Quaternionf m_q0 = new Quaternionf();
	private Quaternionf m_q1 = new Quaternionf();
	private Quaternionf m_q2 = new Quaternionf();
	
	/**
	 * Scratch vectors filled from the world matrix columns in cleanView and reused as the shake
	 * axis.
	 */
	private Vector3f m_vRight = new Vector3f();
	private Vector3f m_vFwd = new Vector3f();
	private Vector3f m_vPos = new Vector3f();
	private Vector3f m_vUp = new Vector3f();
	private Vector3f m_vAt = new Vector3f();

	public Camera(TankRecon theGame, String name) {
		m_Game = theGame;
		m_Name = name;
		for (int x = 0; x < Plane_TOTAL; ++x)
			m_Planes[x] = new Plane();
	}

	/**
	 * Writes a column-major OpenGL-style frustum matrix into m_mProj from the six clip bounds; the
	 * -1 at index 11 puts negated eye depth into w for the perspective divide.
	 */
	private void setFrustum(final float fLeft, final float fRight, final float fBottom, final float fTop, final float fNear, final float fFar) {
		float[] mProj = m_mProj.e;
		float zDiff = fFar - fNear;
		float vSum = fRight + fLeft;
		float hSum = fRight - fLeft;
		float yDiff = fTop + fBottom;
		float ySum = fTop - fBottom;
		
		mProj[0] = 2.f * fNear / hSum; 	mProj[4] = 0.f; 				mProj[8] = vSum / hSum; 	mProj[12] = 0.f;
		mProj[1] = 0.f; 				mProj[5] = 2.f * fNear / ySum; 	mProj[9] = yDiff / ySum; 	mProj[13] = 0.f;
		mProj[2] = 0.f; 				mProj[6] = 0.f; 				mProj[10] = -(fFar + fNear) / zDiff; 	mProj[14] = -2.f * fFar * fNear / zDiff;
		mProj[3] = 0.f; 				mProj[7] = 0.f; 				mProj[11] = -1.f; 						mProj[15] = 0.f;
	}

	/**
	 * Derives symmetric bounds from a vertical FOV: for 60 degrees, aspect 1.5 and near 1, ymax =
	 * tan 30° ≈ 0.577 and xmax ≈ 0.866, giving mProj[0] ≈ 1.155 and mProj[5] ≈ 1.732.
	 */
	private void setPerspective(final float fDegFovy, final float fAspect, final float fNear, final float fFar) {		
		float ymax = fNear * FastMath.tanf(FastMath.toRadians(fDegFovy / 2));
		float ymin = -ymax;
		float xmin = ymin * fAspect;
		float xmax = ymax * fAspect;
		setFrustum(xmin, xmax, ymin, ymax, fNear, fFar);
	}

	protected void makeProjection() {
		setPerspective(m_fFOV, m_fAspect, m_fNear, m_fFar);
	}
	
	protected void cleanWorld() {
		m_mWorld.set(m_mLocal);
	}
	
	/**
	 * World column 1 is treated as forward and column 2 as up, so the camera looks along its local
	 * y axis; the look-at target is one unit ahead of the position.
	 */
	protected void cleanView() {
	    m_mWorld.getColumn(0, m_vRight);
		m_mWorld.getColumn(1, m_vFwd);
		m_mWorld.getColumn(2, m_vUp);
		m_mWorld.getColumn(3, m_vPos);	
	    Vector3f.add(m_vPos, m_vFwd, m_vAt);		
		m_mView.loadCameraLookAt(m_vPos, m_vAt, m_vUp);		
	}

	/**
	 * Extracts the six planes by adding or subtracting rows of projection × view (row i is e[i],
	 * e[i+4], e[i+8], e[i+12]) to or from the w row, so it must run after cleanView has refreshed
	 * m_mView.
	 */
	protected void cleanPlanes() {
		Matrix4f.mul(m_mProj, m_mView, m_mViewProj);
		
		float[] viewProj = m_mViewProj.e;
		float[] plane;

		plane = m_Planes[Plane_Left].e;
		plane[0] = viewProj[ 3] + viewProj[ 0];
		plane[1] = viewProj[ 7] + viewProj[ 4];
		plane[2] = viewProj[11] + viewProj[ 8];
		plane[3] = viewProj[15] + viewProj[12];
		plane = m_Planes[Plane_Right].e;
		plane[0] = viewProj[ 3] - viewProj[ 0];
		plane[1] = viewProj[ 7] - viewProj[ 4];
		plane[2] = viewProj[11] - viewProj[ 8];
		plane[3] = viewProj[15] - viewProj[12];
		
		plane = m_Planes[Plane_Top].e;
		plane[0] = viewProj[ 3] - viewProj[ 1];
		plane[1] = viewProj[ 7] - viewProj[ 5];
		plane[2] = viewProj[11] - viewProj[ 9];
		plane[3] = viewProj[15] - viewProj[13];
		plane = m_Planes[Plane_Bottom].e;
		plane[0] = viewProj[ 3] + viewProj[ 1];
		plane[1] = viewProj[ 7] + viewProj[ 5];
		plane[2] = viewProj[11] + viewProj[ 9];
		plane[3] = viewProj[15] + viewProj[13];
			
		plane = m_Planes[Plane_Near].e;
		plane[0] = viewProj[ 3] + viewProj[ 2];
		plane[1] = viewProj[ 7] + viewProj[ 6];
		plane[2] = viewProj[11] + viewProj[10];
		plane[3] = viewProj[15] + viewProj[14];
		plane = m_Planes[Plane_Far].e;
		plane[0] = viewProj[ 3] - viewProj[ 2];
		plane[1] = viewProj[ 7] - viewProj[ 6];
		plane[2] = viewProj[11] - viewProj[10];
		plane[3] = viewProj[15] - viewProj[14];
		
		// Dividing by the normal's length makes a·x + b·y + c·z + d a signed distance in world
		// units, positive on the inner side, which the radius comparisons in cullSphere and
		// isSphereInFrustum rely on.
		for(int i = 0; i < Plane_TOTAL; ++i) {
			float[] vp = m_Planes[i].e;
			float fMag = FastMath.sqrtf((vp[0] * vp[0]) + (vp[1] * vp[1]) + (vp[2] * vp[2]));
			vp[0] /= fMag;
			vp[1] /= fMag;
			vp[2] /= fMag;
			vp[3] /= fMag;
		}			
	}

	/**
	 * The view is read from the freshly built world matrix and the planes from the new view, so
	 * this order cannot change.
	 */
	protected void clean() {
		cleanWorld();
		cleanView();
		cleanPlanes();		
	}
	
	/**
	 * The field order here must match onLoadGame exactly; the transition quaternions are not
	 * written because they are rebuilt from the source and destination matrices.
	 */
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		memFile.writeFloat(m_fFOV);
		memFile.writeFloat(m_fAspect);
		memFile.writeFloat(m_fNear);
		memFile.writeFloat(m_fFar);
		memFile.writeMatrix4x3f(m_mProj);		
		memFile.writeMatrix4x3f(m_mLocal);
		for (int x = 0; x < m_Planes.length; ++x)
		{
			memFile.write(m_Planes[x].e);
		}		
		memFile.writeMatrix4x3f(m_mWorld);
		memFile.writeMatrix4x3f(m_mView);
		memFile.writeMatrix4x3f(m_mViewProj);
		
		memFile.writeInt(m_ShakeTicks);
		memFile.writeFloat(m_fShakeMag);
		memFile.writeMatrix4x3f(m_mShake);
		
		memFile.writeBoolean(m_bTransition);
		memFile.writeFloat(m_fLerp);
		memFile.writeMatrix4x3f(m_mSrc);
		memFile.writeMatrix4x3f(m_mDst);
	}
	
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {		
		m_fFOV = memFile.readFloat();
		m_fAspect = memFile.readFloat();
		m_fNear = memFile.readFloat();
		m_fFar = memFile.readFloat();		
		memFile.readMatrix4x3f(m_mProj);		
		memFile.readMatrix4x3f(m_mLocal);
		for (int x = 0; x < m_Planes.length; ++x)
		{
			memFile.read(m_Planes[x].e);
		}
		memFile.readMatrix4x3f(m_mWorld);
		memFile.readMatrix4x3f(m_mView);
		memFile.readMatrix4x3f(m_mViewProj);
		
		m_ShakeTicks = memFile.readInt();
		m_fShakeMag = memFile.readFloat();
		memFile.readMatrix4x3f(m_mShake);
		
		m_bTransition = memFile.readBoolean();
		m_fLerp = memFile.readFloat();
		memFile.readMatrix4x3f(m_mSrc);
		memFile.readMatrix4x3f(m_mDst);
		// Rebuilding the end rotations lets a transition that was in progress at save time resume
		// from the saved lerp value.
		MathUtils.QuatFromMatrix(m_mSrc.e, m_q0);
		MathUtils.QuatFromMatrix(m_mDst.e, m_q1);
		
		// Recomputes the projection from the four restored frustum values, replacing what was read
		// into m_mProj.
		makeProjection();
	}
	
	public String getName() {
		return m_Name;
	}
	
	public float getFOV() {
		return m_fFOV;
	}
	
	/**
	 * Each frustum setter rebuilds the projection at once, but the planes stay stale until the
	 * next cleanPlanes.
	 */
	public void setFOV(float fFOV) {
		m_fFOV = fFOV;
		makeProjection();
	}
	
	public float getAspect() {
		return m_fAspect;
	}
	
	public void setAspect(float fAspect) {
		m_fAspect = fAspect;
		makeProjection();
	}
	
	public float getNear() {
		return m_fNear;
	}
	
	public void setNear(float fNear) {
		m_fNear = fNear;
		makeProjection();
	}
	
	public float getFar() {
		return m_fFar;
	}
	
	public void setFar(float fFar) {
		m_fFar = fFar;
		makeProjection();
	}
	
	public Matrix4f getLocal() {
		return m_mLocal;
	}
	
	/**
	 * Only the world matrix is refreshed here; the view and planes catch up on the next onUpdate.
	 */
	public void setLocal(Matrix4f matrix) {
		m_mLocal.set(matrix);
		cleanWorld();
	}
	
	/**
	 * Starts a blend from the current local transform to matrix; the local matrix itself changes
	 * only as onUpdate advances the lerp.
	 */
	public void setTransition(Matrix4f matrix) {
		m_bTransition = true;
		m_fLerp = 0.0f;
		m_mSrc.set(m_mLocal);
		m_mDst.set(matrix);
		MathUtils.QuatFromMatrix(m_mSrc.e, m_q0);
		MathUtils.QuatFromMatrix(m_mDst.e, m_q1);		
	}
	
	public boolean isTransitioning() {
		return m_bTransition;
	}
	
	public Matrix4f getWorld() {
		return m_mWorld;
	}
	
	public Matrix4f getViewMatrix() {
		return m_mView;
	}
	
	public Matrix4f getProjMatrix() {
		return m_mProj;
	}
	
	public Plane getPlane(int index) {
		return m_Planes[index];
	}

	public void copyFrustumAttributes(Camera src) {
		m_fFOV = src.getFOV();
		m_fAspect = src.getAspect();
		m_fNear = src.getNear();
		m_fFar = src.getFar();
		makeProjection();
	}
	
	public void loadFromWorldFlag(WorldFlag flag) {
		// Flag integers hold hundredths, so 6000 becomes a 60-degree FOV and 133 an aspect of
		// 1.33.
		m_fFOV = flag.getIntData(0) / 100.0f;
		m_fAspect = flag.getIntData(1) / 100.0f;
		m_fNear = flag.getIntData(2) / 100.0f;
		m_fFar = flag.getIntData(3) / 100.0f;
		makeProjection();
		setLocal(flag.getTransform());
	}
	
	/**
	 * Applies the flag's frustum at once but reaches its transform through a transition instead of
	 * a jump.
	 */
	public void transitionToWorldFlag(WorldFlag flag) {
		m_fFOV = flag.getIntData(0) / 100.0f;
		m_fAspect = flag.getIntData(1) / 100.0f;
		m_fNear = flag.getIntData(2) / 100.0f;
		m_fFar = flag.getIntData(3) / 100.0f;
		makeProjection();
		setTransition(flag.getTransform());
	}
	
	/**
	 * Ends any shake immediately; a transition in progress is not affected.
	 */
	public void reset() {
		m_ShakeTicks = 0;
	}
	
	public void shake(int ticks, float fMag) {
		if (m_Game.getApp().getDeviceInfo().isSimulator()) {
			// Don't shake on simulator
			return;
		}
		
		// A shake arriving during another keeps the longer duration and the stronger magnitude
		// instead of restarting: 10 ticks left at 2.0 plus shake(5, 3.0) gives 10 ticks at 3.0.
		if (m_ShakeTicks > 0) {
			if (ticks > m_ShakeTicks) {
				m_ShakeTicks = ticks;
			}
			if (fMag > m_fShakeMag) {
				m_fShakeMag = fMag;
			}
		}
		else {
			// A fresh shake starts from identity so no tilt from an earlier shake lingers.
			m_mShake.loadIdentity();
			m_ShakeTicks = ticks;
			m_fShakeMag = fMag;
		}
	}
	
	/**
	 * Base cameras ignore attachment; the entity-following subclasses override this and
	 * getAttached.
	 */
	public void attach(Entity entity) {
	}
	
	public Entity getAttached() {
		return null;
	}
	
	public void onUpdate(int tick) {
		if (m_bTransition) {
			// The blend advances by 0.03 per update, so a transition takes 34 updates: 33 steps
			// reach 0.99, and the 34th is clamped to 1 and ends it.
			m_fLerp += 0.03f;
			if (m_fLerp >= 1.0f) {
				m_fLerp = 1.0f;
				m_bTransition = false;
			}
			// Rotation is slerped between the two quaternions, while the translation at indices 12
			// to 14 is blended linearly and written last.
			Quaternionf.slerp(m_q0, m_fLerp, m_q1, m_q2);	
			m_mLocal.loadQuat(m_q2);
			MathUtils.Lerp3f(m_mSrc.e, 12, m_fLerp, m_mDst.e, 12, m_mLocal.e, 12);
		}	
		
		// cleanWorld runs after the transition step so the world matrix reflects this update's
		// local transform.
		cleanWorld();
		
		// Post-decrement means shake(3, …) makes this branch run on three updates, leaving the
		// counter at 0 after the last.
		if (m_ShakeTicks-- > 0) {
			float[] mWorld = m_mWorld.e;
			
			m_vRight.x = mWorld[0];
			m_vRight.y = mWorld[1];
			m_vRight.z = mWorld[2];
			// A new random pitch about the camera's right axis is picked only on even ticks, at
			// most ±0.05 × magnitude radians, and the magnitude then decays by a quarter; odd
			// ticks reuse the previous rotation.
			if (tick % 2 == 0) {
				m_mShake.loadAxisAngle(m_vRight.x, m_vRight.y, m_vRight.z, ((m_Game.getWorld().getRand().nextFloat() - 0.5f) / 10.0f) * m_fShakeMag);
				m_fShakeMag *= 0.75f;
			}

			// Saving and restoring the position around the multiply means the shake only rotates
			// the view and never moves the camera.
			float fPosX = mWorld[12];
			float fPosY = mWorld[13];
			float fPosZ = mWorld[14];				
			Matrix4f.mul(m_mShake, m_mWorld, m_mWorld);
			mWorld[12] = fPosX;
			mWorld[13] = fPosY;
			mWorld[14] = fPosZ;
			
			// Clearing the matrix on the final tick keeps a stale tilt out of later frames.
			if (m_ShakeTicks == 0) {
				m_mShake.loadIdentity();
			}
		}
		
		// View and planes are rebuilt last so this frame's culling uses the shaken orientation.
		cleanView();
		cleanPlanes();
	}
	
	/**
	 * Returns Cull_Outside as soon as the center lies more than fRadius behind any plane,
	 * Cull_Intersect if it came within fRadius of some plane, otherwise Cull_Inside. With radius
	 * 2, distances 5, 3 and -1 give Intersect; a later -3 turns that into Outside.
	 */
	public int cullSphere(float[] vPos, int offPos, float fRadius) {
		int results = Cull_Inside;
		for (int i = 0; i < Plane_TOTAL; ++i) {
			float fDistance = m_Planes[i].getDistance(vPos, offPos);
			if (fDistance < -fRadius) {
				results = Cull_Outside;
				break;				
			}
			else if (fDistance < fRadius)
				results = Cull_Intersect;
		}
		return results;
	}
	
	/**
	 * A point counts as inside only when it is on or inside all six planes; a distance of exactly
	 * zero counts as inside.
	 */
	public boolean isPointInFrustum(float[] vPos, int offPos) {
		for (int i = 0; i < Plane_TOTAL; ++i) {
			if (m_Planes[i].getDistance(vPos, offPos) < 0) {
				return false;
			}
		}
		return true;		
	}
	
	/**
	 * Reads the sphere center from the translation of a column-major transform and tests only the
	 * near, left and right planes, so spheres beyond the far, top or bottom planes still return
	 * true.
	 */
	public final boolean isSphereInFrustum(float[] mLocal, float fRadius) {		
		float posX = mLocal[12];
		float posY = mLocal[13];
		float posZ = mLocal[14];
		
		boolean inside = false;
		float negRadius = fRadius * -1;
		float[] plane; 
		
		plane = m_Planes[Plane_Near].e;
		if (plane[0] * posX + plane[1] * posY + plane[2] * posZ + plane[3] < negRadius)
			return inside;
		
		plane = m_Planes[Plane_Left].e;
		if (plane[0] * posX + plane[1] * posY + plane[2] * posZ + plane[3] < negRadius)
			return inside;

		plane = m_Planes[Plane_Right].e;
		if (plane[0] * posX + plane[1] * posY + plane[2] * posZ + plane[3] < negRadius)
			return inside;		
		
		inside = true;
		return inside;
	}
	
	/**
	 * Squared distance in the x-y plane only, ignoring z, so it must be compared against a squared
	 * range since no square root is taken.
	 */
	public float getSquareDistTo2D(Entity entity) {
		final float[] worldMatrix = m_mWorld.e;
		final float[] entityMatrix = entity.LocalArray;
		float fDiffX = entityMatrix[12] - worldMatrix[12];
		float fDiffY = entityMatrix[13] - worldMatrix[13];
		return fDiffX*fDiffX + fDiffY*fDiffY;
	}

	/**
	 * Places the camera at x = 0, y = 4r and z = entity z + 2r, aims it at the entity, and sets
	 * the FOV so the bounding radius fills the view. For r = 1 at the origin, the camera sits at
	 * (0, 4, 2), about 4.47 away. That gives atan(1/4.47) ≈ 12.6° and an FOV of about 25.2°.
	 */
	public void focusOn(Entity entity) {		
		final float[] mEntity = entity.getLocal().e;
		float fRadius = entity.getGeom().m_fRadius;
		float[] mLocal = m_mLocal.e;
		
		m_mLocal.loadIdentity();
		
		mLocal[12] = 0;
		mLocal[13] = 4 * fRadius;
		mLocal[14] = mEntity[14] + (fRadius * 2); 
		
		m_mLocal.orientAt(mEntity[12], mEntity[13], mEntity[14]);
		
		float result, fDist = MathUtils.Distance(mLocal, 12, mEntity, 12);
		if (fDist > 0.0f) {
			result = FastMath.toDegrees(FastMath.atanf(fRadius / fDist));
		}
		else {
			result = 80.0f;
		}		

		setFOV(result * 2.0f);

		// Refreshes world, view and planes now instead of waiting for onUpdate.
		clean();
	}
	
	/**
	 * Projects (x, y, 0) and the point one unit further along x through the last view-projection
	 * matrix, dividing x by w. It returns the difference in normalized device x, i.e. how much
	 * screen width one world unit covers there. The result reflects the view as of the last
	 * cleanPlanes.
	 */
	public float pointSpriteScreenSizeRatio(float x, float y) {
		vTmp[0] = x; vTmp[1] = y; vTmp[2] = 0.0f; vTmp[3] = 1.0f; 
		MathUtils.TransformXW4x4(m_mViewProj.e, vTmp, vTmp);
		float x0 = vTmp[0] / vTmp[3];
		vTmp[0] = x + 1.0f; vTmp[1] = y; vTmp[2] = 0.0f; vTmp[3] = 1.0f; 
		MathUtils.TransformXW4x4(m_mViewProj.e, vTmp, vTmp);	
		float x1 = vTmp[0] / vTmp[3];		
        return FastMath.fabsf(x1 - x0);
	}
		
}
