/*
 * Runs the pause screen. It switches between a map page, which shows the level map with a pointer
 * at the player, and an objectives page, which wraps an ObjectivesWindow. onStart builds both
 * pages under one black root window, plus a shared bottom bar with Save and Quit. It then places
 * the pointer from the player's world position, switches to map mode and pauses all audio.
 * switchModes keeps only the active page attached and puts the bottom bar on it. Each update moves
 * a focus frame over a 2x2 grid of buttons when a gamepad is connected, and pushes a render job.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.math.Recti;
import com.syvolor.odin.math.Vector2i;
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
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.ObjectivesWindow;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

public final class PausedMode extends BaseMode {
	
	//-----------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------
	
	private static final int MAP_MODE = 0;
	/**
	 * The two values of m_Mode. onUpdate's render switch handles only these.
	 */
	private static final int OBJECTIVES_MODE = 1;
	
	//-----------------------------------------------------------------------------------------------
	// Data
	//-----------------------------------------------------------------------------------------------
	
	private SpriteWindow m_wScreen;
	/**
	 * Both pages are children of m_wScreen until switchModes removes the inactive one.
	 */
	private SpriteWindow m_wScreenMap;
	private SpriteWindow m_wScreenObj;
	private SpriteButton m_wObjectivesButton;
	private SpriteButton m_wMapButton;
	private SpriteButton m_wSave;
	private SpriteButton m_wQuit;
	private SpriteWindow m_wMap;
	private SpriteWindow m_wMapPointer;
	/**
	 * Not added to either page when it is created; switchModes adds it to whichever page is
	 * active.
	 */
	private SpriteWindow m_wBottomBar;
	private ObjectivesWindow m_wObjectives;
	private FocusWindow m_wFocus;
	/**
	 * Focus grid column: 0 is the Map button on the top row or Save on the bottom, and 1 is the
	 * Objectives button or Quit. m_yFocus picks the row, 0 top and 1 bottom.
	 */
	private int m_xFocus;
	private int m_yFocus;
	
	private int m_Mode;
	/**
	 * Created in loadObjMode, given to ObjectivesWindow, and unloaded from the graphics device in
	 * onFinish.
	 */
	private Texture2D m_SceneTexture;
	
	//-----------------------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------------------
	
	public PausedMode(TankRecon theGame) {
		super(theGame, "PausedMode");
	}
		
	//-----------------------------------------------------------------------------------------------
	// loadMapMode
	//-----------------------------------------------------------------------------------------------

	private void loadMapMode(Window wScreen) {
		TanksUI ui = (TanksUI)m_Game.getUI();
		Vector2i vSize = ui.getSize();	

		// Create top bar
		SpriteWindow wTopBar = ui.createSpriteWindow("Map.TopBar", "pause_menu_top_bar", 0);
		wTopBar.setSize(vSize.x, wTopBar.getSize().y);
		wTopBar.setOffset(0, 0);
		wScreen.addChild(wTopBar);
		
		SpriteWindow wTopTab = ui.createSpriteWindow("Map.TopTab", "pause_menu_top_bar_tab", 0);
		// The tab is half the screen wide. This page passes x 0, while the objectives page passes
		// half the screen width.
		wTopTab.setSize(vSize.x >> 1, wTopTab.getSize().y);
		wTopTab.centerTo(0, wTopBar);
		wTopBar.addChild(wTopTab);

		SpriteWindow wMapLabel = ui.createSpriteWindow("Map", "pause_menu_map", 0);
		wMapLabel.centerTo(wTopTab);
		wTopTab.addChild(wMapLabel);
				
		m_wObjectivesButton = ui.createSpriteButton("Objectives", "pause_menu_objectives", null, null, 0);
		m_wObjectivesButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		// Centers the Objectives button in the right half. With width 800, a 400 tab and a 100
		// button: 400 + (400 - 100) / 2 = 550.
		m_wObjectivesButton.centerTo(
				(vSize.x >> 1) + ((wTopTab.getSize().x - m_wObjectivesButton.getSize().x) >> 1), 
				wTopTab);
		m_wObjectivesButton.setOnClickListener(this);
		wTopBar.addChild(m_wObjectivesButton);
		
		// Create frame
		int mapSize = (int)ui.vDipToPixels(70.0f);
		SpriteWindow wFrame = new SpriteWindow("Frame", 0);
		wFrame.initFromSprite(m_Game.getSprite("objective_frame"));
		wFrame.setSize(mapSize, mapSize);
		wFrame.centerTo(m_wScreen);
		wScreen.addChild(wFrame);
		
		// Create map canvas
		m_wMap = new SpriteWindow("PausedMap", 0);
		// The canvas is inset 2 pixels on every side of the frame: a 300 px frame gives a 296 px
		// canvas at (2,2).
		m_wMap.setSize(wFrame.getSize().x - 4, wFrame.getSize().y - 4);
		m_wMap.setOffset(2, 2);
		wFrame.addChild(m_wMap);
		
		// Create map pointer
		m_wMapPointer = ui.createSpriteWindow("Pointer", "pause_menu_arrow", 0);
		m_wMapPointer.setColor(0, 0, 255, 255);
		// The pointer is a child of the canvas, so the offset set in onStart is relative to the
		// canvas.
		m_wMap.addChild(m_wMapPointer);
	}
	
	//-----------------------------------------------------------------------------------------------
	// loadObjMode
	//-----------------------------------------------------------------------------------------------
	
	private void loadObjMode(Window wScreen) {
		TanksUI ui = (TanksUI)m_Game.getUI();
		Vector2i vSize = ui.getSize();
		// Height of the objectives panel: 60 vertical dips.
		int objectiveHeight = (int)ui.vDipToPixels(60.0f);

		// Create top bar
		SpriteWindow wTopBar = ui.createSpriteWindow("Obj.TopBar", "pause_menu_top_bar", 0);
		wTopBar.setSize(vSize.x, wTopBar.getSize().y);
		wTopBar.setOffset(0, 0);
		wScreen.addChild(wTopBar);
		
		SpriteWindow wTopTab = ui.createSpriteWindow("Obj.TopTab", "pause_menu_top_bar_tab", 0);
		wTopTab.setSize(vSize.x >> 1, wTopTab.getSize().y);
		wTopTab.centerTo(vSize.x >> 1, wTopBar);
		wTopBar.addChild(wTopTab);
		
		SpriteWindow wObjectivesLabel = ui.createSpriteWindow("Objectives", "pause_menu_objectives", 0);
		wObjectivesLabel.centerTo(wTopTab);
		wTopTab.addChild(wObjectivesLabel);
		
		m_wMapButton = ui.createSpriteButton("MapButton", "pause_menu_map", null, null, 0);
		m_wMapButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		// Here >> binds more loosely than -, so this is (tab width - button width) / 2. A 400 tab
		// and a 100 button give 150, centering Map in the left half.
		m_wMapButton.centerTo(wTopTab.getSize().x - m_wMapButton.getSize().x >> 1, wTopTab);
		m_wMapButton.setOnClickListener(this);
		wTopBar.addChild(m_wMapButton);

		// Make scene texture
		m_SceneTexture = new Texture2D();
		m_SceneTexture.setInternalFormat(6407);	// GL_RGB
		m_SceneTexture.setMinFilter(9729);		// GL_LINEAR
		m_SceneTexture.setMagFilter(9729);		// GL_LINEAR
		m_SceneTexture.setWrapS(33071);		// GL_CLAMP_TO_EDGE
		m_SceneTexture.setWrapT(33071);		// GL_CLAMP_TO_EDGE
		
		// Objectives window
		m_wObjectives = new ObjectivesWindow(m_Game, m_SceneTexture, vSize.x, objectiveHeight); 
		m_wObjectives.centerTo(wScreen);
		wScreen.addChild(m_wObjectives);
	}

	//-----------------------------------------------------------------------------------------------
	// switchModes
	//-----------------------------------------------------------------------------------------------
	
	private void switchModes(int mode) {
		m_Mode = mode;
		if (m_Mode == MAP_MODE) {
			// Only the active page stays under m_wScreen; the other is removed, and the bottom bar
			// is added to the active one.
			m_wScreen.addChild(m_wScreenMap);
			m_wScreen.removeChild(m_wScreenObj);
			m_wScreenMap.addChild(m_wBottomBar);
		} else {
			m_wScreen.addChild(m_wScreenObj);
			m_wScreen.removeChild(m_wScreenMap);
			m_wScreenObj.addChild(m_wBottomBar);

			// Each entry into objectives mode calls start on the ObjectivesWindow with the current
			// level.
			Level level = m_Game.getWorld().getLevel();
			m_wObjectives.start(level);
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	// onStart
	//-----------------------------------------------------------------------------------------------
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		TanksUI ui = (TanksUI)m_Game.getUI();
		Vector2i vSize = ui.getSize();
		AudioDevice audio = m_Game.getApp().getAudioDevice();
		
		// Main window
		m_wScreen = new SpriteWindow("PausedMode", 0);
		m_wScreen.setColor(0, 0, 0, 255);
		m_wScreen.setSize(vSize);
		
		// Create map screen
		m_wScreenMap = new SpriteWindow("Map", 0);
		m_wScreenMap.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		m_wScreenMap.setColor(255, 255, 255, 255);
		m_wScreenMap.setSize(vSize);
		m_wScreen.addChild(m_wScreenMap);
		// Both pages are attached here, and switchModes(MAP_MODE) at the end removes the
		// objectives page.
		loadMapMode(m_wScreenMap);
		
		// Create objectives screen
		m_wScreenObj = new SpriteWindow("Obj", 0);
		m_wScreenObj.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		m_wScreenObj.setColor(255, 255, 255, 255);
		m_wScreenObj.setSize(vSize);
		m_wScreen.addChild(m_wScreenObj);
		loadObjMode(m_wScreenObj);
		
		// Create the bottom bar
		m_wBottomBar = ui.createSpriteWindow(null, "pause_menu_bottom_bar", 0);
		// Anchored to the bottom: with a screen 480 high and a bar 64 high, y = 416. It is
		// attached later by switchModes.
		m_wBottomBar.setOffset(0, vSize.y - m_wBottomBar.getSize().y);
		m_wBottomBar.setSize(vSize.x, m_wBottomBar.getSize().y);
		
		// Create save button
		m_wSave = ui.createSpriteButton("save", "pause_menu_save", null, null, 0);
		m_wSave.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wSave.centerTo(m_wBottomBar);
		// After vertical centering in the bar, x is reset to center Save in the left half: width
		// 800 and a 120 button give (400 - 120) / 2 = 140.
		m_wSave.setOffset((((vSize.x >> 1) - m_wSave.getSize().x) >> 1), m_wSave.getOffset().y);
		m_wSave.setOnClickListener(this);
		m_wBottomBar.addChild(m_wSave);
		
		// Create quit button
		m_wQuit = ui.createSpriteButton("quit", "pause_menu_quit", null, null, 0);
		m_wQuit.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wQuit.centerTo(m_wBottomBar);
		// Quit mirrors Save in the right half: 400 + 140 = 540.
		m_wQuit.setOffset((vSize.x >> 1) + (((vSize.x >> 1) - m_wQuit.getSize().x) >> 1), m_wQuit.getOffset().y);
		m_wQuit.setOnClickListener(this);
		m_wBottomBar.addChild(m_wQuit);
		
		// Add main window
		ui.addChild(m_wScreen);
		
		// Set the map texture
		Level level = m_Game.getWorld().getLevel();
		Recti mapRect = level.getMapRect();
		Texture2D maptexture = (Texture2D)m_Game.getTexture(level.getMapTextureName());
		m_wMap.setTexture(maptexture);
		
		// Update map pointer
		Player player = m_Game.getWorld().getPlayer();
		// Elements 12 and 13 of the player's local matrix are read as the player's world x and y.
		float[] mLocal = player.getLocal().e;
		Vector2i vMapSize = m_wMap.getSize();
		float fOffsetX = (mLocal[12] - mapRect.x);
		float fOffsetY = (mLocal[13] - mapRect.y);
		// Normalizes to 0..1 inside the map rectangle, with v inverted. Example: rect x 0, width
		// 1000, player x 250 gives u 0.25, so the pointer sits at 50 on a 200 px canvas. A y at
		// 25% of the height gives v 0.75, or 150.
		float u = (fOffsetX / (float)mapRect.width);
		float v = 1.0f - (fOffsetY / (float)mapRect.height);
		int xOffset = (int)(vMapSize.x * u);
		int yOffset = (int)(vMapSize.y * v);
		// Half the pointer size is subtracted so its center, not its corner, sits on the computed
		// spot.
		m_wMapPointer.setOffset(xOffset - (m_wMapPointer.getSize().x >> 1), yOffset - (m_wMapPointer.getSize().y >> 1));
		m_wMapPointer.rotateLocal(player.getHeading());
		
		// Create focus window
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		m_wFocus.hide();

		// Reset focus
		m_xFocus = 1;
		m_yFocus = 0;
		
		// Show map mode
		switchModes(MAP_MODE);
		
		// Pause audio
		audio.pauseAll();
	}
	
	//-----------------------------------------------------------------------------------------------
	// onLooseFocus
	//-----------------------------------------------------------------------------------------------
	
	@Override
	protected void onLooseFocus() {
		super.onLooseFocus();
		// m_wScreen is null until onStart has run, hence the guard here and in onGainFocus.
		if (m_wScreen != null) {
			m_wScreen.hide();
		}
	}

	//-----------------------------------------------------------------------------------------------
	// onGainFocus
	//-----------------------------------------------------------------------------------------------

	@Override
	protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();
		if (m_wScreen != null) {
			m_wScreen.show();
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	// onFinish
	//-----------------------------------------------------------------------------------------------

	@Override
	protected void onFinish() {
		super.onFinish();
		// Detaches the root window and frees the scene texture made in loadObjMode.
		m_wScreen.detatch();
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		gd.unloadObject(m_SceneTexture);
	}
	
	//-----------------------------------------------------------------------------------------------
	// onUpdate
	//-----------------------------------------------------------------------------------------------

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		super.onUpdate();
		
		UI ui = m_Game.getUI();
		
		// Update focus
		if (m_Game.getApp().getGamePad().isConnected()) {
			Window wTarget;
			if (m_yFocus == 0) {
				if (m_xFocus == 0) {
					wTarget = m_wMapButton;
				} else {
					wTarget = m_wObjectivesButton;
				}
			} else {
				if (m_xFocus == 0) {
					wTarget = m_wSave;
				} else {
					wTarget = m_wQuit;					
				}
			}
			
			m_wFocus.setTargetWindow(wTarget);
			m_wFocus.show();
		} else {
			m_wFocus.hide();
		}
		
		// Render the scene
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		// allocSceneJob may return null. That frame then renders nothing, but the mode still
		// returns true.
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob != null) {
			rJob.enableSwapBuffers(true);
			switch (m_Mode) {
			case MAP_MODE:
				ui.onRender(rJob);
				gd.pushJob(rJob);			
				// In map mode the thread yields after every pushed frame.
				Thread.yield();
				break;
				
			case OBJECTIVES_MODE:
				// Only objectives mode enables entity rendering in the job.
				rJob.enableEntities(true);

				// Render
				ui.onRender(rJob);
				gd.pushJob(rJob);
				
				// Only yield once the objectives are done
				if (m_wObjectives.isDone()) {
					Thread.yield();
				}
				break;
			}
		}
		
		return true;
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
	// onClick (OnClickListener)
	//-----------------------------------------------------------------------------------------------

	@Override
	public void onClick(Window w, InputEvent e) {
		// Switching tabs moves top-row focus onto the tab button the new page shows: Map (x 0) on
		// the objectives page, Objectives (x 1) on the map page. Bottom-row focus is left alone.
		if (w == m_wObjectivesButton) {
			switchModes(OBJECTIVES_MODE);
			if (m_yFocus == 0) {
				m_xFocus = 0;
			}
		} else if (w == m_wMapButton) {
			switchModes(MAP_MODE);
			if (m_yFocus == 0) {
				m_xFocus = 1;
			}
		} else if (w == m_wSave) {
			// Opens the saved-games mode on top of this one, passing false where PlayGameMode's
			// load button passes true.
			m_Game.pushMode(new SavedGamesMode(m_Game, false));
		} else if (w == m_wQuit) {
			// Quit saves the game before returning to the main menu.
			m_Game.saveGame(42);
			m_Game.popToMainMenu();
		} else {
			super.onClick(w, e);
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	// onUIEvent
	//-----------------------------------------------------------------------------------------------
	
	@Override
	protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			TanksUI ui = (TanksUI)m_Game.getUI();
			GamePadEvent gpe = (GamePadEvent)e;
			
			if (gpe.action == GamePadEvent.ACTION_PRESSED) {
				int xDir = 0;
				int yDir = 0;
				
				switch (gpe.button) {
				case GamePadEvent.BUTTON_X:
					// Move the progress bar forwards
					if (m_wScreenObj.isVisible() && !m_wObjectives.isDone()) {
						m_wObjectives.skipForward();
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
					}
					break;

				case GamePadEvent.BUTTON_DPAD_LEFT:
					xDir = -1;
					break;

				case GamePadEvent.BUTTON_DPAD_RIGHT:
					xDir = 1;
					break;

				case GamePadEvent.BUTTON_DPAD_UP:
					yDir = -1;
					break;

				case GamePadEvent.BUTTON_DPAD_DOWN:
					yDir = 1;
					break;
					
				case GamePadEvent.BUTTON_START:
				// Start and B both leave the pause screen.
				case GamePadEvent.BUTTON_B:
					onEscape();
					return true;
				}
				
				// Check for X axis move
				if (m_yFocus == 1) {
					if (xDir == -1) {
						if (m_xFocus == 1) {
							ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
							m_xFocus = 0;
						}						
						return true;
					} else if (xDir == 1) {
						if (m_xFocus == 0) {
							ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
							m_xFocus = 1;
						}						
						return true;
					}
				}
				
				// Check for Y axis move
				if (yDir == -1) {
					if (m_yFocus == 1) {
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
						m_yFocus = 0;
						return true;
					}
				} else if (yDir == 1) {
					if (m_yFocus == 0) {
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
						m_yFocus = 1;
						return true;
					}
				}
			}
		}
		
		return super.onUIEvent(e);
	}
}
