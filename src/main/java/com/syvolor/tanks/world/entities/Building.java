/*
 * Keeps building entities and a static table of their type definitions, which loadDefines fills
 * from a binary reader. Spawning and loading a saved game both fetch the instance's define from
 * that table by type index, so loadDefines must run before any building is spawned or restored.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Building extends Entity
{
	//-----------------------------------------------------------------------------------------------------------------
	// Public Constructor
	//-----------------------------------------------------------------------------------------------------------------
	public Building(World theWorld,int id)
	{
		super(theWorld,id);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------------------------------------------------	
    	
	/** {@inheritDoc} */
    public int getRTTI() { return 7; }	
    
	/** {@inheritDoc} */
    public void onSpawn(int type) 
    { 
    	// Fetches the define by type index. A type outside the loaded table throws
    	// ArrayIndexOutOfBoundsException.
    	onSpawn(TypeDefs[type]); 
    }
    	
    /** {@inheritDoc} */
    @Override
    public void onSaveGame(com.syvolor.odin.io.BinaryWriter memFile) throws IOException
    {   	
    	super.onSaveGame(memFile);    	
    }  
    
    /** {@inheritDoc} */
    @Override
    public void onLoadGame(TankRecon theGame,com.syvolor.odin.io.BinaryReader memFile) throws IOException
    {
    	super.onLoadGame(theGame,memFile);
    	// The define reference is set here from the static table, using the m_Type value that is
    	// present after the base load.
    	m_Define = TypeDefs[m_Type];
    }	
    
    public static Define[] loadDefines(TankRecon game,com.syvolor.odin.io.BinaryReader reader) throws IOException
    {
    	int numTypes = reader.readS32();
    	TypeDefs = new Define[numTypes];
		for(int index=0; index<numTypes; index++)
		{
			Define def = new Define();
			def.load(game,reader);
			// Each define goes to the slot at its own type rather than at the loop index, so types
			// must fall in 0..numTypes-1. A repeated type overwrites the earlier one.
			TypeDefs[def.type] = def;
		}
		return TypeDefs;
    }
    
    public static int getNumDefines() { return TypeDefs.length; }
	public static Define getDefine(int type) { return TypeDefs[type]; }
    
    /**
     * Linear scan that returns the first index whose typeName equals name. Because defines are
     * stored by type, that index is also the type. Returns -1 when nothing matches.
     */
    public static int typeFromName(String name)
	{
		for(int index=0; index<TypeDefs.length; index++)
		{
			if(name.equals(TypeDefs[index].typeName))
				return index;
		}
		return -1;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Private Constant Attributes
	//-----------------------------------------------------------------------------------------------------------------

	private static Define[] TypeDefs;
}
