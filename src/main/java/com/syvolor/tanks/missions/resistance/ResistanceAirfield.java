/*
 * Airfield mission won by destroying buildings: onEntityExplode counts each exploding building
 * whose type is the oil tank or utility type. isLevelComplete reports success once seven have been
 * counted and the level-over delay has run out. The count is reset in onStart and carried through
 * saves.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class ResistanceAirfield extends Level
{
	private static final int	NUM_BUILDINGS_TO_DESTROY=7;

	private int	m_TypeOilBuilding=Building.typeFromName("OIL_TANK");
	private int	m_TypeUtilityBuilding=Building.typeFromName("UTILITY_02");
		
	private int	m_BuildingsDestoryed;

	public ResistanceAirfield(TankRecon game,int difficulty)
	{
		super(game,"resistance_airfield",difficulty);
	}

	public void onSaveGame(BinaryWriter memFile)
		throws IOException
	{
		super.onSaveGame(memFile);
		memFile.writeInt(m_BuildingsDestoryed);
	}

	public void onLoadGame(TankRecon theGame,BinaryReader memFile)
		throws IOException
	{
		super.onLoadGame(theGame,memFile);
		m_BuildingsDestoryed=memFile.readInt();
		// Type ids are not part of the save; they are resolved again from their names after the
		// counter is read.
		m_TypeOilBuilding=Building.typeFromName("OIL_TANK");
		m_TypeUtilityBuilding=Building.typeFromName("UTILITY_02");
	}

	public boolean isLevelComplete()
	{
		// Because && short-circuits, m_LevelOverDelay only advances once seven or more buildings
		// are down, so completion waits out the delay after the goal is met.
		return m_BuildingsDestoryed>=NUM_BUILDINGS_TO_DESTROY && m_LevelOverDelay++>LEVEL_OVER_DELAY;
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

	public void onRender(TanksSceneJob rJob)
	{
		super.onRender(rJob);
	}

	public void onEntityExplode(Entity entity)
	{
		super.onEntityExplode(entity);

		// RTTI 7 identifies buildings
		if(entity.getRTTI()==Entity.RTTI_BUILDING)
		{
			if(entity.getType()==m_TypeOilBuilding || entity.getType()==m_TypeUtilityBuilding)
				++m_BuildingsDestoryed;
		}
	}
}
