/*
 * Builds a fixed catalogue of five missions at construction and serves them by index or by name;
 * unloadSprites releases each mission's preview texture from the graphics device.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.tanks.TankRecon;

import java.util.Vector;

public class MissionManager {
	private Mission[] m_Missions;
	
	public MissionManager(TankRecon game) { 
		// The missions are gathered in a Vector and then copied into the array in insertion order,
		// so index 0 is survival and index 4 is resistance.
		Vector unorganisedMissions = new Vector();

		Mission survivalMode = new Mission("survival", "Survival", "survival_preview", "survival", 0);
		Mission ambushMode = new Mission("ambush", "Ambush", "ambush_preview", "ambush", 0);
		Mission holdTheFortMode = new Mission("hold_fort", "Hold The Fort", "hold_fort_preview", "hold_fort", Mission.FLAG_FULL_VERSION_ONLY);
		Mission opBeta = new Mission("beta", "BETA", "operation_beta_preview", "beta_recon", Mission.FLAG_FULL_VERSION_ONLY | Mission.FLAG_USES_DIFFICULTIES | Mission.FLAG_HAS_LEVELS);
		Mission resistance = new Mission("resistance", "Resistance", "resistance_preview", "resistance_compound", Mission.FLAG_FULL_VERSION_ONLY | Mission.FLAG_USES_DIFFICULTIES | Mission.FLAG_HAS_LEVELS);
		
		unorganisedMissions.addElement(survivalMode);
		unorganisedMissions.addElement(ambushMode);
		unorganisedMissions.addElement(holdTheFortMode);
		unorganisedMissions.addElement(opBeta);
		unorganisedMissions.addElement(resistance);
		
		
		m_Missions = new Mission[unorganisedMissions.size()];
		for(int i = 0; i < unorganisedMissions.size(); i++) {
			m_Missions[i] = (Mission)unorganisedMissions.elementAt(i);
		}
	}
	
	public int getNumMissions() {
		return m_Missions.length;
	}
	
	/**
	 * Valid indices run from 0 to getNumMissions() - 1; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Mission getMissionByIndex(int index) {
		return m_Missions[index];
	}
	
	/**
	 * Linear, case-sensitive scan on the internal name, not the short name; returns null when
	 * nothing matches.
	 */
	public Mission findMission(String name) {
		for(int i = 0; i < m_Missions.length; ++i) {
			if(m_Missions[i].getName().equals(name)) {
				return m_Missions[i];
			}
		}
		return null;
	}
	
	/**
	 * Looks up each mission's preview sprite by its sprite ID and unloads that sprite's texture,
	 * so every ID must resolve to a sprite.
	 */
	public void unloadSprites(TankRecon game) throws InterruptedException {
		GraphicsDevice gd = game.getApp().getGraphicsDevice();
		int numMissions = getNumMissions();
		for(int i = 0; i < numMissions; ++i) {
			Mission mission = getMissionByIndex(i);
			Sprite sprite = game.getSprite(mission.getSpriteID());
			gd.unloadObject(sprite.getTexture());
		}
	}
}
