/*
 * Mission won by destroying both Big Ben buildings: each exploding building of that type adds one
 * to a counter that is reset on start, saved and restored. isLevelComplete turns true once the
 * counter reaches two and the level-over delay has elapsed.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class ResistanceBigBen extends Level
{
	private static final int	NUM_BIGBEN_BUILDINGS=2;

	private int	m_TypeBigBenBuilding=Building.typeFromName("BIGBEN_01");

	private int	m_BuildingsDestoryed;

	public ResistanceBigBen(TankRecon game,int difficulty)
	{
		super(game,"resistance_big_ben",difficulty);
	}

	public void onSaveGame(BinaryWriter memFile)
		throws IOException
	{
		super.onSaveGame(memFile);
		// Written after the base level state, so onLoadGame must read it back at the same point.
		memFile.writeInt(m_BuildingsDestoryed);
	}

	public void onLoadGame(TankRecon theGame,BinaryReader memFile)
		throws IOException
	{
		super.onLoadGame(theGame,memFile);
		m_BuildingsDestoryed=memFile.readInt();
		m_TypeBigBenBuilding=Building.typeFromName("BIGBEN_01");
	}

	public boolean isLevelComplete()
	{
		// m_LevelOverDelay is only incremented while the goal holds, since && skips it otherwise.
		return m_BuildingsDestoryed>=NUM_BIGBEN_BUILDINGS && m_LevelOverDelay++>LEVEL_OVER_DELAY;
	}

	public void onStart()
	{
		super.onStart();

		m_BuildingsDestoryed=0;

		placePlayer();
	}

	public void onUpdate(int tick)
	{
		super.onUpdate(tick);
	}

	public void onEntityExplode(Entity entity)
	{
		super.onEntityExplode(entity);

		// RTTI 7 identifies buildings
		if(entity.getRTTI()==Entity.RTTI_BUILDING)
		{
			if(entity.getType()==m_TypeBigBenBuilding)
				++m_BuildingsDestoryed;
		}
	}
}
