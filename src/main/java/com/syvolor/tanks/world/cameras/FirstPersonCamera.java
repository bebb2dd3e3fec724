/*
 * Makes the camera ride with an attached entity. Its local matrix is an offset taken from the
 * entity's camera attach point, combined on each rebuild with the entity's current transform.
 * Saving appends the entity's ID, or -1 when nothing is attached, after the base camera's data.
 * Loading resolves that ID back to an entity through the world.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class FirstPersonCamera extends Camera {

	private Entity m_Attached;
		
	public FirstPersonCamera(TankRecon theGame, String name) {
		super(theGame, name);
	}
	
	@Override
	protected void cleanWorld() {
		if (m_Attached != null) {
			Matrix4f.mul(this.getLocal(), m_Attached.getLocal(), m_mWorld);
		}
		else {
			super.cleanWorld();
		}		
	}

	@Override
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		super.onSaveGame(memFile);
		memFile.writeInt(m_Attached != null ? m_Attached.getID() : -1);
	}
	
	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile)throws IOException {
		super.onLoadGame(theGame, memFile);
		m_Attached = theGame.getWorld().getEntity(memFile.readInt());		
		makeProjection();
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
