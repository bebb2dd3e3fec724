/*
 * Mission won by destroying the command building while enemy vehicles are sent after the player.
 * The constructor fills a spawn list that allows one live spawn, drawn from two vehicle types.
 * onUpdate asks the list for a vehicle every 600th tick and places it near the player, and every
 * explosion is forwarded to the list. Save and load handle the destroyed flag first and then the
 * list's own state.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.SpawnList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class ResistanceCompound extends Level
{
	private int		m_TypeCommandBuilding=Building.typeFromName("COMMAND_01");

	private SpawnList	m_TanksSpawnList;

	private boolean		m_bCommandDestroyed;

	public ResistanceCompound(TankRecon game,int difficulty)
	{
		super(game,"resistance_compound",difficulty);

		World	world=m_Game.getWorld();

		m_TanksSpawnList=new SpawnList(world.getEnemyTanks());
		m_TanksSpawnList.setMaxSpawned(1);
		m_TanksSpawnList.addType(EnemyTank.typeFromName("JEEP_BUG"),40);
		m_TanksSpawnList.addType(EnemyTank.typeFromName("TANK_VIPER"),20);
	}

	public void onSaveGame(BinaryWriter memFile)
		throws IOException
	{
		super.onSaveGame(memFile);

		memFile.writeBoolean(m_bCommandDestroyed);
		m_TanksSpawnList.onSaveGame(memFile);
	}

	public void onLoadGame(TankRecon theGame,BinaryReader memFile)
		throws IOException
	{
		super.onLoadGame(theGame,memFile);

		m_TypeCommandBuilding=Building.typeFromName("COMMAND_01");

		m_bCommandDestroyed=memFile.readBoolean();
		m_TanksSpawnList.onLoadGame(theGame,memFile);
	}

	public boolean isLevelComplete()
	{
		return m_bCommandDestroyed && m_LevelOverDelay++>LEVEL_OVER_DELAY;
	}

	public void onStart()
	{
		super.onStart();

		m_TanksSpawnList.reset();

		Player		player=m_Game.getWorld().getPlayer();

		player.onSpawn();

		placePlayer();

		m_bCommandDestroyed=false;
	}

	public void onUpdate(int tick)
	{
		super.onUpdate(tick);

		World			world=m_Game.getWorld();
		Player			player=world.getPlayer();
		float[]			mPlayer=player.LocalArray;

		// True on ticks 0, 600, 1200 and so on; spawn may return null, in which case this tick
		// adds nothing.
		if(tick%(10*60)==0)
		{
			Entity	tank=m_TanksSpawnList.spawn();
			if(tank!=null)
			{
				tank.setTarget(player);
				tank.enableFlags(Entity.FLAG_CAN_DESPAWN);

				// Placement looks for ground between 75 and 150 units from the player's position
				// entries 12 and 13; if none is found, the vehicle's alive flag is cleared instead
				// of leaving it unplaced.
				if(!world.placeOnGroundRanged(tank,mPlayer[12],mPlayer[13],75,150,0))
					tank.clearFlags(Entity.FLAG_ALIVE);
			}
		}
	}

	public void onEntityExplode(Entity entity)
	{
		super.onEntityExplode(entity);

		// RTTI 7 identifies buildings
		if(entity.getRTTI()==Entity.RTTI_BUILDING)
		{
			if(entity.getType()==m_TypeCommandBuilding)
				m_bCommandDestroyed=true;
		}

		// Every exploding entity is passed on here, not only buildings.
		m_TanksSpawnList.onEntityExplode(entity);
	}
}
