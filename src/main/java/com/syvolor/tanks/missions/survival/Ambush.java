/*
 * Runs an endless survival level in which enemy tanks arrive in waves around the player. onStart
 * resets the wave state, spawns the player and scatters up to twenty rocks. onUpdate counts ticks
 * only while no enemy tanks are alive, and once that count passes WAVE_DELAY it calls
 * spawnNextWave. Each wave spawns m_Wave tanks aimed at the player, and after MAX_WAVE waves the
 * stage rises, which shifts the range of tank types that can be drawn. The save hooks write and
 * read wave, stage and delay in one matching order.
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
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class Ambush extends Level
{
	final static int   MAX_WAVE      = 8;
	final static int   WAVE_DELAY    = TankRecon.Seconds2Ticks(5);
	final static String OBSTACLE_SPAWN_LIST[] =
	{
		"ROCK1",
		"ROCK2",
		"ROCK3",
		"ROCK4"			
	};
	/**
	 * Tank types ordered so that higher indices become reachable only at higher stages;
	 * spawnNextWave clamps every draw into this array's bounds.
	 */
	final static int[] SPAWN_LIST = 
	{
		EnemyTank.typeFromName("TANK_VIPER"),
		EnemyTank.typeFromName("TANK_THUD"),
		EnemyTank.typeFromName("TANK_TURTLE"),
		EnemyTank.typeFromName("JEEP_BUG"),
		EnemyTank.typeFromName("TANK_BETA")
	};

	private int m_Stage;
	private int m_Wave;
	private int m_WaveDelay;

	public Ambush(TankRecon theGame, int difficulty)
	{
		super(theGame, "ambush", difficulty);

		m_PickupRemap[0][0] = Pickup.typeFromName("MINIGUNNER");
		m_PickupRemap[0][1] = Pickup.typeFromName("SHIELDS");
	}

	@Override
	public String getLevelFileName()
	{
		return "survival";
	}

	private void spawnNextWave()
	{
		World world = m_Game.getWorld();

		Player player = world.getPlayer();
		float [] mPlayer = player.getLocal().e;

		EntityList tanks = world.getEnemyTanks();

		// The loop runs m_Wave times, so the first call after onStart (m_Wave 0) spawns nothing
		// and only advances m_Wave to 1.
		for (int index = 0; index < m_Wave; index++)
		{
			int minIndex;
			// Above stage 5 the lower bound climbs, dropping early types: stage 7 gives minIndex
			// min(2, 4) = 2 and maxIndex 8, and the clamp below keeps the result at most 4.
			if (m_Stage > SPAWN_LIST.length)
			{
				minIndex = Math.min(m_Stage - SPAWN_LIST.length, SPAWN_LIST.length - 1);
			}
			else
			{
				minIndex = 0;
			}
			int maxIndex = m_Stage + 1;

			int typeIndex = world.getRand().nextInt(minIndex, maxIndex);
			// maxIndex runs past the array end from stage 4 on, so the draw is clamped into
			// 0..SPAWN_LIST.length-1 before indexing.
			typeIndex = Math.min(Math.max(0, typeIndex), SPAWN_LIST.length - 1);				

			Entity tank = tanks.spawn(SPAWN_LIST[typeIndex]);
			if (tank != null)
			{
				tank.setTarget(player);
				world.placeOnGroundNear(tank, mPlayer[12], mPlayer[13], 0, 30, 80);
			}
		}

		// Stage 0 waves award no score.
		player.addScore(m_Stage*1000);

		// With MAX_WAVE 8, each stage runs waves of 1 through 8 tanks; the increment past 8 moves
		// to the next stage and restarts at one tank.
		if (++m_Wave > MAX_WAVE)
		{
			m_Stage++;
			m_Wave = 1;
		}

		// Restarts the empty-field counter that onUpdate compares against WAVE_DELAY.
		m_WaveDelay = 0;
	}		

	@Override
	public void onSaveGame(BinaryWriter memFile) throws IOException
	{
		super.onSaveGame(memFile);

		// The write order here must match the read order in onLoadGame.
		memFile.writeInt(m_Wave);
		memFile.writeInt(m_Stage);
		memFile.writeInt(m_WaveDelay);
	}

	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException
	{
		super.onLoadGame(theGame, memFile);

		m_Wave = memFile.readInt();
		m_Stage = memFile.readInt();
		m_WaveDelay = memFile.readInt();
	}

	@Override
	public boolean isLevelComplete()
	{
		// Never reports completion, so waves continue without end.
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		World world = m_Game.getWorld();
		Player player = world.getPlayer();
		RandomMT rand = world.getRand();

		player.onSpawn();
		placePlayer();

		m_Wave = 0;
		m_Stage = 0;
		m_WaveDelay = 0;

		// Spawn some obstacles
		EntityList rocks = world.getObstacles();
		float [] vPos = new float[3];

		int obstacleList[] = new int[OBSTACLE_SPAWN_LIST.length];
		for (int index = 0; index < OBSTACLE_SPAWN_LIST.length; index++) 
		{
			obstacleList[index] = Obstacle.typeFromName(OBSTACLE_SPAWN_LIST[index]);
		}

		int maxRocks = 20;
		// Stops at the first failed spawn rather than retrying, so fewer than twenty rocks may
		// appear.
		for (int index = 0; index < maxRocks; index++)
		{
			Entity rock = rocks.spawn(obstacleList[rand.nextInt(0, obstacleList.length)]);
			if (rock == null)
				break;

			// Spawn rock randomly around world
			int xCell = rand.nextInt(10,  22);
			int yCell = rand.nextInt(10, 22);

			Matrix4f mRock = rock.getLocal();
			Geom geom = rock.getGeom();

			WorldGrid.RandomPointInCell(rand, xCell, yCell, vPos, 0, geom.m_fRadius);

			// Upright or lying down?
			if (rand.nextInt(0,100) > 25)
			{
				mRock.loadAxisAngle(0,0,1, rand.nextFloat(0, (float)Math.PI*2));
				vPos[2] = rand.nextFloat(0,geom.getExtents()[2]/2);				
			}
			else
			{
				mRock.loadAxisAngle(1,0,0, (float)Math.PI/2*rand.nextSign());
				vPos[2] = 0;				
			}
			// Elements 12 to 14 hold the translation, the same elements spawnNextWave reads as the
			// player's position.
			mRock.e[12] = vPos[0];
			mRock.e[13] = vPos[1];
			mRock.e[14] = vPos[2];
			rock.onMoved();

			world.getWorldGrid().insert(rock);
		}
	}

	@Override
	public void onUpdate(int tick)
	{
		super.onUpdate(tick);

		EntityList tanks = m_Game.getWorld().getEnemyTanks();
		// The && short-circuits, so m_WaveDelay only counts while no enemy tanks exist; because
		// the pre-increment value is compared, starting from 0 the wave fires on the WAVE_DELAY +
		// 2nd such tick.
		if ((tanks.size() == 0) && (m_WaveDelay++ > WAVE_DELAY))
		{
			spawnNextWave();
		}
	}
}
