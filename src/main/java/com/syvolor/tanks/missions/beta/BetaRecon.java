/*
 * Runs a mission that is won after three buildings defined as COM_TOWER have exploded. The tower
 * count is the level's saved state, and onStart zeroes it.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

public class BetaRecon extends Level {
	private int m_NumTowersDestroyed;
	
	public BetaRecon(TankRecon game, int difficulty) {
		super(game,"beta_recon",difficulty);
	}
	
	public void onSaveGame(BinaryWriter memFile) throws java.io.IOException {
		super.onSaveGame(memFile);
		memFile.writeInt(m_NumTowersDestroyed);
	}
	
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws java.io.IOException {
		super.onLoadGame(theGame,memFile);
		m_NumTowersDestroyed=memFile.readInt();
	}
	
	public boolean isLevelComplete() {
		// m_LevelOverDelay advances only on calls where three or more towers are already down, so
		// completion waits that many calls past the third tower.
		return (m_NumTowersDestroyed>=3 && (m_LevelOverDelay++)>LEVEL_OVER_DELAY);
	}
	
	public void onStart() {
		super.onStart();
		World world=m_Game.getWorld();
		Player player=world.getPlayer();
		// The player is respawned before being placed, a step the other beta levels in this
		// package skip.
		player.onSpawn();
		placePlayer();
		m_NumTowersDestroyed=0;
	}
	
	public void onUpdate(int tick) {
		super.onUpdate(tick);
	}
	
	public void onEntityExplode(Entity entity) {
		super.onEntityExplode(entity);
		// RTTI 7: building
		if (entity.getRTTI()==Entity.RTTI_BUILDING && entity.getDefine().typeName.equals("COM_TOWER")) {
			m_NumTowersDestroyed++;
		}
	}
}
