/*
 * Lists missions from the mission manager as horizontally scrolling pages, one MissionButton per
 * page, with a full-version overlay added only in lite builds. onStart builds the background, the
 * inherited page buttons, the mission strip and the overlay in that order. onUpdate eases the
 * strip toward the current page and renders a frame. Clicking a mission shows the overlay, opens
 * SelectDifficultyMode, or pops two modes and plays the mission at difficulty 0. Escape hides a
 * visible overlay first and otherwise pops this mode.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

/**
 * Select mission.
 */
public class SelectMissionMode extends PagedMode {

	/**
	 * Constructs a new SelectMissionMode.
	 */
	public SelectMissionMode(TankRecon theGame) {
		super(theGame, "SelectMissionMode");
	}

	private void makeMissions() {
		m_wSelection = new Window(null, 0);
		m_wSelection.setSize((int)(m_wScreen.getSize().x*0.65f), m_wPrevPageButton.getOffset().y);
		m_wSelection.centerTo(m_wScreen, 0);
		m_wScreen.addChild(m_wSelection);

		MissionManager missionManager = m_Game.getMissionManager();
		int numMissions = missionManager.getNumMissions();
		boolean bDevVersion = m_Game.getConfig().getBoolean("tanks.dev");

		m_wMissionManager = new HorizontalManager("select_mission", 0);
		// The array is sized for every mission but filled only up to m_NumPages, so hidden
		// missions leave null entries at the end and page i maps to the i-th listed mission.
		m_wMissions = new MissionButton[numMissions];

		for (int index = 0; index < numMissions; index++) {
			Mission mission = missionManager.getMissionByIndex(index);
			// Missions with flag 16 are only listed in the dev version
			if (bDevVersion || !mission.isFlagEnabled(16)) {
				MissionButton wMission = new MissionButton(mission);
				// Each button plus its two spacers spans the selection width, so page n sits n
				// widths along the strip.
				int space = (m_wSelection.getSize().x - wMission.getSize().x) >> 1;
				m_wMissionManager.addChild(new SpacerWindow(space, 0));
				m_wMissionManager.addChild(wMission);
				m_wMissionManager.addChild(new SpacerWindow(space, 0));

				m_wMissions[m_NumPages] = wMission;

				m_NumPages++;
			}
		}

		m_wMissionManager.layout();
		m_wMissionManager.setOffset(0, (m_wPrevPageButton.getOffset().y - m_wMissionManager.getSize().y) >> 1);
		m_wSelection.addChild(m_wMissionManager);
	}

	private void makeFullVersionOnly() {
		final UI ui = m_Game.getUI();

		// Without the tanks.lite flag m_wFullVersion stays null, which is why onEscape checks it
		// for null.
		if (m_Game.getConfig().getBoolean("tanks.lite")) {
			m_wFullVersion = new SpriteWindow("FullVersionOnly", 64);
			m_wFullVersion.setSize(m_wScreen.getSize());
			m_wFullVersion.setColor(0, 0, 0, 224);
			m_wFullVersion.hide();
			// Every pointer event on the overlay is consumed, and one with action 0 hides it.
			m_wFullVersion.setOnPointerListener(new Window.OnPointerEventListener() {
				@Override
				public boolean onPointerEvent(Window w, PointerEvent e) {
					if (e.action==0)
						w.hide();
					return true;
				}
			});

			SpriteWindow wFullVersionSprite = ui.createSpriteWindow(null, "menu_full_version", 0);
			wFullVersionSprite.centerTo(m_wFullVersion);
			m_wFullVersion.addChild(wFullVersionSprite);

			m_wScreen.addChild(m_wFullVersion);
		}
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		// Create UI
		UI ui = m_Game.getUI();
		m_wScreen = new SpriteWindow(m_Name, 0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(224, 224, 224, 255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		makePageButtons(m_wScreen);
		makeMissions();
		// The overlay is added after the mission strip, making it the later child of the screen.
		makeFullVersionOnly();

		m_IdxPage = 0;
		m_fOffset = 0;
		changePage(0);
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		super.onUpdate();

		int xDstOffset = -m_IdxPage*m_wSelection.getSize().x;
		// Eases 20% of the remaining distance per update: for page 2 at width 800 the target is
		// -1600, and the first step from 0 gives -320.
		m_fOffset = m_fOffset*0.8f + xDstOffset*0.2f;
		m_wMissionManager.setOffset((int)m_fOffset, m_wMissionManager.getOffset().y);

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
	protected boolean onEscape() {
		if (m_wFullVersion!=null && m_wFullVersion.isVisible())
			m_wFullVersion.hide();
		else m_Game.popMode();
		return true;
	}

	@Override
	protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			GamePadEvent gpe = (GamePadEvent)e;
			switch (gpe.action) {
			case GamePadEvent.ACTION_PRESSED:
				switch (gpe.button) {
				// Gamepad A clicks the button of the current page's mission.
				case GamePadEvent.BUTTON_A: m_wMissions[m_IdxPage].m_wButton.onClick(gpe); return true;
				}
				break;
			}
		}

		return super.onUIEvent(e);
	}

	private class MissionButton extends Window {
		Mission			m_Mission;
		SpriteButton	m_wButton;

		public MissionButton(Mission mission) {
			super(null, 0);
			m_Mission = mission;

			TanksUI ui = (TanksUI)m_Game.getUI();
			m_wButton = ui.createSpriteButton(mission.getName(), mission.getSpriteID(), null, null, 1);
			m_wButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			m_wButton.setOnClickListener(new OnClickListener() {
				public void onClick(Window w, InputEvent e) {
					// Flag 2: full version only; flag 4: difficulty can be chosen
					if (m_Mission.isFlagEnabled(2) && m_Game.getConfig().getBoolean("tanks.lite")) {
						// Only reached in lite builds, where the same flag check created the
						// overlay.
						m_wFullVersion.show();
					}
					else {
						m_SelectedMission = m_Mission;
						// SelectDifficultyMode's buttons pop two modes themselves, so this mode
						// stays below it on the stack until a difficulty is picked.
						if (m_SelectedMission.isFlagEnabled(Mission.FLAG_USES_DIFFICULTIES))
							m_Game.pushMode(new SelectDifficultyMode(m_Game, m_SelectedMission));
						else {
							m_Game.popMode();
							m_Game.popMode();
							m_Game.playMission(m_SelectedMission, 0);
						}
					}
				}
			});

			// The wrapper takes the button's size so the page spacing is worked out from the
			// button's width.
			setSize(m_wButton.getSize());
			addChild(m_wButton);
		}
	}

    private SpriteWindow			m_wScreen;
    private SpriteWindow			m_wFullVersion;

    private Mission					m_SelectedMission;

    private Window					m_wSelection;
    private HorizontalManager		m_wMissionManager;

    private MissionButton[]			m_wMissions;

    private float					m_fOffset;
}
