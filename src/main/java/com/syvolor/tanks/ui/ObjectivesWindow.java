/*
 * Plays a level's mission text one line at a time through a briefing text window, with a framed
 * preview of the line's objective entity on the right when there is one. start resets the line
 * index and calls nextLine, which swaps the preview entity, sets the text and width, and restarts
 * the reveal. onRender advances the reveal each frame while visible and moves on when a line
 * finishes. A pointer release calls skipForward, which completes the current line or advances.
 * start must run before rendering or isDone, since both read m_Level.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Entity;

public class ObjectivesWindow extends Window
{
	private Entity					m_Entity;
	private Level					m_Level;
	private int						m_MissionLine;
	private TankRecon				m_Game;
	private Font					m_Font;
	private int						m_TextLeftMargin;
	private int						m_TextRightMargin;
	private BriefingWindow			m_wBriefing;
	private SpriteWindow			m_wObjective;
	private EntityWindow			m_wEntity;

	public ObjectivesWindow(TankRecon theGame, Texture2D sceneTexture, int w, int h)
	{
		super("ObjectivesWindow", 0);
		
		m_Game = theGame;
		setSize(w, h);

		final UI ui = m_Game.getUI();
		
		final Vector2i vSize = getSize();
		final int frameRightMargin = (int)ui.hDipToPixels(4);
		final int frameBorder = (int)ui.vDipToPixels(0.5f);

		// Create briefing text window.
		m_Font = ui.createFont("arialbd18");
		m_TextLeftMargin = (int)ui.vDipToPixels(4);
		m_TextRightMargin = (int)ui.vDipToPixels(4);
		m_wBriefing = new BriefingWindow("Briefing");
		m_wBriefing.setFont(m_Font);
		m_wBriefing.setJustify(0);
		m_wBriefing.setOffset(m_TextLeftMargin, 0);
		m_wBriefing.setCharsPerTick(2.5f);
		// Halving the font height gives the line spacing, for example 9 pixels for an
		// 18-pixel-high font.
		m_wBriefing.setVerticalSpacing(m_Font.getHeight() >> 1);
		addChild(m_wBriefing);
	
		// Create objective frame window.
		m_wObjective = ui.createSpriteWindow("Frame", "objective_frame", 0);
		// The frame is square, with each side equal to this window's height.
		m_wObjective.setSize(vSize.y, vSize.y);
		// The frame sits against the right edge, frameRightMargin in from it; nextLine later uses
		// its x offset to bound the text width.
		m_wObjective.centerTo(getSize().x-m_wObjective.getSize().x-frameRightMargin, this);
		addChild(m_wObjective);

		// Create entity window.
		m_wEntity = new EntityWindow(m_Game, sceneTexture, "Objective Entity");
		// The entity view is inset by frameBorder on every side, so twice the border comes off
		// each dimension.
		m_wEntity.setSize(
			m_wObjective.getSize().x - (frameBorder<<1),
			m_wObjective.getSize().y - (frameBorder<<1));
		m_wEntity.centerTo(m_wObjective);
		m_wObjective.addChild(m_wEntity);
	}
	
	private void nextLine()
	{
		if (++m_MissionLine < m_Level.getNumMissionText())
		{
			// Get next objective entity.
			final Entity nextEntity = m_Level.getObjectiveEntity(m_MissionLine);
			// A following line whose entity has the same RTTI and type keeps the preview already
			// on screen.
			if (m_Entity != null && nextEntity != null && nextEntity.getRTTI() == m_Entity.getRTTI() && nextEntity.getType() == m_Entity.getType())
			{
				// Same kind of entity as before, so keep the current one.
				m_Game.getWorld().despawnEntity(nextEntity);
			}
			else
			{
				// New entity.
				m_Game.getWorld().despawnEntity(m_Entity);
				m_Entity = nextEntity;
				if (m_Entity != null)
				{
					// With no entity the view keeps its old one, but the frame is hidden below.
					m_wEntity.setEntity(m_Entity);
				}
			}

			// Set up briefing window and play it.
			String nextLine = m_Level.getMissionText(m_MissionLine);
			int lineLen = Math.max(70, nextLine.length());
			m_wBriefing.setTicksDelayEnd(lineLen << 1);
			m_wBriefing.setText(nextLine);
			if (m_Entity == null)
			{
				m_wObjective.hide();
				// Without an entity the text may use the full width less both margins.
				m_wBriefing.setLineBreak(getSize().x - m_TextLeftMargin - m_TextRightMargin);
			}
			else
			{
				m_wObjective.show();
				// With an entity the text must wrap before the frame's left edge.
				m_wBriefing.setLineBreak(m_wObjective.getOffset().x - m_TextLeftMargin - m_TextRightMargin);
			}
			// The text's top is aligned with the frame's top.
			m_wBriefing.setOffset(m_TextLeftMargin, m_wObjective.getOffset().y);
			m_wBriefing.reset();
		}
	}
	
	public void start(Level level)
	{
		m_Level = level;
		m_MissionLine = -1;
		m_Entity = null;
		nextLine();
	}
	
	public boolean isDone()
	{
		// Both the last line's reveal and hold must be over and the index must be past the final
		// line.
		return m_wBriefing.isDone() && m_MissionLine >= m_Level.getNumMissionText();
	}

	@Override
	public void dispose()
	{		
		super.dispose();
		
		// Despawn any spawned entity.
		m_Game.getWorld().despawnEntity(m_Entity);
		m_Entity = null;
	}
	
	public void skipForward()
	{
		// A fully revealed line advances at once; a line still revealing is completed instead.
		// When the briefing is done but not fully shown, nothing happens here.
		if (m_wBriefing.isFullyShown())
		{
			nextLine();
		}
		else if (!m_wBriefing.isDone())
		{
			m_wBriefing.forceShow();
		}
	}
	
	@Override
	public boolean onPointerEvent(PointerEvent e)
	{
		boolean handled = true;
		// Only the release is consumed; other pointer actions pass on unhandled.
		if (e.action == PointerEvent.ACTION_UP)
		{
			skipForward();
		}
		else
		{
			handled = false;
		}
		return handled;
	}
	
	@Override
	public void onRender(SceneJob rJob)
	{
		// Playback is driven from rendering, so it pauses while this window is hidden.
		if (m_bVisible)
		{
			m_wBriefing.onUpdate();
			if (m_wBriefing.isDone())
			{
				nextLine();
			}
			super.onRender(rJob);
		}
	}
}
