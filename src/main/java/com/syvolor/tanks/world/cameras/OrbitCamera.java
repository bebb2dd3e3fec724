/*
 * Circles the camera around an attached entity. Each update turns the heading by the heading speed
 * in degrees, grows the distance toward its final value, and builds a rotation about z tilted 25
 * degrees about x. A ray is then cast from the entity along that rotation's forward column, and a
 * hit shortens the distance. The camera is aimed back at the entity, and the base update rebuilds
 * view and planes. The world matrix comes only from the orbit matrix, ignoring the local matrix,
 * and attach must be given an entity before the first update.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.RayCastRec;
import com.syvolor.tanks.world.entities.Entity;

public class OrbitCamera extends Camera {

	private static final float ORBIT_SPEED = 0.2f;
	private static final float ORBIT_HEADING_SPEED = 1.0f;
	private Entity m_Attached;
	private Matrix4f m_mOrbit;
	private Matrix4f m_mRotXAxis;
	private float m_fOrbitHeading;
	private float m_fOrbitDistance;
	private float m_fOrbitSpeed;
	private float m_fOrbitHeadingSpeed;
	private float m_fOrbitFinalDistance;
	private boolean m_bPause;
	private RayCastRec m_RayCast;
	
	public OrbitCamera(TankRecon theGame, String name) {
		super(theGame, name);
		m_fOrbitSpeed = ORBIT_SPEED;
		m_fOrbitHeadingSpeed = ORBIT_HEADING_SPEED;
		m_mOrbit = new Matrix4f();
		m_mRotXAxis = new Matrix4f();
		m_RayCast = new RayCastRec();
		// Ray cast ignores entity types 9 to 12
		m_RayCast.entityMask = ~(MathUtils.bit(9) | 
								MathUtils.bit(10) | 
								MathUtils.bit(11) | 
								MathUtils.bit(12)) & ~0;
		m_RayCast.collideMask = 5;
		m_mRotXAxis.loadAxisAngle(1.0f, 0.0f, 0.0f, FastMath.toRadians(25.0f));
	}
	
	@Override
	protected void cleanWorld() {
		m_mWorld.set(m_mOrbit);
	}
	
	public void setOrbitDistance(float fDistance) {
		m_fOrbitDistance = fDistance;
	}
	
	public void setOrbitFinalDistance(float fDistance) {
		m_fOrbitFinalDistance = fDistance;
	}
	
	public void setOrbitSpeed(float fSpeed) {
		m_fOrbitSpeed = fSpeed;
	}
	
	public void setOrbitHeadingSpeed(float fHeadingSpeed) {
		m_fOrbitHeadingSpeed = fHeadingSpeed;
	}
	
	@Override
	public void attach(Entity entity) {
		m_Attached = entity;
		if (m_Attached != null) {
			m_fOrbitHeading = entity.getHeading();
		}
	}
	
	/**
	 * Pausing freezes heading and distance only; the position still follows the entity and the ray
	 * cast.
	 */
	public void pause(boolean bPause) {
		m_bPause = bPause;
	}
	
	@Override
	public void onUpdate(int tick) {
		float[] mAttached = m_Attached.LocalArray;
		float[] mOrbit = m_mOrbit.e;
		
		if (!m_bPause) {
			m_fOrbitHeading += m_fOrbitHeadingSpeed;
			if (m_fOrbitHeading >= 360.0f) {
				m_fOrbitHeading -= 360.0f;
			}
			// Distance grows by the speed on each unpaused update and is capped at the final
			// distance: from 10 at 0.2 it reaches 30 after 100 updates, and a start above the
			// final value snaps straight down to it.
			m_fOrbitDistance = Math.min(m_fOrbitDistance + m_fOrbitSpeed, m_fOrbitFinalDistance);
		}
			
		m_mOrbit.loadAxisAngle(0.0f, 0.0f, 1.0f, FastMath.toRadians(m_fOrbitHeading));
		Matrix4f.mul(m_mOrbit, m_mRotXAxis, m_mOrbit);
		
		System.arraycopy(mAttached, 12, m_RayCast.vPosStart, 0, 3);
		System.arraycopy(mOrbit, 4, m_RayCast.vDir, 0, 3);
		m_RayCast.fLength = m_fOrbitDistance;
		// Excluding the attached entity keeps the ray from hitting the entity it starts inside.
		m_RayCast.exclude = m_Attached;
		m_RayCast.bCollide = false;
		// The record is reused every update, so its result fields are reset before each cast to
		// keep an old hit from leaking into this one.
		m_RayCast.fDistCollide = Float.MAX_VALUE;
		m_Game.getWorld().rayCast(m_RayCast);
		
		// Without a hit, the camera sits at the full current orbit distance.
		float fDistCollide = m_RayCast.bCollide ? m_RayCast.fDistCollide : m_RayCast.fLength;		
		mOrbit[12] = mAttached[12] + (mOrbit[4] * fDistCollide);
		mOrbit[13] = mAttached[13] + (mOrbit[5] * fDistCollide);
		mOrbit[14] = mAttached[14] + (mOrbit[6] * fDistCollide);
		
		m_mOrbit.orientAt(mAttached[12], mAttached[13], mAttached[14]);
		
		super.onUpdate(tick);
	}
	
}
