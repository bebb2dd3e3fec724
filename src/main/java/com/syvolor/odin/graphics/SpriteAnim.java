/*
 * Loads a sprite animation from binary data. The record holds a name, flag names OR-ed into a
 * bitmask, an optional shared bounding rectangle, then frames that each name a sprite, looked up
 * through Game.getSprite, and a duration. Each frame's bounding rectangle is the shared one when
 * FLAG_MASTER_BVOLUME is set, and otherwise that sprite's own.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Recti;

import java.io.IOException;

public class SpriteAnim {	
	public static class Frame {
		public Recti 	bv;
		public int     	duration;
		public Sprite 	sprite;
	}
		
	/**
	 * Distinct bits, so flags combine with OR.
	 */
	public final static int FLAG_ANIM_LOOP 			= 0x0010;
	public final static int FLAG_ANIM_PULSE			= 0x0020;
	public final static int FLAG_MASTER_BVOLUME		= 0x10000;
	
	private int           m_Flags;
	private Frame[]       m_Frames;
	private int           m_MaxHeight;
	private int			  m_MaxWidth;
	private String        m_Name;
	
	public SpriteAnim() {
	}
	
	public void save(BinaryWriter out) {
	}
		
	public void load(Game g, BinaryReader in) 
		throws IOException
	{
		m_Name  = in.readString();	
		m_Flags = 0;
		
		// flagFromString throws on an unrecognized name, which aborts the load.
		int numFlags = in.readS32();
		for (int i = 0; i < numFlags; i++) {
			String flagName = in.readString();
			int f = flagFromString( flagName );
			m_Flags |= f;
		}
		
		Recti bv = null;
		// The flag bits must be read first, because they decide whether a rectangle comes next in
		// the stream.
		if (isFlagEnabled( FLAG_MASTER_BVOLUME )) {
			bv = new Recti();
			bv.read( in );
		}
		
		int numFrames = in.readS32();
		m_Frames = new Frame[numFrames];
		
		for (int i = 0; i < numFrames; i++) {
			Frame frame = new Frame();
			
			String spriteName = in.readString();
			frame.sprite = g.getSprite( spriteName );
			frame.duration = in.readS32();
			// With a master volume, every frame holds the same Recti instance.
			frame.bv = (bv != null ? bv : frame.sprite.getBV());
			
			// Running maxima over the frames; on a new object they start at 0.
			m_MaxHeight = Math.max( m_MaxHeight, frame.sprite.getHeight() );
			m_MaxWidth  = Math.max( m_MaxWidth, frame.sprite.getWidth() );
			
			m_Frames[i] = frame;						
		}		
	}

	public String getName() { return m_Name; }

	/**
	 * True if any of the given bits is set; passing FLAG_ANIM_LOOP | FLAG_ANIM_PULSE returns true
	 * when either is on.
	 */
	public final boolean isFlagEnabled(int flags) {
		return (m_Flags & flags) != 0;
	}
	
	public final void enableFlags(int flags) {
		m_Flags |= flags;
	}
	
    public final void clearFlags(int flags) {
    	m_Flags &= ~flags;
    }
	
	public int getNumFrames() {
		return m_Frames.length;
	}
	
	public Frame getFrame(int index) {
		return m_Frames[index];
	}	
	
	public int getMaxHeight() {
		return m_MaxHeight;
	}
	
	/**
	 * Recomputes the maximum from the frames' sprites on every call instead of reading m_MaxWidth.
	 */
	public int getMaxWidth() {
		int maxWidth = 0;
		for (int i = 0; i < m_Frames.length; i++)
			maxWidth = Math.max( maxWidth, m_Frames[i].sprite.getWidth() );
		return maxWidth;
	}
	
	/**
	 * Case-insensitive, so "flag_anim_loop" yields 0x0010; any other name throws
	 * IllegalArgumentException.
	 */
	public static int flagFromString(String flagName) {
		int f = 0;

		if (flagName.equalsIgnoreCase( "FLAG_ANIM_LOOP" ))
			f = FLAG_ANIM_LOOP;
		else if (flagName.equalsIgnoreCase( "FLAG_ANIM_PULSE" ))
			f = FLAG_ANIM_PULSE;
		else if (flagName.equalsIgnoreCase( "FLAG_MASTER_BVOLUME" ))
			f = FLAG_MASTER_BVOLUME;
		else
			throw new IllegalArgumentException( "invalid flag: " + flagName );

		return f;
	}
}
