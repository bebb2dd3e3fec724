/*
 * A plain world entity that reports type code 8 and adds no behaviour of its own beyond picking
 * its definition. Definitions live in a static table indexed by type. loadDefines must fill that
 * table before onSpawn or onLoadGame look a type up.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Obstacle extends Entity {

	private static Define TypeDefs[];

	public Obstacle(World theWorld, int id) {
		super(theWorld,id);
	}

	@Override
	public int getRTTI() {
		return 8;
	}
	
	@Override
	public void onSpawn(int type) {
		onSpawn(TypeDefs[type]);
	}
	
	@Override
	protected void onSpawn(Define def) {
		super.onSpawn(def);
	}
	
	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		super.onLoadGame(theGame, memFile);
		
		// The definition is not saved; it is looked up again from the loaded type index.
		m_Define = TypeDefs[m_Type];
	}

	//  For loading the definition file.
	public static Define[] loadDefines(TankRecon game, BinaryReader reader) throws IOException {
		int numTypes = reader.readInt();
		
		TypeDefs = new Define[numTypes];
		for (int i=0; i<numTypes; ++i) {
			Define def = new Define();
			def.load(game, reader);
			// Slots follow each definition's own type field rather than read order.
			TypeDefs[def.type] = def;
		}
		
		return TypeDefs;
	}

	public static int getNumDefines() {
		return TypeDefs.length;
	}
	
	public static Define getDefine(int type) {
		return TypeDefs[type];
	}

	public static int typeFromName(String name) {
		for (int i=0; i<TypeDefs.length; ++i) {
			if (name.equals(TypeDefs[i].typeName))
				return i;
		}
		return -1;
	}

}
