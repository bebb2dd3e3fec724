/*
 * Adds a two-button menu to a control-room screen: new game opens SelectMissionMode, and load game
 * opens SavedGamesMode with true. onStart stacks the buttons with a spacer in a VerticalManager
 * centered on the screen and stores them in m_wTabs, so a focus frame can track m_idxFocus. D-pad
 * up and down move the focus between 0 and 1 and play a click on change. Left/right presses and
 * all releases are swallowed, and escape pops the mode.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public final class PlayGameMode extends ControlRoomMode {

	//-----------------------------------------------------------------------------------------------
	// Data
	//-----------------------------------------------------------------------------------------------
	
	private int m_idxFocus;
	/**
	 * Focus targets by index: 0 is new game and 1 is load game. m_idxFocus starts at 0 by Java
	 * default.
	 */
	private Window[] m_wTabs;
	private FocusWindow m_wFocus;
	
	//-----------------------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------------------
	
	public PlayGameMode(TankRecon game) {
		super(game, "PlayGameMode", "camera_play", false);
	}

	//-----------------------------------------------------------------------------------------------
	// onStart
	//-----------------------------------------------------------------------------------------------

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		TanksUI ui = (TanksUI)m_Game.getUI();
		
		// Add the new game button
		SpriteButton wNewGame = ui.createSpriteButton("new", "play_menu_new_game", null, null, 1);
		wNewGame.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wNewGame.setOnClickListener(new Window.OnClickListener() {
			public void onClick(Window w, InputEvent e) {
				m_Game.pushMode(new SelectMissionMode(m_Game));
			}
		});
		
		// Add the load game button
		SpriteButton wLoadGame = ui.createSpriteButton("resume", "play_menu_load_game", null, null, 1);
		wLoadGame.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wLoadGame.setOnClickListener(new Window.OnClickListener() {
			public void onClick(Window w, InputEvent e) {
				m_Game.pushMode(new SavedGamesMode(m_Game, true));
			}
		});
		
		// Vertical manager		
		VerticalManager wLoadMenu = new VerticalManager();
		// The spacer is a third of the height left after both buttons: a 480 screen with two 80
		// buttons gives (480 - 160) / 3 = 106 px.
		int space = (m_wScreen.getSize().y - wNewGame.getSize().y - wLoadGame.getSize().y) / 3;
		wLoadMenu.addChild(wNewGame);
		wLoadMenu.addChild(new SpacerWindow(0, space));
		wLoadMenu.addChild(wLoadGame);
		wLoadMenu.layout();
		wLoadMenu.centerTo(m_wScreen);
		m_wScreen.addChild(wLoadMenu);
		
		m_wTabs = new Window[2];
		m_wTabs[0] = wNewGame;
		m_wTabs[1] = wLoadGame;
		
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		// The gamepad's connection state at start decides how showAndActivate treats the focus
		// frame.
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
	}
	
	//-----------------------------------------------------------------------------------------------
	// onEscape
	//-----------------------------------------------------------------------------------------------
	
	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}
	
	//-----------------------------------------------------------------------------------------------
	// onUIEvent
	//-----------------------------------------------------------------------------------------------
	
	@Override
	protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			GamePadEvent gpe = (GamePadEvent)e;
			boolean bHandled = false;
			switch (gpe.action) {
			case GamePadEvent.ACTION_PRESSED:
				// Saved so a sound plays only when the index really changes.
				int oldFocus = m_idxFocus;
				switch (gpe.button) {
					case GamePadEvent.BUTTON_DPAD_LEFT:
					case GamePadEvent.BUTTON_DPAD_RIGHT:
						// Consume horizontal presses
						bHandled = true;
						break;

					case GamePadEvent.BUTTON_DPAD_UP:
						// Clamped to 0..1, so up from 0 stays at 0 and plays no sound.
						m_idxFocus = Math.max(0, Math.min(m_idxFocus - 1, 1));
						bHandled = true;
						break;

					case GamePadEvent.BUTTON_DPAD_DOWN:
						m_idxFocus = Math.max(0, Math.min(m_idxFocus + 1, 1));
						bHandled = true;
						break;
				}
				
				if (oldFocus != m_idxFocus) {
					TanksUI ui = (TanksUI)m_Game.getUI();
					ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
				}
				break;
				
			// Every release is consumed, as are the four D-pad presses; other presses go on to
			// super.
			case GamePadEvent.ACTION_RELEASED:
				bHandled = true;
				break;
			}
			
			// The frame is refreshed on every gamepad event, with the current connection state.
			m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
			m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
			
			if (bHandled) {
				return true;
			}
		}

		return super.onUIEvent(e);
	}
}
