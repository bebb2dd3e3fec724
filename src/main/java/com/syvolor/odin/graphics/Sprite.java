/*
 * Holds one sprite read from binary data: an ID, mirror flags, the texture it uses, a
 * texture-coordinate rectangle, a pixel size and a bounding rectangle.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Recti;

import java.io.IOException;

public class Sprite {
	/**
	 * Bit values that can be combined in m_Flags.
	 */
	public final static int FLAG_HMIRROR = 1;
	public final static int FLAG_VMIRROR = 2;
	
	protected int 		m_Flags;
	protected Recti 	m_BVolume;
	protected int  		m_Height;
	protected String	m_ID;
	protected Texture2D m_Texture;
	/**
	 * Read by the getters as s0, t0, s1, t1.
	 */
	protected float[]  	m_vTexCoords;
	protected int		m_Width;
	
	public Sprite() {
		m_vTexCoords = new float[4];
		m_BVolume = new Recti();
	}
		
	/**
	 * Reads fields in a fixed stream order. The texture ID string is resolved through
	 * Game.getTexture and cast to Texture2D; width, height and the bounding rectangle follow the
	 * coordinates.
	 */
	public void load(Game g, BinaryReader in) 
		throws IOException
	{
		m_ID        = in.readString();
		m_Flags     = in.readS32();
		
		String texID = in.readString();
		
		m_Texture    = (Texture2D)g.getTexture( texID );
		in.read( m_vTexCoords );		
		
		m_Width  = in.readS32();
		m_Height = in.readS32();
		m_BVolume.read( in );
	}
	
	public String getID() {
		return m_ID;
	}
	
	public int getFlags() {
		return m_Flags;
	}
	
	public Texture2D getTexture() {
		return m_Texture;
	}
	
	/**
	 * Returns the internal array itself, so changes by the caller alter this sprite.
	 */
	public float[] getTexCoords() {
		return m_vTexCoords;
	}
	
	public float getS0() {
		return m_vTexCoords[0];
	}
	public float getT0() {
		return m_vTexCoords[1];
	}	
	public float getS1() {
		return m_vTexCoords[2];
	}
	public float getT1() {
		return m_vTexCoords[3];
	}

	public int getWidth() {
		return m_Width;
	}
	
	public int getHeight() {
		return m_Height;
	}
	
	public Recti getBV() {
		return m_BVolume;
	}
}
