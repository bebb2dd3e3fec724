/*
 * Pickup entities spin in place for a limited lifetime and, when collected, grant a player the
 * bonuses listed in their type definition. The static loadDefines fills a shared table indexed by
 * type, which onSpawn, onLoadGame and getDefine read, so it must run before any pickup is spawned
 * or restored. Remaining life ticks are written after, and read back after, the base entity state.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Pickup extends Entity
{
	public static class Define extends Entity.Define
	{
		public float rotatePerTick;
		public int bonusArmour;
		public int bonusShields;
		public int bonusNitro;
		public int bonusMissiles;
		public int bonusQuickshot;
		public int bonusMiniGunner;
		public int bonusRapidfire;
		
		@Override
		public void load(TankRecon theGame, BinaryReader memFile) throws IOException
		{
			super.load(theGame, memFile);
			
			// The file value passes through SecondsPerTick before being stored, and onUpdate adds
			// the result to the heading once per tick.
			rotatePerTick	=TankRecon.SecondsPerTick(memFile.readFloat());
			bonusArmour		=memFile.readInt();
			bonusShields	=memFile.readInt();
			bonusNitro		=memFile.readInt();
			bonusMissiles	=memFile.readInt();
			bonusQuickshot	=memFile.readInt();
			bonusMiniGunner	=memFile.readInt();
			bonusRapidfire	=memFile.readInt();
		}
	}
	
	private static Define[] TypeDefs;
	private int m_LifeTicks;
	
	public Pickup(World theWorld, int id)
	{
		super(theWorld, id);
	}
	
	@Override
	public int getRTTI() {
		return 12;
	}
	
	@Override
	public void onSpawn(int type)
	{
		onSpawn(TypeDefs[type]);
	}
	
	protected void onSpawn(Define def)
	{
		super.onSpawn(def);
		
		// Every type gets the same 30-second life; setLifeTicks can override it after spawning.
		m_LifeTicks=TankRecon.Seconds2Ticks(30.0f);
	}
	
	@Override
	public void onSaveGame(BinaryWriter memFile) throws IOException
	{
		super.onSaveGame(memFile);
		memFile.writeInt(m_LifeTicks);
	}
	
	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		
		// Set up the correct type definition
		super.onLoadGame(theGame, memFile);
		m_Define=TypeDefs[m_Type];
		
		// Load the pickup-specific details
		m_LifeTicks=memFile.readInt();
	}
	
	public void setLifeTicks(int ticks)
	{
		m_LifeTicks=ticks;
	}
	
	@Override
	public boolean onUpdate(int tick)
	{
		// The post-decrement tests the value before reducing it, so a life of N ticks allows N+1
		// successful updates. Because of short-circuiting, ticks are only consumed while the base
		// update succeeds.
		boolean result=false;
		
		// Only while the base update succeeds and lifetime remains
		if(super.onUpdate(tick) && m_LifeTicks-->=0)
		{
			Define def=(Define) m_Define;
			
			// Rotate the entity
			float fHeading=getHeading();
			setHeading(fHeading+def.rotatePerTick);
			
			result=true;
		}
		
		return result;
	}
	
	public void onPickup(Player player)
	{
		clearFlags(FLAG_ALIVE);
		
		Define def=(Define) m_Define;

		// Give the player bonus equipment
		player.addHealth(def.bonusArmour);
		player.addShields(def.bonusShields);
		player.addAmmo(1, def.bonusMissiles);
		// Only nitro is converted from seconds to ticks; the other bonuses are passed as stored.
		player.addNitroDuration(TankRecon.Seconds2Ticks(def.bonusNitro));
		player.addAmmo(2, def.bonusQuickshot);
		player.addAmmo(3, def.bonusMiniGunner);
		player.addRapidFireShots(def.bonusRapidfire);
		
		// Give the player the bonus score
		player.addScore(m_Points);

		// Play the pickup sound
		TankRecon game=m_World.getGame();
		game.playEffect(game.getApp().getAudioDevice().getBuffer("pickup"), 0.8f,false,30);
		
		// Kill the entity
		onExplode();
	}

	public static Entity.Define[] loadDefines(TankRecon theGame, BinaryReader memFile) throws IOException
	{
		int numTypes=memFile.readInt();
		TypeDefs=new Define[numTypes];
		for(int index=0;index<numTypes;++index)
		{
			Define def=new Define();

			def.load(theGame, memFile);
			
			// Slots are chosen by each definition's own type field, not read order, so types must
			// lie in 0..numTypes-1. A duplicate type overwrites the earlier entry, and a type
			// never read leaves a null slot.
			TypeDefs[def.type]=def;
		}
		
		return TypeDefs;
	}
	
	public static int getNumDefines()
	{
		return TypeDefs.length;
	}
	
	public static Define getDefine(int type)
	{
		return TypeDefs[type];
	}
	
	public static int typeFromName(String name)
	{
		// Returns the index of the first matching name, or -1 if none matches.
		int type=-1;
		
		for(int index=0;index<TypeDefs.length;++index)
		{
			if(name.equals(TypeDefs[index].typeName))
			{
				type=index;
				break;
			}
		}
		
		return type;
	}
}
