/*
 * Tracks one object's playback of a shared SpriteAnim: the current frame, the time spent in it,
 * the step direction and state flags. update spends elapsed milliseconds across frames, then
 * wraps, bounces or stops according to the animation's pulse and loop flags. getSprite and getBV
 * read the current frame. setAnim or load must run before any frame query, because they are the
 * only places that assign the animation.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Recti;

import java.io.IOException;

public class SpriteAnimInst
{    
	/**
	 * Bit flags combined in m_Flags; update advances only while FLAG_ANIMATE is set and
	 * FLAG_FINISHED is clear.
	 */
	public static final int FLAG_ANIMATE  = 1;
	public static final int FLAG_FINISHED = 2;
	
	private SpriteAnim m_SpriteAnim;
	private int m_Flags;
	private int m_FrameIndex;
	private int m_FrameElapsed;
	/**
	 * Step added to m_FrameIndex on each frame change: +1 forward, -1 backward; only pulse mode
	 * flips it.
	 */
	private int m_Dir;
	
	/**
	 * Field order must match load exactly; the animation is stored by name and resolved again
	 * through Game on load.
	 */
	public void save(BinaryWriter writer) throws IOException
	{
		writer.writeString(m_SpriteAnim.getName());
		writer.writeInt(m_Flags);
		writer.writeInt(m_FrameIndex);
		writer.writeInt(m_FrameElapsed);
		writer.writeInt(m_Dir);
	}
	
	public void load(Game game, BinaryReader reader) throws IOException
	{
		String animName = reader.readString();
		m_SpriteAnim = game.getSpriteAnim(animName);
		m_Flags = reader.readInt();
		m_FrameIndex = reader.readInt();
		m_FrameElapsed = reader.readInt();
		m_Dir = reader.readInt();
	}
	
	public void setAnim(SpriteAnim anim)
	{
		m_SpriteAnim = anim;
		// Resets with flags 0, so a newly assigned animation stays on frame 0 until FLAG_ANIMATE
		// is enabled.
		reset(0);
	}
	
	public void reset(int flags)
	{
		m_Flags = flags;
		m_FrameIndex = 0;
		m_FrameElapsed = 0;
		m_Dir = 1;
	}
	
	public SpriteAnim getAnim() 
	{
		return m_SpriteAnim;
	}
	
	/**
	 * True if any of the given bits is set, not only if all are.
	 */
	public final boolean isFlagEnabled(int flags)
	{
		return (m_Flags & flags) != 0;
	}
	
	public final void enableFlags(int flags)
	{
		m_Flags |= flags;
	}
	
	public final void clearFlags(int flags)
	{
		m_Flags &= ~flags;
	}
	
	public int getNumFrames()
	{
		return m_SpriteAnim.getNumFrames();
	}
	
	public Sprite getSprite()
	{
		return m_SpriteAnim.getFrame(m_FrameIndex).sprite;
	}
	
	public Recti getBV()
	{
		return m_SpriteAnim.getFrame(m_FrameIndex).bv;
	}
	
	public boolean isFinished()
	{
		return (m_Flags & FLAG_FINISHED) != 0;
	}
	
	/**
	 * Carries leftover time from frame to frame, so one large step can skip several frames. E.g.
	 * with 100 ms frames, at frame 0 with 30 ms spent, update(250) gives 280, carries 180 into
	 * frame 1, carries 80 into frame 2 and stops there.
	 */
	public void update(int elapsedMS)
	{
		if ((m_Flags & FLAG_ANIMATE) == 0 || (m_Flags & FLAG_FINISHED) != 0)
			return;
		while (elapsedMS > 0)
		{
			SpriteAnim.Frame frame = m_SpriteAnim.getFrame(m_FrameIndex);
			if (frame.duration <= 0)
			{
				enableFlags(FLAG_FINISHED); // A frame without duration ends the animation
				break;
			}
			m_FrameElapsed += elapsedMS;
			if (m_FrameElapsed < frame.duration)
			{
				elapsedMS = 0;
				continue;
			}
			// The overshoot past this frame's duration becomes the time budget for the next frame.
			elapsedMS = m_FrameElapsed - frame.duration;
			m_FrameIndex += m_Dir;
			int numFrames = m_SpriteAnim.getNumFrames();
			if (m_SpriteAnim.isFlagEnabled(SpriteAnim.FLAG_ANIM_PULSE)) // Ping-pong
			{
				if (m_FrameIndex >= numFrames)
				{
					// Bounces back from the end without repeating the last frame: with 4 frames,
					// index 4 becomes 2; with a single frame it stays at 0.
					m_FrameIndex = Math.max(0, numFrames - 2);
					m_Dir = -1;
				}
				else if (m_FrameIndex < 0)
				{
					// Bounces forward from the start, to frame 1, or to frame 0 if there is only
					// one frame.
					m_FrameIndex = Math.min(1, numFrames - 1);
					m_Dir = 1;
				}
			}
			else if (m_SpriteAnim.isFlagEnabled(SpriteAnim.FLAG_ANIM_LOOP)) // Loop
			{
				if (m_FrameIndex < 0)
					m_FrameIndex = numFrames - 1;
				else if (m_FrameIndex >= numFrames)
					m_FrameIndex = 0;
			}
			else // Non-looping
			{
				// Without looping, the index is clamped to the end it ran past (0 when moving
				// backward, the last frame when moving forward) and FLAG_FINISHED is set.
				if (m_Dir == -1)
				{
					if (m_FrameIndex < 0)
					{
						m_FrameIndex = 0;
						enableFlags(FLAG_FINISHED);
					}
				}
				else if (m_FrameIndex >= numFrames)
				{
					m_FrameIndex = numFrames - 1;
					enableFlags(FLAG_FINISHED);
				}
			}
			// Each new frame starts with no time spent; the carried-over time is still held in
			// elapsedMS.
			m_FrameElapsed = 0;
		}
	}
}
