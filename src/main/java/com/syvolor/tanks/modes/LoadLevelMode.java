/*
 * Shows a loading screen with level objectives while a background thread loads the chosen level
 * into the world and reports progress through progressTick. onStart builds the screen, creates the
 * level and starts the thread. onUpdate renders each frame and shows a skip button once loading
 * reports completion. The mode ends when the thread has exited and the player has skipped or the
 * objectives window is done. onFinish starts the level only after disposing the objectives window.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.ui.ObjectivesWindow;
import com.syvolor.tanks.ui.ProgressBar;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public final class LoadLevelMode extends BaseMode implements ProgressListener {
	private Level m_Level;
	private Thread m_LoadThread;
	private Texture2D m_SceneTexture;
	/**
	 * Set by progressTick when tick 10 arrives, and read by onUpdate and onUIEvent to reveal the
	 * skip controls.
	 */
	private boolean m_bLoaded;
	/**
	 * Set by escape or the gamepad X button, and acted on only after the loading thread has
	 * exited.
	 */
	private boolean m_bSkip;
	private ObjectivesWindow m_wObjectives;
	private ProgressBar m_wProgressBar;
	private SpriteWindow m_wScreen;
	private SpriteButton m_wSkipButton;
	/**
	 * Shown instead of m_wSkipButton while a gamepad is connected.
	 */
	private SpriteButton m_wSkipButtonX;
	private String m_LevelName;
	private int m_Difficulty;

	public LoadLevelMode(TankRecon theGame, String levelName, int difficulty) {
		super(theGame, "LoadLevelMode", 0);
		m_LevelName = levelName;
		m_Difficulty = difficulty;
	}
	
	// ProgressTick
	
	@Override
	public void progressTick(int tick) {		
		m_wProgressBar.progress(tick);

		if (tick == 10) {
			m_bLoaded = true;
		}
	}

	// State

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		TanksUI ui = (TanksUI)m_Game.getUI();
		
		int progressPosY = (int)ui.vDipToPixels(5.0f);
		int objectiveHeight = (int)ui.vDipToPixels(60.0f);
		
		// Clears the world's entities before the new level is loaded into it.
		m_Game.getWorld().resetEntities();

		m_bLoaded = false;
		m_wScreen = new SpriteWindow("LoadLevel", 0);
		m_wScreen.setColor(0, 0, 0, 255);
		m_wScreen.setSize(ui.getSize());
		
		// Create background
		SpriteWindow wBackground = new SpriteWindow("background", 0);
		wBackground.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		wBackground.setSize(m_wScreen.getSize());
		m_wScreen.addChild(wBackground);

		// Create tab
		SpriteWindow wTab = ui.createSpriteWindow("tab", "loading_level_screen_tab", 0);
		wTab.setOffset(0, 0);
		wTab.setSize(m_wScreen.getSize().x, wTab.getSize().y);
		m_wScreen.addChild(wTab);
		
		// Create title
		SpriteWindow wTitle = ui.createSpriteWindow("title", "loading_level_objectives", 0);
		wTitle.centerTo(0, wTab);
		wTab.addChild(wTitle);
				
		// Create scene texture (GL_RGB, GL_LINEAR, GL_CLAMP_TO_EDGE)
		m_SceneTexture = new Texture2D();
		m_SceneTexture.setInternalFormat(6407);
		m_SceneTexture.setMinFilter(9729);
		m_SceneTexture.setMagFilter(9729);
		m_SceneTexture.setWrapS(33071);
		m_SceneTexture.setWrapT(33071);
		
		// Create objective window
		m_wObjectives = new ObjectivesWindow(m_Game, m_SceneTexture, m_wScreen.getSize().x, objectiveHeight);		
		m_wObjectives.centerTo(0, m_wScreen);
		m_wScreen.addChild(m_wObjectives);
										
		// Create progress bar
		m_wProgressBar = new ProgressBar(m_Game, "LoadLevel.ProgressBar", "loading_screen_loading_frame", "loading_screen_loading_bar", "loading_screen_loading_text");
		// Centres the bar horizontally and puts its bottom edge 5 dip above the screen bottom; a
		// 400-pixel bar on an 800-pixel screen gets x = 200.
		m_wProgressBar.setOffset((m_wScreen.getSize().x - m_wProgressBar.getSize().x) >> 1, m_wScreen.getSize().y - progressPosY - m_wProgressBar.getSize().y);
		m_wScreen.addChild(m_wProgressBar);
		
		// Create skip button
		m_wSkipButton = ui.createSpriteButton("skip", "loading_level_skip", null, null, 0);
		m_wSkipButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wSkipButton.setOnClickListener(this);
		m_wSkipButton.centerTo(m_wProgressBar);
		// The bar's offset is added to the centred offset so that the button, a child of m_wScreen
		// rather than of the bar, sits over the bar.
		m_wSkipButton.setOffset(m_wSkipButton.getOffset().x + m_wProgressBar.getOffset().x, m_wSkipButton.getOffset().y + m_wProgressBar.getOffset().y);
		m_wSkipButton.hide();
		m_wScreen.addChild(m_wSkipButton);
		
		// Create skip button with X
		m_wSkipButtonX = ui.createSpriteButton("skip", "loading_level_skipx", null, null, 0);
		m_wSkipButtonX.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wSkipButtonX.setOnClickListener(this);
		m_wSkipButtonX.centerTo(m_wProgressBar);
		m_wSkipButtonX.setOffset(m_wSkipButtonX.getOffset().x + m_wProgressBar.getOffset().x, m_wSkipButtonX.getOffset().y + m_wProgressBar.getOffset().y);
		m_wSkipButtonX.hide();
		m_wScreen.addChild(m_wSkipButtonX);
		
		// Create the level		
		m_Level = Level.createLevel(m_Game, m_LevelName, m_Difficulty);
		m_wObjectives.start(m_Level);
				
		// Start the loading process
		ui.addChild(m_wScreen);		
		m_wProgressBar.show();
		m_wSkipButton.hide();
		progressTick(0);
		m_bSkip = false;
		m_LoadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					m_Game.getWorld().loadLevel(m_Level, LoadLevelMode.this);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so it is not lost as the thread exits.
					Thread.currentThread().interrupt();
				}
			}
			
		});
		m_LoadThread.start();
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		m_wObjectives.dispose();
		// Level.onStart runs only as this mode finishes, after the objectives window is disposed.
		m_Level.onStart();
		m_Game.getUI().removeChild(m_wScreen);
		// This mode created the scene texture and releases it from the graphics device here.
		m_Game.getApp().getGraphicsDevice().unloadObject(m_SceneTexture);
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {		
		boolean keepRunning = true;
		if (m_bLoaded) {
			m_wProgressBar.hide();
			// Checked every frame, so connecting or disconnecting a gamepad after loading switches
			// which skip button is visible.
			if (m_Game.getApp().getGamePad().isConnected()) {
				m_wSkipButton.hide();
				m_wSkipButtonX.show();
			}
			else {
				m_wSkipButton.show();
				m_wSkipButtonX.hide();				
			}
		}		
		
		UI ui = m_Game.getUI();
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		
		// When allocSceneJob returns null, this frame is not drawn, but the exit checks below
		// still run.
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob != null) {
			rJob.enableEntities(true);
			rJob.enableSwapBuffers(true);
			ui.onRender(rJob);
			gd.pushJob(rJob);
		} 

		// The mode never ends while the loading thread is alive, even after a skip request.
		if (!m_LoadThread.isAlive()) {
			if (m_bSkip)
				keepRunning = false;
			else if (m_wObjectives.isDone())
				keepRunning = false;
		}
		
		return keepRunning;
	}

	@Override
	protected boolean onEscape() {
		m_bSkip = true;
		return true;
	}

	@Override
	public void onClick(Window w, InputEvent e) {		
		// Only m_wSkipButton is handled here, and it pops the mode directly rather than through
		// m_bSkip; clicks on m_wSkipButtonX go to the base handler.
		if (w == m_wSkipButton) {
			m_Game.popMode();
		}
		else {		
			super.onClick(w, e);
		}
	}

	@Override
	protected boolean onUIEvent(UIEvent e) {
		boolean handled = true;
		if (e instanceof GamePadEvent) {
			TanksUI ui = (TanksUI)m_Game.getUI();
			GamePadEvent gpe = (GamePadEvent)e;
			switch (gpe.action) {
			case GamePadEvent.ACTION_PRESSED :				
				switch (gpe.button) {
				// X requests a skip only after loading has reported completion, while A advances
				// the objectives until they are done.
				case GamePadEvent.BUTTON_X :
					if (m_bLoaded) {
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
						m_bSkip = true;
					}
					break;
				case GamePadEvent.BUTTON_A :
					if (!m_wObjectives.isDone()) {
						m_wObjectives.skipForward();
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
					}
					break;
				default :
					handled = super.onUIEvent(e);
					break;
				}				
				break;
			default :
				handled = super.onUIEvent(e);
				break;
			}
		}
		else
			handled = super.onUIEvent(e);
		return handled;
	}
}
