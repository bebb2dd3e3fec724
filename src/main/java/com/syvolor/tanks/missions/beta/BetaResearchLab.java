/*
 * Runs a mission that is won once a building whose define type name is RESEARCH explodes.
 * m_bFactoryDestroyed records that and is the only value it saves and loads.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Entity;

public class BetaResearchLab extends Level {
	/**
	 * Set true when the RESEARCH building explodes, and cleared by onStart after the player is
	 * placed.
	 */
	private boolean m_bFactoryDestroyed;
	
	public BetaResearchLab(TankRecon game, int difficulty) {
		super(game,"beta_research_lab",difficulty);
	}
	
	public void onSaveGame(BinaryWriter memFile) throws java.io.IOException {
		super.onSaveGame(memFile);
		memFile.writeBoolean(m_bFactoryDestroyed);
	}
	
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws java.io.IOException {
		super.onLoadGame(theGame,memFile);
		m_bFactoryDestroyed=memFile.readBoolean();
	}
	
	public boolean isLevelComplete() {
		// Returns true only once calls made after the explosion push m_LevelOverDelay past
		// LEVEL_OVER_DELAY.
		return (m_bFactoryDestroyed==true && (m_LevelOverDelay++)>LEVEL_OVER_DELAY);
	}
	
	public void onStart() {
		super.onStart();
		placePlayer();
		m_bFactoryDestroyed=false;
	}
	
	public void onUpdate(int tick) {
		super.onUpdate(tick);
	}
	
	public void onEntityExplode(Entity entity) {
		super.onEntityExplode(entity);
		// RTTI 7: building
		if (entity.getRTTI()==Entity.RTTI_BUILDING && entity.getDefine().typeName.equals("RESEARCH"))
			m_bFactoryDestroyed=true;
	}
}
