/*
 * Runs a defense level in which the player guards a walled depot of fuel tank buildings against
 * enemy tanks. onStart places the player beside the depot and builds it, along with its walls, two
 * refilling SPEED pickup points and scattered rocks. onUpdate then spawns tanks on a randomized
 * timer, each aimed at a random surviving fuel tank, and refills pickups every FUEL_SPAWNER_DELAY
 * ticks. onEntityExplode removes destroyed fuel tanks and retargets their attackers to the player;
 * losing the last one triggers onMissionFailed, which shows fading HUD text and starts a countdown
 * ending in onGameOver. The save hooks persist the spawn counters, the fuel tank IDs and the
 * failure flag in one fixed order.
 */
package com.syvolor.tanks.missions.survival;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;
import java.util.Vector;

public class HoldTheFort extends Level
{
	// Setup mode parameters
	private static final int MAX_TANKS = 8;

	private static final String TYPENAME_WALL1 = "WALL1";
	
	private static final int    FUEL_SPAWNER_DELAY    = TankRecon.Seconds2Ticks(30);
	
	private static final float[] FUEL_DEPOT_ORIGIN   = { 600, 1024 };
	
	private static final int   FAILED_DELAY         = TankRecon.Seconds2Ticks(10);
	private static final int   FAILED_TITLE_DELAY   = TankRecon.Seconds2Ticks(0);
	private static final int   FAILED_MESSAGE_DELAY = TankRecon.Seconds2Ticks(3);
	private static final Color FAILED_TITLE_COLOR   = new Color(255, 16, 16, 255);
	/**
	 * Alpha step per tick that takes text from 0 to 255 over two seconds' worth of ticks.
	 */
	private static final float FADEIN_STEP          = 255.0f/TankRecon.Seconds2Ticks(2);

	private static final String OBSTACLE_SPAWN_LIST[] =
	{
		"ROCK1",
		"ROCK2",
		"ROCK3",
		"ROCK4"			
	};		

	/**
	 * Entries unlock in order as m_Wave rises, and repeated names weight the random pick toward
	 * those types.
	 */
	private static final String TANK_SPAWN_LIST[] =
	{
		"TANK_VIPER",
		"TANK_THUD",
		"TANK_VIPER",
		"TANK_VIPER",
		"TANK_THUD",
		"TANK_TURTLE",
		"TANK_THUD",
		"TANK_TURTLE",
		"TANK_TURTLE"
	};

	private boolean m_bMissionFailed;
	/**
	 * Ticks left before onGameOver once the mission has failed; this value is not saved, so a load
	 * restarts it at FAILED_DELAY.
	 */
	private int     m_MissionFailedDelay;

	/**
	 * Stays null until onMissionFailed builds the HUD text, so onUpdate skips the animations until
	 * then.
	 */
	private AnimFadinText[] m_FadeAnims;
	
	private PickupSpawner[] m_FuelPickups;

	private EntityList m_Tanks;
	/**
	 * Type IDs resolved once from TANK_SPAWN_LIST, in the same order.
	 */
	private int[] m_TankSpawnList;
	private int m_MaxTanks;
	/**
	 * Absolute tick after which the next tank may spawn.
	 */
	private int m_NextTankSpawn;
	private int m_TotalSpawned;
	/**
	 * Derived from m_TotalSpawned, rising by one for every four spawns; it limits how much of
	 * m_TankSpawnList can be drawn.
	 */
	private int m_Wave;
	
	/**
	 * Fuel tank buildings still standing; entries are removed as they explode, and the list is
	 * saved as entity IDs.
	 */
	private Vector m_FuelTanks;

	private int m_TypeFuelTankBuilding;

	public HoldTheFort(TankRecon theGame, int difficulty)
	{
		super(theGame, "hold_fort", difficulty);

		World world = m_Game.getWorld();

		m_MaxPickups = 4;
		m_Tanks = world.getEnemyTanks();
		m_TankSpawnList = new int[TANK_SPAWN_LIST.length];
		for (int index = 0; index < TANK_SPAWN_LIST.length; index++)
		{
			m_TankSpawnList[index] = EnemyTank.typeFromName(TANK_SPAWN_LIST[index]);
		}

		m_FuelTanks = new Vector();
		m_TypeFuelTankBuilding = Building.typeFromName("UTILITY_02");
		
		m_PickupRemap[0][0] = Pickup.typeFromName("MINIGUNNER");
		m_PickupRemap[0][1] = Pickup.typeFromName("QUICKSHOT");
	}
	
