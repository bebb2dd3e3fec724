/*
 * Pins the view above an attached entity. Each time the world matrix is rebuilt, it takes the
 * entity's position and lifts it 25 units on z. It also sets a fixed rotation whose forward column
 * points down −z with +y as up, so the view looks straight down. With nothing attached, the base
 * camera's local matrix is used.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.entities.Entity;

public class BirdsEyeCamera extends Camera {

	private Entity m_Attached;
	
	public BirdsEyeCamera(TankRecon theGame, String name) {
		super(theGame, name);
	}
	
	@Override
	protected void cleanWorld() {
		if (m_Attached != null) {
			float[] mWorld = m_mWorld.e;
			float[] mAttached = m_Attached.getLocal().e;
			mWorld[0] = 1.0f; mWorld[1] = 0.0f; mWorld[2] = 0.0f; mWorld[3] = 0.0f;
			mWorld[4] = 0.0f; mWorld[5] = 0.0f; mWorld[6] = -1.0f; mWorld[7] = 0.0f;
			mWorld[8] = 0.0f; mWorld[9] = 1.0f; mWorld[10] = 0.0f; mWorld[11] = 0.0f;
			mWorld[12] = mAttached[12]; mWorld[13] = mAttached[13]; mWorld[14] = mAttached[14] + 25.0f; mWorld[15] = 1.0f;
		}
		else {
			super.cleanWorld();
		}
	}
	
	@Override
	public void attach(Entity entity) {
		m_Attached = entity;
		if (m_Attached != null) {
			setLocal(m_Attached.getCameraAttachPoint());
		}
	}
	
	@Override
	public Entity getAttached() {
		return m_Attached;
	}
	
}
