/*
 * Test level on the survival map that keeps one unit at each of eleven named flags, respawns it a
 * while after it explodes, and keeps the player stocked with ammo and shields. onStart builds the
 * FlagSpawn array, so it must run before onUpdate or onEntityExplode, which both index it. Each
 * update refills the player, lets every FlagSpawn respawn its unit if due, then runs the base
 * update. onEntityExplode clears the matching FlagSpawn and starts its countdown.
 */
package com.syvolor.tanks.missions.tests;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class TestExplode extends Level {

	/**
	 * One entry per flag, holding the live unit and its respawn countdown.
	 */
	private FlagSpawn[] m_UnitSpawns;


	public TestExplode(TankRecon game, int difficulty) {
		super(game, "test_explode", difficulty);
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

		// Spawn some points 
		EntityList tanks = world.getEnemyTanks();
		EntityList buildings = world.getBuildings();
		EntityList obstacles = world.getObstacles();
		
		// Each flag name is passed to placeOnGround when its unit spawns, so it must name a flag
		// in the level data.
		m_UnitSpawns = new FlagSpawn[11];
		m_UnitSpawns[0] = new FlagSpawn("jeep_bug", tanks, EnemyTank.typeFromName("JEEP_BUG"));
		m_UnitSpawns[1] = new FlagSpawn("tank_beta", tanks, EnemyTank.typeFromName("TANK_BETA"));
		m_UnitSpawns[2] = new FlagSpawn("tank_thud", tanks, EnemyTank.typeFromName("TANK_THUD"));
		m_UnitSpawns[3] = new FlagSpawn("tank_turtle", tanks, EnemyTank.typeFromName("TANK_TURTLE"));
		m_UnitSpawns[4] = new FlagSpawn("tank_viper", tanks, EnemyTank.typeFromName("TANK_VIPER"));
		m_UnitSpawns[5] = new FlagSpawn("building_com_tower-01", buildings, Building.typeFromName("COM_TOWER"));
		m_UnitSpawns[6] = new FlagSpawn("building_research", buildings, Building.typeFromName("RESEARCH"));
		m_UnitSpawns[7] = new FlagSpawn("obstacle_rock-1", obstacles, Obstacle.typeFromName("ROCK1"));
		m_UnitSpawns[8] = new FlagSpawn("obstacle_rock-2", obstacles, Obstacle.typeFromName("ROCK2"));
		m_UnitSpawns[9] = new FlagSpawn("obstacle_rock-3", obstacles, Obstacle.typeFromName("ROCK3"));
		m_UnitSpawns[10] = new FlagSpawn("obstacle_wall-01", obstacles, Obstacle.typeFromName("WALL1"));
	}

	@Override
	public void onUpdate(int tick) {
		World world = m_Game.getWorld();
		Player player = world.getPlayer();

		// Keep topped up with ammo
		player.addAmmo(0, 1);
		player.addAmmo(2, 1);
		player.addAmmo(1, 1);
		player.addShields(1);
		
		// Update spawn list
		for (int index = 0; index < m_UnitSpawns.length; index++)
			m_UnitSpawns[index].update();
		
		super.onUpdate(tick);
	}

	@Override
	public void onEntityExplode(Entity entity) {
		super.onEntityExplode(entity);
		// Matches by identity. The cleared slot waits 150 updates and spawns again on the 151st,
		// when the pre-decrement takes delay below zero.
		for (int index = 0; index < m_UnitSpawns.length; index++) {
			if (m_UnitSpawns[index].unit == entity) {
				m_UnitSpawns[index].unit = null;
				m_UnitSpawns[index].delay = 150;
			}
		}
	}
	
	/**
	 * Spawner tied to one named flag, and because delay starts at 0 the first update spawns
	 * straight away.
	 */
	class FlagSpawn {
		String 		flagName;
		EntityList 	entityList;
		int 		unitType;
		Entity		unit;
		int			delay;
		
		FlagSpawn(String flagName, EntityList entityList, int unitType) {
			this.flagName = flagName;
			this.entityList = entityList;
			this.unitType = unitType;
		}
		void update() {
			// Short-circuit evaluation means delay is decremented only while no unit is held.
			if (unit == null && --delay < 0) {
				unit = entityList.spawn(unitType);
				placeOnGround(flagName, unit, 0);
			}
		}
	}

}
