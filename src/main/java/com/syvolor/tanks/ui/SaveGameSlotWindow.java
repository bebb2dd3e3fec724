/*
 * Shows one save slot. If the game has a header for the slot, it shows a thumbnail with mission,
 * level and date labels, a delete button and, for slot 42, an autosave caption; otherwise it shows
 * an EMPTY label. refresh rebuilds this content; the constructor calls it, and so does a confirmed
 * delete. The delete button opens a modal confirm dialog whose yes clears the save and refreshes.
 * Gamepad X triggers delete on filled slots, and unload frees the thumbnail texture.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.SaveGameHeader;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TextureBuffer2D;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;

public class SaveGameSlotWindow extends SpriteWindow
{
	/**
	 * refresh sets this flag, and it gates the gamepad delete.
	 */
	private boolean			m_bEmpty;
	private SpriteButton	m_wDeleteButton;
	/**
	 * This holds the single top-level child refresh added, the image or the EMPTY text, so the
	 * next refresh can detach it.
	 */
	private Window			m_wLabel;
	private TankRecon		m_Game;
	private int				m_SlotNumber;
	/**
	 * One texture object is reused across refreshes and filled from each header's image buffer.
	 */
	private TextureBuffer2D	m_Texture;

	public SaveGameSlotWindow(TankRecon game, int slotNumber, int width, int height, String id, int flags)
	{
		super(id, flags);
		m_Game = game;
		m_SlotNumber = slotNumber;
		m_Texture = new TextureBuffer2D();
		setSize(width, height);
		setColor(0, 0, 0, 255);
		refresh();
	}
	
	public boolean isEmpty()
	{
		return m_bEmpty;
	}
	
	public int getSlotNumber()
	{
		return m_SlotNumber;
	}

	public void refresh()
	{
		if (m_wLabel != null)
		{
			// Removing the old content first stops repeated refreshes from stacking children.
			m_wLabel.detatch();
		}
		m_wLabel = null;
		final TanksUI ui = (TanksUI)m_Game.getUI();
		// A null header means the slot is empty.
		final SaveGameHeader header = m_Game.getSavedGameSlotHeader(m_SlotNumber);
		if (header != null)
		{
			final Font fontAutosave = ui.createFont("ethnocentric24");
			final Font fontMission = ui.createFont("ethnocentric18");
			final Font fontLevel = ui.createFont("ethnocentric14");
			final Font fontDate = ui.createFont("ethnocentric14");
			
			final Vector2i vSize = getSize();
			
			// GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR, GL_CLAMP_TO_EDGE
			m_Texture.setInternalFormat(6408);
			m_Texture.setPixelType(5121);
			// The header's image buffer is read as a 256 by 256 image.
			m_Texture.setWidth(256);
			m_Texture.setHeight(256);
			m_Texture.setBuffer(header.imageBuffer);
			m_Texture.setMinFilter(9729);
			m_Texture.setMagFilter(9729);
			m_Texture.setWrapS(33071);
			m_Texture.setWrapT(33071);
			
			SpriteWindow wImage = new SpriteWindow(null, 3);
			// With this config flag set, the thumbnail is the sprite of the first mission whose
			// short name equals the saved mission name, not the saved image.
			if(m_Game.getConfig().getBoolean("tanks.glreadpixels_broken"))
			{
				Sprite sprite = null;
				MissionManager missionManager = m_Game.getMissionManager();
				int numMissions = missionManager.getNumMissions();
				for(int index = 0;index < numMissions;index++)
				{
					Mission mission = missionManager.getMissionByIndex(index);
					if(mission != null)
					{
						if(mission.getShortName().equals(header.missionName))
						{
							sprite = m_Game.getSprite(mission.getSpriteID());
							break;
						}
					}
				}
				if(sprite != null)
				{
					wImage.setTexture(sprite.getTexture());
					wImage.setTexCoords(sprite.getS0(),sprite.getT0(),sprite.getS1(),sprite.getT1());
				}
				else
				{
					// With no matching mission the thumbnail is plain grey.
					wImage.setColor(128,128,128,255);
				}
			}
			else
			{
				wImage.setTexture(m_Texture);
			}
			wImage.setSize(vSize.x, vSize.y);
			addChild(wImage);
			
			final int shadowOffset = (int)ui.hDipToPixels(0.25f);

			// The colon is added only when a level name follows, giving "Mission: " then the level
			// beneath it.
			final String missionName = header.levelName != null ? header.missionName + ": " : header.missionName;
			final TextWindow wMissionName = new TextWindow(null, 2);
			wMissionName.setFont(fontMission);
			wMissionName.setText(missionName);
			wMissionName.setColor(141, 151, 117, 255);
			wMissionName.enableShadow(true);
			wMissionName.setShadowOffset(shadowOffset, shadowOffset);
			
			final TextWindow wLevelName = new TextWindow(null, 2);
			wLevelName.setFont(fontLevel);
			wLevelName.setText(header.levelName);
			wLevelName.enableShadow(true);
			wLevelName.setShadowOffset(shadowOffset, shadowOffset);
			
			final TextWindow wDate = new TextWindow(null, 2);
			wDate.setFont(fontDate);
			wDate.setText(header.dateString);
			wDate.enableShadow(true);
			wDate.setShadowOffset(shadowOffset, shadowOffset);
			
			final int margin = (int)ui.hDipToPixels(2);
			final VerticalManager wLabel = new VerticalManager();
			final VerticalManager wTitle = new VerticalManager();
			// A zero-height spacer, margin pixels wide, leads the title stack.
			wTitle.addChild(new SpacerWindow(margin, 0));
			wTitle.addChild(wMissionName);
			wTitle.addChild(wLevelName);
			wTitle.layout();
			wLabel.setVerticalSpacing((int)ui.vDipToPixels(5));
			wLabel.addChild(wTitle);
			wLabel.addChild(wDate);
			wLabel.layout();
			// The label is centred on the slot and attached to the image, so detaching the image
			// on the next refresh removes it too.
			wLabel.centerTo(this);
			wImage.addChild(wLabel);
			
			m_wDeleteButton = ui.createSpriteButton(null,
				m_Game.getApp().getGamePad().isConnected() ? "save_screen_delete_moga" : "save_screen_delete", null, null, 0);
			m_wDeleteButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			m_wDeleteButton.setOnClickListener(new Window.OnClickListener()
			{
				@Override
				public void onClick(Window w, InputEvent e)
				{
					final UI ui = m_Game.getUI();
					final ConfirmDialog wConfirm = new ConfirmDialog(m_Game, "Delete save\ngame?", "confirm_yes", "confirm_no", 3)
					{
						@Override
						protected void onYes()
						{
							// The save is cleared before the refresh, so the rebuilt slot finds no
							// header and shows EMPTY.
							m_Game.clearSaveGame(SaveGameSlotWindow.this.m_SlotNumber);
							SaveGameSlotWindow.this.refresh();
							ui.setModalWindow(null);
						}
						@Override
						protected void onNo()
						{
							ui.setModalWindow(null);
						}
						@Override
						public boolean onEscape()
						{
							// Escape behaves like answering no and only closes the dialog.
							onNo();
							return true;
						}
					};
					ui.setModalWindow(wConfirm);
				}
			});
			// The button overhangs the top-right corner by a fifth of its size: a 50-pixel button
			// on a 200-pixel image sits at x 160 and y -10.
			m_wDeleteButton.setOffset(
				wImage.getSize().x - (int)(m_wDeleteButton.getSize().x * 0.8f),
				(int)(m_wDeleteButton.getSize().y * -0.2f));
			wImage.addChild(m_wDeleteButton);
			
			// Slot 42 holds the autosave.
			if(m_SlotNumber == 42)
			{
				final TextWindow wAutosave = new TextWindow(null, 0);
				wAutosave.setFont(fontAutosave);
				wAutosave.setText("Autosave");
				wAutosave.setColor(141, 151, 117, 255);
				wAutosave.enableShadow(true);
				wAutosave.setShadowOffset(shadowOffset, shadowOffset);
				// The caption is offset down by the slot's full height, placing it at the slot's
				// lower edge.
				wAutosave.setOffset(0, getSize().y);
				wAutosave.setShadowColor(128, 128, 128, 128);
				wImage.addChild(wAutosave);
			}
			
			// Keeping the image as the label makes the whole thumbnail subtree go on the next
			// refresh.
			m_wLabel = wImage;
			m_bEmpty = false;
		}
		else
		{
			final Font fontEmpty = ui.createFont("ethnocentric20");
			final TextWindow wEmpty = new TextWindow(null, 0);
			wEmpty.setFont(fontEmpty);
			wEmpty.setText("EMPTY");
			wEmpty.centerTo(this);
			addChild(wEmpty);
			m_wLabel = wEmpty;
			m_bEmpty = true;
		}
	}
	
	public void unload()
	{
		// This releases the thumbnail texture from the graphics device.
		m_Game.getApp().getGraphicsDevice().unloadObject(m_Texture);
	}
	
	@Override
	public boolean onGamePadEvent(GamePadEvent e)
	{
		// Presses are ignored while any modal window is open, so X cannot open a second dialog
		// during a confirmation.
		if (e.action == GamePadEvent.ACTION_PRESSED && m_Game.getUI().getModalWindow() == null)
		{
			switch (e.button)
			{
				// The empty check matters because m_wDeleteButton is assigned only when a filled
				// slot is built.
				case GamePadEvent.BUTTON_X: if (!m_bEmpty) m_wDeleteButton.onClick(e); break;
				default: break;
			}
		}
		// The event reaches the superclass whether or not X was handled here.
		return super.onGamePadEvent(e);
	}
}
