/*
 * Runs a convoy mission in which twelve supply trucks drive a named path, and the player must
 * destroy them all before any entity reaches the final path flag. onUpdate paces the trucks and
 * the tank and plane reinforcements, and explosions feed the destroyed count. Reaching the flag
 * starts a failure countdown that ends the game. Save and load must keep the same field order.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.SpawnList;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.WorldGrid;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

public class BetaConvoy extends Level {
	private static final String LAST_FLAG_NAME				= "path12";
	
	/**
	 * Both spawning and winning use this count, so the level is won only after all twelve trucks
	 * are destroyed.
	 */
	private static final int NUM_TRUCKS						= 12;
	private static final int TRUCK_SPAWN_DELAY				= TankRecon.Seconds2Ticks(8);
	private static final int TRUCK_CONVOY_DELAY				= TankRecon.Seconds2Ticks(90);
	
	private static final int FAILED_DELAY					= TankRecon.Seconds2Ticks(10);
	private static final int FAILED_TITLE_DELAY				= TankRecon.Seconds2Ticks(0);
	private static final int FAILED_MESSAGE_DELAY			= TankRecon.Seconds2Ticks(3);
	private static final Color FAILED_TITLE_COLOR			= new Color(255,16,16,255);
	private static final float FADEIN_STEP					= 255.0f/TankRecon.Seconds2Ticks(2);
	
	private int m_NumTrucksDestroyed;
	private int m_NumTrucksSpawned;
	private int m_NextSpawnTick;
	private int[] m_TruckTypes;
	private boolean m_bMissionFailed;
	private int m_MissionFailedDelay;
	
	private SpawnList m_TanksSpawnList;
	private SpawnList m_PlanesSpawnList;
	
	/**
	 * Stays null until onMissionFailed runs with a HUD present, and onUpdate skips it while null.
	 */
	private AnimFadinText[] m_FadeAnims;
	
	public BetaConvoy(TankRecon game, int difficulty) {
		super(game,"beta_convoy",difficulty);
		World world=m_Game.getWorld();
		m_TruckTypes=new int[]{
				EnemyTank.typeFromName("TRUCK_SUPPLY1"),
				EnemyTank.typeFromName("TRUCK_SUPPLY2"),
		};
		
		m_TanksSpawnList=new SpawnList(world.getEnemyTanks());
		m_TanksSpawnList.addType(EnemyTank.typeFromName("TANK_VIPER"),40);
		m_TanksSpawnList.addType(EnemyTank.typeFromName("TANK_THUD"),40);
		m_TanksSpawnList.setMaxSpawned(4);
		
		m_PlanesSpawnList=new SpawnList(world.getEnemyPlanes());
		m_PlanesSpawnList.addType(EnemyPlane.typeFromName("GUNSHIP"),40);
		m_PlanesSpawnList.setMaxSpawned(2);
	}
	
	/**
	 * For each world flag of type nav_tunnel, paints grid cells at its position, taken from
	 * elements 12 and 13 of its transform array, with arguments 4 and -1.
	 */
	private void toggleTunnels() {
		World world=m_Game.getWorld();
		WorldGrid grid=world.getWorldGrid();
		Level level=world.getLevel();
		int numWorldFlags=level.getNumWorldFlags();
		for (int i=0; i<numWorldFlags; i++) {
			WorldFlag flag=level.getWorldFlag(i);
			String type=flag.getType();
			if (type!=null && type.equals("nav_tunnel")) {
				float[] mTrans=flag.getTransform().e;
				grid.paintCells(mTrans[12],mTrans[13],mTrans[12],mTrans[13],4,-1);
			}
		}
	}
	
	/**
	 * Reached from onArrivedWorldFlag, and from onLoadGame when the saved state says failed. The
	 * HUD text is built only when a game mode and HUD exist, but the flag and countdown are set
	 * either way.
	 */
	private void onMissionFailed() {
		GameMode gameMode=m_Game.getGameMode();
		if (gameMode!=null) {
			Window wHUD=gameMode.getHUD();
			if (wHUD!=null) {
				UI ui=m_Game.getUI();
				Font fontTitle=ui.createFont("ethnocentric24");
				Font fontLabels=ui.createFont("arialbd20");
				int topMargin=(int)ui.vDipToPixels(20);

				VerticalManager wContent=new VerticalManager();
				wHUD.addChild(wContent);

				TextWindow wFailed=new TextWindow(null,1);
				wFailed.setText("Mission Failed");
				wFailed.setFont(fontTitle);
				wFailed.setColor(FAILED_TITLE_COLOR);
				wContent.addChild(wFailed);
				wContent.addChild(new SpacerWindow(0,(int)ui.vDipToPixels(5)));

				TextWindow wMessage=new TextWindow(null,1);
				wMessage.setFont(fontLabels);
				wMessage.setText("A supply truck got away!");
				// The second line starts hidden and has its own fade animation with a three second
				// delay.
				wMessage.hide();
				wContent.addChild(wMessage);

				wContent.layout();
				wContent.centerTo(wHUD,topMargin);
				
				m_FadeAnims=new AnimFadinText[2];
				m_FadeAnims[0]=new AnimFadinText(wFailed,FAILED_TITLE_DELAY,FADEIN_STEP);
				m_FadeAnims[1]=new AnimFadinText(wMessage,FAILED_MESSAGE_DELAY,FADEIN_STEP);
			}
		}
		m_bMissionFailed=true;
		// Restarted in full after a load, since the remaining delay is not saved.
		m_MissionFailedDelay=FAILED_DELAY;
	}
	
	public void onSaveGame(BinaryWriter memFile) throws java.io.IOException {
		super.onSaveGame(memFile);
		memFile.writeInt(m_NumTrucksDestroyed);
		memFile.writeInt(m_NumTrucksSpawned);
		memFile.writeInt(m_NextSpawnTick);
		m_TanksSpawnList.onSaveGame(memFile);
		m_PlanesSpawnList.onSaveGame(memFile);
		memFile.writeBoolean(m_bMissionFailed);
	}
	
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws java.io.IOException {
		super.onLoadGame(theGame,memFile);
		m_NumTrucksDestroyed=memFile.readInt();
		m_NumTrucksSpawned=memFile.readInt();
		m_NextSpawnTick=memFile.readInt();
		m_TanksSpawnList.onLoadGame(theGame,memFile);
		m_PlanesSpawnList.onLoadGame(theGame,memFile);
		m_bMissionFailed=memFile.readBoolean();
		if (m_bMissionFailed)
			onMissionFailed();
		// Run on load as well as on start, so the tunnel cells are painted whichever way the level
		// begins.
		toggleTunnels();
	}
	
	public boolean isLevelComplete() {
		return (m_bMissionFailed==false && m_NumTrucksDestroyed>=NUM_TRUCKS && (m_LevelOverDelay++)>LEVEL_OVER_DELAY);
	}
	
	public void onStart() {
		super.onStart();
		m_NumTrucksDestroyed=0;
		m_NumTrucksSpawned=0;
		m_NextSpawnTick=0;
		m_TanksSpawnList.reset();
		m_PlanesSpawnList.reset();
		placePlayer();
		toggleTunnels();
	}
	
	public void onUpdate(int tick) {
		super.onUpdate(tick);
		World world=m_Game.getWorld();
		
		Player player=world.getPlayer();
		float[] mPlayer=player.LocalArray;
		
		// Tries a tank every 300 ticks, including tick 0. If it cannot be placed on ground within
		// 150 of the player, it is cleared of FLAG_ALIVE instead of being left in place.
		if (tick%300==0) {
			Entity tank=m_TanksSpawnList.spawn();
			if (tank!=null) {
				tank.setTarget(player);
				tank.enableFlags(Entity.FLAG_CAN_DESPAWN);
				if (world.placeOnGroundNear(tank,mPlayer[12],mPlayer[13],150,0)==false) {
					tank.clearFlags(Entity.FLAG_ALIVE);
				}
			}
		}
		
		// The offset of 150 puts planes at ticks 450, 1050, 1650 and so on, every 600 ticks and
		// never on the same tick as a tank.
		if ((tick+150)%600==0) {
			Entity plane=m_PlanesSpawnList.spawn();
			if (plane!=null) {
				plane.setTarget(player);
				if (world.placeOnGroundNear(plane,mPlayer[12],mPlayer[13],150,20)==false) {
					plane.clearFlags(Entity.FLAG_ALIVE);
				}
			}
		}
		
		// m_NextSpawnTick starts at 0, so the first truck comes on the first tick above 0. A null
		// spawn changes nothing and is retried on the next tick.
		if (tick>m_NextSpawnTick && m_NumTrucksSpawned<NUM_TRUCKS) {
			// Get random truck type
			int unitType=m_TruckTypes[world.getRand().nextInt(0,m_TruckTypes.length)];
			
			EnemyTank truck=(EnemyTank)world.getEnemyTanks().spawn(unitType);
			if (truck!=null) {
				placeOnGround("path",truck,0);
				truck.followPathAlways("path");
				// After trucks 1 and 2 the next truck comes 8 seconds later, and after truck 3
				// there is a 90 second gap, giving four groups of three.
				if ((++m_NumTrucksSpawned)%3==0)
					m_NextSpawnTick=TRUCK_CONVOY_DELAY+tick;
				else
					m_NextSpawnTick=TRUCK_SPAWN_DELAY+tick;
			}
		}
		
		if (m_bMissionFailed) {
			// Counts down to exactly 0 once, so onGameOver fires a single time.
			if ((--m_MissionFailedDelay)==0)
				onGameOver();
		}
		
		if (m_FadeAnims!=null) {
			for (int i=0; i<m_FadeAnims.length; i++)
				m_FadeAnims[i].onUpdate();
		}
	}
	
	public void onArrivedWorldFlag(Entity entity, WorldFlag flag) {
		// Any entity reaching the last flag triggers failure. The flag check stops a second
		// arrival from rebuilding the HUD.
		if (m_bMissionFailed==false && flag.getName().equals(LAST_FLAG_NAME)) {
			onMissionFailed();
		}
	}
	
	public void onEntityExplode(Entity entity) {
		super.onEntityExplode(entity);
		
		// RTTI 3: enemy tank
		if (entity.getRTTI()==Entity.RTTI_ENEMY_TANK) {
			int type=entity.getType();
			for (int i=0; i<m_TruckTypes.length; i++) {
				if (m_TruckTypes[i]==type) {
					m_NumTrucksDestroyed++;
					break;
				}
			}
		}
		
		m_TanksSpawnList.onEntityExplode(entity);
		m_PlanesSpawnList.onEntityExplode(entity);
	}
}
