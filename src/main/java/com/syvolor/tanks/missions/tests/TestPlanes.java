/*
 * Test level on the survival map that sets up a spawn list of RIDDLER helicopters with a count of
 * 2, and resets it on each start after placing the player. Save, load and update add nothing to
 * the base Level behaviour.
 */
package com.syvolor.tanks.missions.tests;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.SpawnList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class TestPlanes extends Level {

	private SpawnList m_PlanesSpawnList;


	public TestPlanes(TankRecon game, int difficulty) {
		super(game, "test_planes", difficulty);

		World world = m_Game.getWorld();
		// Built once in the constructor, while onStart only resets it.
		m_PlanesSpawnList = new SpawnList(world.getEnemyHelicopters());
		m_PlanesSpawnList.addType(EnemyHelicopter.typeFromName("RIDDLER"), 2);
	}

	
	@Override
	public String getLevelFileName() {
		return "survival";
	}

	@Override
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		super.onSaveGame(memFile);

	}

	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		super.onLoadGame(theGame, memFile);

	}
	
	@Override
	public boolean isLevelComplete() {
		// A test level, so it never completes.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		World world = m_Game.getWorld();
		Player player = world.getPlayer();

		// Spawn player
		player.onSpawn();
		placePlayer();

		// Reset the helicopter spawn list
		m_PlanesSpawnList.reset();

	}

	@Override
	public void onUpdate(int tick) {
		super.onUpdate(tick);

	}

}