	private void spawnWall(String typeName, float fPosX, float fPosY, float fHeading)
	{
		World world = m_Game.getWorld();
		
		EntityList obstacles = world.getObstacles();		
		// A failed spawn leaves no wall and is silently skipped.
		Obstacle wall = (Obstacle)obstacles.spawn(Obstacle.typeFromName(typeName));
		if (wall != null)
		{
			Matrix4f mWall = wall.getLocal();
			mWall.e[12] = fPosX;
			mWall.e[13] = fPosY;
			mWall.e[14] = 0;

			wall.setHeading(fHeading);
			wall.onMoved();
			world.getWorldGrid().insert(wall);			
		}
	}	

	private void createFuelDepot()
	{
		World      world = m_Game.getWorld();
		RandomMT   rand  = world.getRand();

		EntityList buildings = world.getBuildings();
		Building   entity = null;

		// Lays out up to six fuel tanks in two columns at x 592 and 608 and three rows at y about
		// 1037.3, 1024 and 1010.7; failed spawns are skipped and never added to m_FuelTanks.
		for (int y = 0; y < 3; y++ ) 
		{
			for (int x = 0; x < 2; x++) 
			{
				entity = (Building)buildings.spawn(m_TypeFuelTankBuilding);
				if (entity == null)
					continue;

				Matrix4f mFuel = entity.getLocal();
				
				float fSpaceY = 40;

				mFuel.e[12] = FUEL_DEPOT_ORIGIN[0] + x*16 - 8;
				mFuel.e[13] = FUEL_DEPOT_ORIGIN[1] + fSpaceY/3 - fSpaceY/3*y;
				// Lifts each tank so its base sits near the ground, using the vertical extent
				// minus one.
				mFuel.e[14] = entity.getGeom().getExtents()[2] - 1;

				entity.setHeading(rand.nextFloat(0, 359));
				entity.onMoved();
		
				world.getWorldGrid().insert(entity);
				
				m_FuelTanks.addElement(entity);
			}
		}

		// Places eight walls: on the y == 0 pass, four lie along X at offsets of ±30 and ±35 with
		// heading 90; on the other pass, four lie along Y at the same offsets with heading 0.
		for (int y = 0; y < 2; y++)
		{
			for (int x = 0; x < 2; x++)
			{
				if (y == 0)
				{
					spawnWall(TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0] + x*60 - 30, FUEL_DEPOT_ORIGIN[1], 90);
					spawnWall(TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0] + x*70 - 35, FUEL_DEPOT_ORIGIN[1], 90);
				}
				else
				{
					spawnWall(TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[1] + x*60 - 30, 0);
					spawnWall(TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[1] + x*70 - 35, 0);
				}
			}
		}

	}
	
	/**
	 * Two SPEED pickup points sit at (640, 1032) and (640, 1016). Spawner state is not saved, so
	 * onLoadGame calls this again, and updateSpawners re-adopts any existing pickup found near
	 * each point.
	 */
	private void createFuelSpawnPoints()
	{	
		m_FuelPickups = new PickupSpawner[2];

		PickupSpawner spawner = new PickupSpawner();
		spawner.type = Pickup.typeFromName("SPEED");
		spawner.fPosX = FUEL_DEPOT_ORIGIN[0] + 40;
		spawner.fPosY = FUEL_DEPOT_ORIGIN[1] + 8;
		m_FuelPickups[0] = spawner;

		spawner = new PickupSpawner();
		spawner.type  = Pickup.typeFromName("SPEED");
		spawner.fPosX = FUEL_DEPOT_ORIGIN[0] + 40;
		spawner.fPosY = FUEL_DEPOT_ORIGIN[1] - 8;
		m_FuelPickups[1] = spawner;
	}

	private void spawnRocks()
	{
		World      world = m_Game.getWorld();
		RandomMT   rand  = world.getRand();

		EntityList rocks = world.getObstacles();

		int obstacleList[] = new int[OBSTACLE_SPAWN_LIST.length];
		for (int index = 0; index < OBSTACLE_SPAWN_LIST.length; index++) 
		{
			obstacleList[index] = Obstacle.typeFromName(OBSTACLE_SPAWN_LIST[index]);
		}

		int maxRocks = 40;
		// Makes all 40 attempts even when a spawn fails, unlike the early exit used in Ambush.
		for (int index = 0; index < maxRocks; index++)
		{
			Entity rock = rocks.spawn(obstacleList[rand.nextInt(0, obstacleList.length)]);
			if (rock == null)
				continue;	// Keep trying...

			Matrix4f mRock = rock.getLocal();
			Geom     geom  = rock.getGeom();

			// Rocks are scattered over x 600 to 1112 and y 520 to 1528, a field that includes the
			// depot area.
			float fSpawnX = rand.nextFloat(FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[0] + 512);
			float fSpawnY = rand.nextFloat(520, 520 + 1008);
			float fSpawnZ = 0;

			// Upright or lying down?
			if (rand.nextInt(0,100) > 25)
			{
				mRock.loadAxisAngle(0, 0, 1, rand.nextFloat(0, (float)Math.PI*2));
				fSpawnZ = rand.nextFloat(0,geom.getExtents()[2]/2);				
			}
			else
			{
				mRock.loadAxisAngle(1, 0, 0, (float)Math.PI/2*rand.nextSign());
			}
			mRock.e[12] = fSpawnX;
			mRock.e[13] = fSpawnY;
			mRock.e[14] = fSpawnZ;			

			rock.onMoved();
			world.getWorldGrid().insert(rock);
		}

	}

	private void onMissionFailed()
	{
		// Display "Mission Failed" FadeIn Text
		GameMode gameMode = m_Game.getGameMode();
		// The HUD text is built only when a game mode and HUD exist, but the failure flag and
		// countdown below are set either way.
		if (gameMode != null)
		{
			Window wHUD = gameMode.getHUD();
			if (wHUD != null)
			{
				UI ui = m_Game.getUI();

				// Create some font handles
				Font fontTitle  = ui.createFont("ethnocentric24");
				Font fontLabels = ui.createFont("arialbd20");

				// Put the text in a window with spacing between sub-windows
				int topMargin = (int)ui.vDipToPixels(20);
				VerticalManager wContent = new VerticalManager();
				wHUD.addChild(wContent);

				// Mission failed title
				TextWindow wFailed = new TextWindow(null, 1);
				wFailed.setText("Mission Failed");
				wFailed.setFont(fontTitle);
				wFailed.setColor(FAILED_TITLE_COLOR);
				wContent.addChild(wFailed);

				wContent.addChild(new SpacerWindow(0, (int)ui.vDipToPixels(5)));

				// Mission failed sub-title
				TextWindow wMessage = new TextWindow(null, 1);				
				wMessage.setFont(fontLabels);
				wMessage.setText("All fuel tanks destroyed!");
				// The sub-title starts hidden, and its fade animation starts three seconds after
				// the title's, whose delay is zero.
				wMessage.hide();
				wContent.addChild(wMessage);

				// Align text horizontally centered and position near top of screen
				wContent.layout();
				wContent.centerTo(wHUD, topMargin);

				// Setup mission failed animations
				m_FadeAnims = new AnimFadinText[2];
				m_FadeAnims[0] = new AnimFadinText(wFailed, FAILED_TITLE_DELAY, FADEIN_STEP);
				m_FadeAnims[1] = new AnimFadinText(wMessage, FAILED_MESSAGE_DELAY, FADEIN_STEP);				
			}
		}

		m_bMissionFailed = true;
		m_MissionFailedDelay = FAILED_DELAY;
	}	

	private void updateTankSpawning(int tick)
	{
		World world = m_Game.getWorld();

		RandomMT rand = m_Game.getWorld().getRand();
		// When the tank cap is reached or a spawn fails, m_NextTankSpawn is left unchanged, so the
		// attempt repeats on every later tick until it succeeds.
		if (tick > m_NextTankSpawn)
		{		
			// See if at max tanks and time to spawn a new one?
			if (m_Tanks.size() < m_MaxTanks)
			{
				// Spawn tank at a random location
				int listSize = Math.min(m_Wave + 1, m_TankSpawnList.length);
				Entity tank = m_Tanks.spawn(m_TankSpawnList[rand.nextInt(0, listSize)]);
				if (tank != null)
				{
					float fSpawnX = rand.nextFloat(1024, 1280);
					float fSpawnY = rand.nextFloat(544, 544+1024 - 64);
					float fSpawnZ = tank.getGeom().getExtents()[2];

					// Attack fuel tank first, player once fuel tanks are destroyed
					int numFuelTanks = m_FuelTanks.size();
					if (numFuelTanks > 0)
					{
						int indexFuelTank = rand.nextInt(0, numFuelTanks);
						Entity target = (Entity)m_FuelTanks.elementAt(indexFuelTank);

						tank.setTarget(target);
					}
					else
					{
						tank.setTarget(world.getPlayer());					
					}

					// Spawn at random heading
					tank.setHeading(rand.nextFloat(0, 359));
					tank.setPos(fSpawnX, fSpawnY, fSpawnZ);

					tank.setDamageMask(MathUtils.bit(8) | MathUtils.bit(7));
					tank.enableFlags(Entity.FLAG_TARGET_ATTACKED);
					tank.setMaxSpeed(tank.getMaxSpeed());

					// See if time to progress to next wave?
					m_Wave = m_TotalSpawned++ >> 2;

					// Increase the number of maximum tank allowed?
					if ((m_MaxTanks < MAX_TANKS) && (m_TotalSpawned % 16  == 0))
					{
						m_MaxTanks = Math.min(m_MaxTanks + 1, MAX_TANKS);
					}

					// Reset spawn timer with some randomness
					m_NextTankSpawn = m_Game.getWorld().randSecondsInTicks(5, 15) + tick;
				}
			}
		}
	}

	private void updateSpawners()
	{
		for (int index = 0; index < m_FuelPickups.length; index++) 
		{
			PickupSpawner spawner = m_FuelPickups[index];
			// Only empty spawners are touched, and this runs only on ticks that are multiples of
			// FUEL_SPAWNER_DELAY, so a taken pickup is replaced on the next such tick, not at
			// once.
			if (spawner.pickup == null)
			{
				EntityList pickups = m_Game.getWorld().getPickups();
				// A pickup already near the point, such as one that survived a save and load, is
				// adopted instead of spawning a duplicate.
				Entity found = pickups.findClosest2d(spawner.fPosX, spawner.fPosY, 5);
				if (found != null)
				{					
					// Found it...
					spawner.pickup = (Pickup)found;
				}
				else
				{
					// Spawn another one
					Pickup pickup = (Pickup)pickups.spawn(spawner.type);
					if (pickup != null)
					{
						// Gives the pickup the largest possible life tick count, so it stays until
						// it is collected or destroyed.
						pickup.setLifeTicks(Integer.MAX_VALUE);
						pickup.setPos(spawner.fPosX, spawner.fPosY, pickup.getGeom().getExtents()[2]);

						spawner.pickup = pickup;
					}
				}
			}
		}

	}

	@Override
	public String getLevelFileName()
	{
		return "survival";
	}

	@Override
	public void onSaveGame(BinaryWriter memFile) throws IOException
	{
		super.onSaveGame(memFile); 

		// Save any level specific data here...

		memFile.writeInt(m_TotalSpawned);
		memFile.writeInt(m_Wave);
		memFile.writeInt(m_NextTankSpawn);
		memFile.writeInt(m_MaxTanks);
		
		memFile.writeInt(m_FuelTanks.size());		
		for (int index = 0; index < m_FuelTanks.size(); index++)
		{
			Entity entity = (Entity)m_FuelTanks.elementAt(index);
			memFile.writeInt((entity != null) ? entity.getID() : -1);
		}
		
		memFile.writeBoolean(m_bMissionFailed);
	}	

	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException
	{
		super.onLoadGame(theGame, memFile);

		createFuelSpawnPoints();
		
		// Load level specific data

		m_TotalSpawned = memFile.readInt();
		m_Wave = memFile.readInt();
		m_NextTankSpawn = memFile.readInt();
		m_MaxTanks = memFile.readInt();
		int numFuelTanks = memFile.readInt();
		
		// Rebuilds the fuel tank list from saved IDs, each looked up through the world's entity
		// table.
		m_FuelTanks.clear();
		
		for (int index = 0; index < numFuelTanks; index++)
		{
			Entity entity = theGame.getWorld().getEntity(memFile.readInt());
			m_FuelTanks.addElement(entity);
		}
		
		m_bMissionFailed = memFile.readBoolean();
		if (m_bMissionFailed)
		{
			// Rebuilds the failure HUD and restarts the game-over countdown at its full length.
			onMissionFailed();
		}
	}

	@Override
	public boolean isLevelComplete()
	{
		// The inherited m_LevelOverDelay counter advances only while the first two conditions
		// hold, because && short-circuits.
		return (!m_bMissionFailed && m_FuelTanks.isEmpty()) && (m_LevelOverDelay++ > LEVEL_OVER_DELAY);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		World world = m_Game.getWorld();
		Player player = world.getPlayer();	

		// Place player near the fuel depot
		player.onSpawn();
		placePlayer();
		player.setHeading(45);
		// Overrides the placement from placePlayer, putting the player 60 units south of the depot
		// origin while keeping its height.
		player.setPos(FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[1] - 60, player.getLocal().e[14]);

		int tick = m_Game.getTick();
		m_TotalSpawned = 0;
		m_Wave = 0;
		// The first tank may appear two seconds after the level starts.
		m_NextTankSpawn = TankRecon.Seconds2Ticks(2) + tick;
		m_MaxTanks = 2;

		createFuelDepot();
		createFuelSpawnPoints();
		spawnRocks();		
	}

	@Override
	public void onUpdate(int tick)
	{
		super.onUpdate(tick);

		updateTankSpawning(tick);

		if ((tick % FUEL_SPAWNER_DELAY) == 0)
		{
			updateSpawners();			
		}

		if (m_bMissionFailed)
		{
			// The pre-decrement reaches zero once; later ticks push the count below zero, so
			// onGameOver is called only once.
			if (--m_MissionFailedDelay == 0)
			{
				onGameOver();
			}
		}
		
		if (m_FadeAnims != null)
		{
			for (int index = 0; index < m_FadeAnims.length; index++) 
			{
				m_FadeAnims[index].onUpdate();
			}
		}
	}

	@Override
	public void onEntityExplode(Entity entity)
	{
		super.onEntityExplode(entity);

		int entityRTTI = entity.getRTTI();
		// Buildings
		if (entityRTTI == Entity.RTTI_BUILDING)
		{			
			if (entity.getType() == m_TypeFuelTankBuilding)
			{
				// Losing the last fuel tank fails the mission.
				m_FuelTanks.removeElement(entity);
								
				if (m_FuelTanks.isEmpty())
				{
					onMissionFailed();
				}

				// If any tanks are attacking this fuel tank then change their target to player
				Player player = m_Game.getWorld().getPlayer();
				int numTanks = m_Tanks.size();
				for (int index = 0; index < numTanks; index++) 
				{
					Entity tank = m_Tanks.get(index);
					Entity target = tank.getTarget();
					
					// Tanks that were aiming at the destroyed building, or had no target, switch
					// to the player. Other tanks keep their fuel tank targets.
					if ((target == null) || target.equals(entity))
					{
						tank.setTarget(player);
					}
				}
			}
		}	
		// Pickups
		else if (entityRTTI == Entity.RTTI_PICKUP)
		{
			for (int index = 0; index < m_FuelPickups.length; index++) 
			{
				PickupSpawner spawner = m_FuelPickups[index];
				if (spawner.pickup != null)
				{
					if (spawner.pickup.equals(entity))
					{						
						// Clearing the reference lets updateSpawners replace the pickup on its
						// next pass; the return stops the search once the match is found.
						spawner.pickup = null;						
						return;
					}
				}
			}
		}
	}

	/**
	 * One pickup refill point: its fixed position, the pickup type to spawn, and the pickup now in
	 * place, or null when there is none.
	 */
	static class PickupSpawner
	{
		float fPosX;
		float fPosY;
		Pickup pickup;
		int type;
	}	
}
