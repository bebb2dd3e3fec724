/*
 * Runs a mission that is won once the advanced tank factory building blows up. Explosions set a
 * flag, and isLevelComplete then counts calls until a delay passes. The flag is the only level
 * state written to and read back from saves.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

public class BetaArticBase extends Level {
	/**
	 * Resolved from its name in both the constructor and onLoadGame, because it is not saved.
	 */
	private int m_TypeFactoryBuilding;
	
	private boolean m_bFactoryDestroyed;
	
	public BetaArticBase(TankRecon game, int difficulty) {
		super(game,"beta_artic_base",difficulty);
		m_TypeFactoryBuilding=Building.typeFromName("ADV_TANK_FACTORY");
	}
	
	public void onSaveGame(BinaryWriter memFile) throws java.io.IOException {
		super.onSaveGame(memFile);
		memFile.writeBoolean(m_bFactoryDestroyed);
	}
	
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws java.io.IOException {
		super.onLoadGame(theGame,memFile);
		m_TypeFactoryBuilding=Building.typeFromName("ADV_TANK_FACTORY");
		m_bFactoryDestroyed=memFile.readBoolean();
	}
	
	public boolean isLevelComplete() {
		// Short-circuit evaluation means m_LevelOverDelay only climbs on calls made after the
		// factory is gone.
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
		if (entity.getRTTI()==Entity.RTTI_BUILDING && entity.getType()==m_TypeFactoryBuilding)
			m_bFactoryDestroyed=true;
	}
}
