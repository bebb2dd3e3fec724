/*
 * Runs an endless survival level in which enemy tanks, planes and helicopters keep spawning around
 * the player. Each kind is capped by a limit that grows with the running spawn count. onStart
 * resets the counters and timers, places the player and scatters rocks. onUpdate spawns a unit
 * whenever its deadline has passed and its list is under its cap. placeSpawn then positions that
 * unit and advances the wave and the caps, and the save and load overrides keep the counters in a
 * fixed order.
 */
package com.syvolor.tanks.missions.survival;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldGrid;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class Survival extends Level {


	/**
	 * Rock types picked at random for the obstacles scattered in onStart.
	 */
	private static final String[] OBSTACLE_SPAWN_LIST = { "ROCK1", "ROCK2", "ROCK3", "ROCK4" };
	/**
	 * Repeats weight the draw toward the earlier types, and onUpdate only draws from a front part
	 * of this list that grows with m_Wave.
	 */
	private static final String[] TANK_SPAWN_LIST = { "TANK_VIPER", "TANK_VIPER", "TANK_VIPER",
														"TANK_THUD", "TANK_THUD", "TANK_THUD",
														"TANK_TURTLE", "TANK_TURTLE",
														"JEEP_BUG", "JEEP_BUG",
														"TANK_BETA"};
	
	/**
	 * Hard ceilings for the per-type caps that placeSpawn raises over time.
	 */
	private static final int MAX_TANKS = 4;
	private static final int	MAX_PLANES = 2;
	private static final int	MAX_HELICOPTERS = 2;

	private EntityList 		m_Tanks;
	private EntityList		m_Planes;
	private EntityList		m_Helicopters;

	/**
	 * Counts every successful spawn of any type, and drives both m_Wave and the cap increases.
	 */
	private int 			m_TotalSpawned;
	private int				m_Wave;

	/**
	 * Next*Spawn fields are tick deadlines, and Max* fields are the current caps on live units of
	 * each type.
	 */
	private int				m_NextTankSpawn;
	private int 			m_MaxTanks;
	private int				m_NextPlaneSpawn;
	private int				m_MaxPlanes;
	private int				m_NextHelicopterSpawn;
	private int				m_MaxHelicopter;

	private int[]			m_TankSpawnList;



	public Survival(TankRecon game, int difficulty) {
		super(game, "survival", difficulty);

		World world = m_Game.getWorld();
		m_Tanks = world.getEnemyTanks();
		m_Planes = world.getEnemyPlanes();
		m_Helicopters = world.getEnemyHelicopters();

		// Names are resolved to type ids once, so onUpdate can spawn by index.
		m_TankSpawnList = new int[TANK_SPAWN_LIST.length];
		for (int index = 0; index < TANK_SPAWN_LIST.length; index++)
			m_TankSpawnList[index] = EnemyTank.typeFromName(TANK_SPAWN_LIST[index]);

	}

	private void placeSpawn(Entity e, float fOffsetZ, float fMinRange, float fMaxRange) {
		World world = m_Game.getWorld();
		Player player = world.getPlayer();

	    // Get player grid position
	    float fSpawnX = Math.min(Math.max(640, player.getLocal().e[12]), 1408);  // centre on player
	    // Both axes are clamped to 640..1408, so a player at x=100 has enemies placed around x=640
	    // instead, within the given range band.
	    float fSpawnY = Math.min(Math.max(640, player.getLocal().e[13]), 1408);	 // centre on player

	    e.setTarget(player);
	    world.placeOnGroundNear(e, fSpawnX, fSpawnY, fOffsetZ, fMinRange, fMaxRange);

		// m_Wave rises by one every four spawns, so the 9th spawn gives 9>>2 = 2.
		m_TotalSpawned++;
		m_Wave = m_TotalSpawned >> 2;

		// Caps grow one type at a time. Tanks rise on spawns 8, 16 and 24 to reach 4, then planes
		// rise on spawns 32 and 48, then helicopters on 64 and 96, and spawns of any type count.
		if (m_MaxTanks < MAX_TANKS) {
		    if ((m_TotalSpawned % 8) == 0)
		    	m_MaxTanks = Math.min(m_MaxTanks+1, MAX_TANKS);
		}
		else if (m_MaxPlanes < MAX_PLANES) {
		    if ((m_TotalSpawned % 16) == 0)
	    		m_MaxPlanes = Math.min(m_MaxPlanes+1, MAX_PLANES);
		}
		else if (m_MaxHelicopter < MAX_HELICOPTERS) {
		    if ((m_TotalSpawned % 32) == 0)
	    		m_MaxHelicopter = Math.min(m_MaxHelicopter+1, MAX_HELICOPTERS);
		}
	}

	@Override
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		super.onSaveGame(memFile);

		// Written after the base Level data, in the same order onLoadGame reads them back.
		memFile.writeInt(m_TotalSpawned);
		memFile.writeInt(m_Wave);
		memFile.writeInt(m_NextTankSpawn);
		memFile.writeInt(m_MaxTanks);
		memFile.writeInt(m_NextPlaneSpawn);
		memFile.writeInt(m_MaxPlanes);
		memFile.writeInt(m_NextHelicopterSpawn);
		memFile.writeInt(m_MaxHelicopter);
	}

	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		super.onLoadGame(theGame, memFile);

		// Must mirror the write order in onSaveGame field for field.
		m_TotalSpawned = memFile.readInt();
		m_Wave = memFile.readInt();
		m_NextTankSpawn = memFile.readInt();
		m_MaxTanks = memFile.readInt();
		m_NextPlaneSpawn = memFile.readInt();
		m_MaxPlanes = memFile.readInt();
		m_NextHelicopterSpawn = memFile.readInt();
		m_MaxHelicopter = memFile.readInt();
	}
	
	@Override
	public boolean isLevelComplete() {
		// Survival has no win condition, so the level never reports completion.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		World world = m_Game.getWorld();
		Player player = world.getPlayer();
		RandomMT rand = world.getRand();

		player.onSpawn();
		placePlayer();

		// Reset spawn state
		int tick = m_Game.getTick();
		m_TotalSpawned = 0;
		m_Wave = 0;
		// The first tank comes two seconds after start, and plane and helicopter deadlines of 0
		// let them spawn as soon as their caps rise above zero.
		m_NextTankSpawn = TankRecon.Seconds2Ticks(2.0f) + tick;
		m_MaxTanks = 1;
		m_NextPlaneSpawn = 0;
		m_MaxPlanes = 0;
		m_NextHelicopterSpawn = 0;
		m_MaxHelicopter = 0;
		
		// Spawn a few random obstacles
		EntityList rocks = world.getObstacles();
		float[] vPos = new float[3];
		int[] obstacleList = new int[OBSTACLE_SPAWN_LIST.length];
		int index;
		for (index = 0; index < OBSTACLE_SPAWN_LIST.length; index++)
			obstacleList[index] = Obstacle.typeFromName(OBSTACLE_SPAWN_LIST[index]);
		int maxRocks = 20;
		// Places up to 20 rocks, stopping early once the obstacle list refuses a spawn.
		for (index = 0; index < maxRocks; index++) {
			Entity rock = rocks.spawn(obstacleList[rand.nextInt(0, obstacleList.length)]);
			if (rock == null)
				break;
			// Each rock gets a random point in a random cell numbered from 10 upward on both axes,
			// with its radius passed along.
			int xCell = rand.nextInt(10, 22);
			int yCell = rand.nextInt(10, 22);
			Matrix4f mRock = rock.getLocal();
			Geom geom = rock.getGeom();
			WorldGrid.RandomPointInCell(rand, xCell, yCell, vPos, 0, geom.m_fRadius);
			// Most rocks stand upright with a random yaw and are lifted by up to half their Z
			// extent. The rest are tipped a quarter turn about X either way and sit at zero
			// height.
			if (rand.nextInt(0, 100) > 25) {
				mRock.loadAxisAngle(0, 0, 1, rand.nextFloat(0, 6.2831855f));
				vPos[2] = rand.nextFloat(0, geom.getExtents()[2]/2.0f);
			}
			else {
				mRock.loadAxisAngle(1, 0, 0, 1.5707964f * rand.nextSign());
				vPos[2] = 0.0f;
			}
			// The transform is set before onMoved and the grid insert, so both see the rock's
			// final position.
			mRock.e[12] = vPos[0];
			mRock.e[13] = vPos[1];
			mRock.e[14] = vPos[2];
			rock.onMoved();
			world.getWorldGrid().insert(rock);
		}
		
	}


	@Override
	public void onUpdate(int tick) {
		super.onUpdate(tick);

		RandomMT rand = m_Game.getWorld().getRand();

		// Spawn some tanks
		if (tick > m_NextTankSpawn && m_Tanks.size() < m_MaxTanks) {
			// listSize grows with the wave, so wave 0 limits the draw to the first entry, and
			// TANK_BETA, the last entry, needs wave 10 or more.
			int listSize = Math.min(m_Wave + 1, m_TankSpawnList.length);
			Entity e = m_Tanks.spawn(m_TankSpawnList[rand.nextInt(0, listSize)]);
			// The deadline moves only when a spawn succeeds, so a refused spawn is retried on the
			// next tick.
			if (e != null) {
				placeSpawn(e, 0, 25, 100);
			    m_NextTankSpawn = m_Game.getWorld().randSecondsInTicks(5.0f, 15.0f) + tick;
			}
		}

		// Plane type is drawn from all defined plane types.
		if (tick > m_NextPlaneSpawn && m_Planes.size() < m_MaxPlanes) {
			Entity e = m_Planes.spawn(rand.nextInt(0, EnemyPlane.getNumDefines()));
			if (e != null) {
				placeSpawn(e, 30, 50, 150);
			    m_NextPlaneSpawn = m_Game.getWorld().randSecondsInTicks(5.0f, 15.0f) + tick;
			}
		}
		
		// Helicopters always use type 0 and wait 30 to 60 seconds between spawns, longer than
		// tanks and planes.
		if (tick > m_NextHelicopterSpawn && m_Helicopters.size() < m_MaxHelicopter) {
			Entity e = m_Helicopters.spawn(0);
			if (e != null) {
				placeSpawn(e, 30, 50, 150);
			    m_NextHelicopterSpawn = m_Game.getWorld().randSecondsInTicks(30.0f, 60.0f) + tick;
			}
		}
		
		// Level never ends, its survival!
		
	}


}
