/*
 * Offers three difficulty buttons, stacked in the screen centre, for a mission chosen earlier.
 * Each button pops two modes and starts the mission with difficulty 0, 1 or 2, in top-to-bottom
 * order. m_wTabs holds the same buttons in that order so that d-pad up and down can move
 * m_idxFocus, and the focus window follows the focused button. Gamepad B clicks the inherited
 * escape button, and Escape pops only this mode.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public class SelectDifficultyMode extends BaseMode {

	public SelectDifficultyMode(TankRecon theGame, Mission selectedMission) {
		super(theGame, "SelectDifficultyMode");
		m_SelectedMission = selectedMission;
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		// Create UI
		TanksUI ui = (TanksUI)m_Game.getUI();
		m_wScreen = new SpriteWindow(m_Name, 0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(224, 224, 224, 255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		// Create Start buttons
		int space = (int)ui.vDipToPixels(20);

		SpriteButton wNormal = ui.createSpriteButton(null, "play_menu_difficulty_normal", null, null, 1);
		wNormal.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wNormal.setOnClickListener(new Window.OnClickListener() {
			public void onClick(Window w, InputEvent e) {
				m_Game.popMode();
				m_Game.popMode();
				m_Game.playMission(m_SelectedMission, 0);
			}
		});

		SpriteButton wHard = ui.createSpriteButton(null, "play_menu_difficulty_hard", null, null, 1);
		wHard.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wHard.setOnClickListener(new Window.OnClickListener() {
			public void onClick(Window w, InputEvent e) {
				m_Game.popMode();
				m_Game.popMode();
				m_Game.playMission(m_SelectedMission, 1);
			}
		});

		SpriteButton wMental = ui.createSpriteButton(null, "play_menu_difficulty_mental", null, null, 1);
		wMental.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wMental.setOnClickListener(new Window.OnClickListener() {
			public void onClick(Window w, InputEvent e) {
				m_Game.popMode();
				m_Game.popMode();
				m_Game.playMission(m_SelectedMission, 2);
			}
		});

		// Spacers of 20 dips separate the buttons, and layout runs before centring so the centred
		// size is the laid-out one.
		VerticalManager wManager = new VerticalManager("difficulty", 0);
		wManager.addChild(wNormal);
		wManager.addChild(new SpacerWindow(0, space));
		wManager.addChild(wHard);
		wManager.addChild(new SpacerWindow(0, space));
		wManager.addChild(wMental);
		wManager.layout();
		wManager.centerTo(m_wScreen);
		wManager.show();
		m_wScreen.addChild(wManager);

		m_wTabs = new Window[3];
		m_wTabs[0] = wNormal;
		m_wTabs[1] = wHard;
		m_wTabs[2] = wMental;

		// Initialise focus window
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		// m_idxFocus is never set before this, so focus starts at 0, the first button.
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		super.onUpdate();

		// Render
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob!=null) {
			rJob.enableSwapBuffers(true);
			m_Game.getUI().onRender(rJob);
			gd.pushJob(rJob);
		}

		return true;
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		m_wScreen.detatch();
	}

	@Override
	protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			GamePadEvent gpe = (GamePadEvent)e;
			boolean bHandled = false;

			switch (gpe.action) {
			case GamePadEvent.ACTION_PRESSED:
				int oldFocus = m_idxFocus;
				switch (gpe.button) {
				case GamePadEvent.BUTTON_B:
					m_wEscapeButton.onClick(gpe);
					return true;
				case GamePadEvent.BUTTON_DPAD_UP:
					// Clamped to 0..2: up from 0 gives min(-1, 2) = -1, then max(0, -1) = 0, so
					// focus stays put and no sound plays.
					m_idxFocus = Math.max(0, Math.min(m_idxFocus-1, m_wTabs.length-1));
					bHandled = true;
					break;
				case GamePadEvent.BUTTON_DPAD_DOWN:
					m_idxFocus = Math.max(0, Math.min(m_idxFocus+1, m_wTabs.length-1));
					bHandled = true;
					break;
				case GamePadEvent.BUTTON_DPAD_LEFT:
				case GamePadEvent.BUTTON_DPAD_RIGHT:
					// Swallowed without action
					return true;
				}

				// The navigation sound plays only when the clamp actually moved the focus.
				if (oldFocus!=m_idxFocus) {
					TanksUI ui = (TanksUI)m_Game.getUI();
					ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
				}
			}

			// Runs for every gamepad event not returned above, including releases and unhandled
			// buttons, so the focus window is retargeted and passed the current connection state.
			m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
			m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());

			// Only up and down stop here; other gamepad events still reach the base handler.
			if (bHandled)
				return true;
		}

		return super.onUIEvent(e);
	}

	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}

    private SpriteWindow            m_wScreen;
    private Window[]                m_wTabs;
    private FocusWindow             m_wFocus;

    private int                     m_idxFocus;

    private Mission                 m_SelectedMission;
}
