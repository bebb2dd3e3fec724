/*
 * Mission won by blowing up every airshaft. onStart collects all buildings of the airshaft type;
 * each update finds the nearest remaining shaft within 45 units of the player and fills a progress
 * bar while the player stays by that shaft, exploding it when the bar completes. Destroyed shafts
 * become null entries, and once none are left a countdown runs before isLevelComplete reports
 * success. Shafts are saved by entity id, with -1 for a null entry.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.ui.ProgressBar;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;
import java.util.Vector;

public class ResistanceUndergroundBase extends Level
{
	private static final float	LAYING_CHARGES_RANGE=45;
	private static final float	LAYING_CHARGES_RANGE_SQUARED=LAYING_CHARGES_RANGE*LAYING_CHARGES_RANGE;
	private static final int	LAYING_CHARGES_DURATION_TICKS=TankRecon.Seconds2Ticks(10);
	private static final int	MISSION_COMPLETE_DELAY=TankRecon.Seconds2Ticks(6);

	private int			m_TypeAirshaft=Building.typeFromName("AIRSHAFT_01");

	private Building[]	m_Airshafts;
	private int			m_LayingChargesTicks;
	private int			m_MissionCompleteTicks;
	private Building	m_TargetAirshaft;

	private ProgressBar	m_wProgressBar;

	public ResistanceUndergroundBase(TankRecon game,int difficulty)
	{
		super(game,"resistance_underground_base",difficulty);

		UI	ui=m_Game.getUI();

		// Built once, added to the UI hidden, shown while a shaft is in range, and detached on
		// game over or level completion.
		m_wProgressBar=new ProgressBar(m_Game,"ProgressBar","loading_screen_loading_frame","loading_screen_loading_bar","laying_charges");
		m_wProgressBar.enableFlags(64);
		m_wProgressBar.centerTo(ui,(int)ui.vDipToPixels(33));
		m_wProgressBar.hide();
		ui.addChild(m_wProgressBar);
	}

	public void onSaveGame(BinaryWriter memFile)
		throws IOException
	{
		super.onSaveGame(memFile);

		int	numAirShafts=m_Airshafts.length;

		memFile.writeInt(numAirShafts);

		for(int i=0;i<numAirShafts;++i)
		{
			Building	building=m_Airshafts[i];
			memFile.writeInt(building!=null?building.getID():-1);
		}

		memFile.writeInt((m_TargetAirshaft!=null)?m_TargetAirshaft.getID():-1);

		memFile.writeInt(m_LayingChargesTicks);
		memFile.writeInt(m_MissionCompleteTicks);
	}

	public void onLoadGame(TankRecon theGame,BinaryReader memFile)
		throws IOException
	{
		super.onLoadGame(theGame,memFile);

		World	world=m_Game.getWorld();
		int		numAirShafts=memFile.readInt();

		m_Airshafts=new Building[numAirShafts];

		for(int i=0;i<numAirShafts;++i)
			m_Airshafts[i]=(Building)world.getEntity(memFile.readInt());

		// Fields are read in the order onSaveGame wrote them: count, shaft ids, target id, then
		// the two tick counters.
		m_TargetAirshaft=(Building)world.getEntity(memFile.readInt());

		m_LayingChargesTicks=memFile.readInt();
		m_MissionCompleteTicks=memFile.readInt();
	}

	public boolean isLevelComplete()
	{
		// Becomes true only after the countdown from MISSION_COMPLETE_DELAY drops below zero,
		// which takes that many plus one updates with no shafts left.
		return m_MissionCompleteTicks<0;
	}

	private void findAirshafts()
	{
		EntityList	buildings=m_Game.getWorld().getBuildings();
		Vector		airshafts=new Vector();

		for(int i=0,size=buildings.size();i<size;++i)
		{
			Entity	building=buildings.get(i);
			if(building.getType()==m_TypeAirshaft)
				airshafts.addElement(building);
		}

		int	numAirshafts=airshafts.size();

		m_Airshafts=new Building[numAirshafts];
		for(int i=0;i<numAirshafts;++i)
			m_Airshafts[i]=(Building)airshafts.elementAt(i);
	}

	private void explodeShaft(Building airshaft)
	{
		airshaft.onExplode();
		// FLAG_ALIVE is set again after onExplode; the shaft counts as destroyed only through the
		// null entry written below.
		airshaft.enableFlags(Entity.FLAG_ALIVE);

		for(int i=0;i<m_Airshafts.length;++i)
		{
			if(m_Airshafts[i]==airshaft)
			{
				m_Airshafts[i]=null;
				break;
			}
		}

		m_Game.startVibrate(1000);
		m_Game.getActiveCamera().shake(50,5);
	}

	public void onGameOver()
	{
		super.onGameOver();

		m_wProgressBar.detatch();
	}

	public void onLevelComplete()
	{
		super.onLevelComplete();

		m_wProgressBar.detatch();
	}

	public void onStart()
	{
		super.onStart();

		m_TargetAirshaft=null;
		m_LayingChargesTicks=0;
		m_MissionCompleteTicks=MISSION_COMPLETE_DELAY;

		findAirshafts();

		placePlayer();
	}

	public void onUpdate(int tick)
	{
		super.onUpdate(tick);

		World		world=m_Game.getWorld();
		Player		player=world.getPlayer();
		float[]		mPlayer=player.getLocal().e;

		Building	airshaftInRange=null;
		// 2025 is 45 squared, the same value as LAYING_CHARGES_RANGE_SQUARED, so only shafts
		// strictly closer than 45 units qualify and the closest of them wins.
		float		fSqrClosestDistance=2025;

		for(int i=0;i<m_Airshafts.length;++i)
		{
			Building	airshaft=m_Airshafts[i];
			if(airshaft==null)
				continue;

			float[]	mAirshaft=airshaft.getLocal().e;
			float	fDiffX=mAirshaft[12]-mPlayer[12];
			float	fDiffY=mAirshaft[13]-mPlayer[13];
			float	fSqrDistance=fDiffX*fDiffX+fDiffY*fDiffY;

			if(fSqrDistance<fSqrClosestDistance)
			{
				fSqrClosestDistance=fSqrDistance;
				airshaftInRange=airshaft;
			}
		}

		if(airshaftInRange==null)
		{
			m_LayingChargesTicks=0;
			m_TargetAirshaft=null;
			m_wProgressBar.hide();
		}
		else if(airshaftInRange!=null)
		{
			m_wProgressBar.show();

			// Charges build up only while the same shaft stays nearest; moving to another shaft
			// restarts at zero in the else branch.
			if(m_TargetAirshaft==airshaftInRange)
			{
				// The shaft explodes on the update where the counter first exceeds
				// LAYING_CHARGES_DURATION_TICKS, with the bar shown full at 10; on the next update
				// that shaft is null, so the bar hides and the target clears.
				if(++m_LayingChargesTicks>LAYING_CHARGES_DURATION_TICKS)
				{
					m_wProgressBar.progress(10);
					explodeShaft(airshaftInRange);
				}
				else
				{
					// Integer progress from 0 to 10: with a duration of 600 ticks, 300 ticks gives
					// 3000/600 = 5.
					m_wProgressBar.progress((m_LayingChargesTicks*10)/LAYING_CHARGES_DURATION_TICKS);
				}
			}
			else
			{
				m_LayingChargesTicks=0;
				m_TargetAirshaft=airshaftInRange;
				m_wProgressBar.progress(0);
			}
		}

		int	numAirshaftsLeft=0;
		for(int i=0;i<m_Airshafts.length;++i)
		{
			if(m_Airshafts[i]!=null)
				++numAirshaftsLeft;
		}

		// Decrements every update once all shafts are gone, including right after onStart if the
		// level holds no airshafts.
		if(numAirshaftsLeft==0)
			--m_MissionCompleteTicks;
	}
}
