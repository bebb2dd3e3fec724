/*
 * Shared base for the game's modes. It keeps the game reference and, when FLAG_USE_ESCAPE_BUTTON
 * is set, adds a back-arrow button in onStart. That button is hidden and shown with focus and with
 * gamepad connection, detached on finish, and its clicks become onEscape. It also offers
 * loadMenuLevel, plus three render helpers that each allocate a scene job, fill it and push it to
 * the graphics device. They draw the UI alone, the world through the active camera, or the UI
 * through the active camera.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.Menu;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;

/**
 * Implements the base mode operations.
 */
public class BaseMode extends Mode implements ProgressListener,Window.OnClickListener {

	/**
	 * Mode flag:- Mode support escape through use of escape button.
	 */
	public final static int FLAG_USE_ESCAPE_BUTTON = (1<<0);

	/**
	 * Vertical position of the title, in dips.
	 */
	protected static final float TITLE_UNITS_POSY = 4.5f;
	
	/**
	 * Game this mode runs in; subclasses reach the UI, world, options and graphics device through
	 * it.
	 */
	protected TankRecon    m_Game;
	/**
	 * Null unless the escape flag was set when onStart ran, hence the null checks in the focus,
	 * finish and update handlers.
	 */
	protected SpriteButton m_wEscapeButton;	
	
	/**
	 * Constructor.
	 */
	public BaseMode(TankRecon theGame, String name) {
		// This constructor always asks for the escape button; use the other one to choose flags.
		super(theGame,name,FLAG_USE_ESCAPE_BUTTON);
		m_Game = theGame;
	}

	/**
	 * Constructor.
	 */
	public BaseMode(TankRecon theGame, String name, int flags) {
		super(theGame,name,flags);
		// NOTE: Flags need not include FLAG_USE_ESCAPE_BUTTON unless it is desired
		m_Game = theGame;
	}
	
	/**
	 * Ensure the menu world is setup.
	 */
	protected void loadMenuLevel() throws InterruptedException {
		World world = m_Game.getWorld();
		Level level = world.getLevel();
		// Loads the menu level only when there is no level or the current one is not a Menu, so
		// returning to a menu screen does not reload it. This mode is the progress listener, and
		// its tick does nothing here.
		if (level == null || (level instanceof Menu) == false) {
			level = Level.createLevel(m_Game,"menu",0);
			world.loadLevel(level,this);
		}
	}
	
	/**
	 * @see ProgressListener#progressTick
	 */
	@Override
	public void progressTick(int tick) throws InterruptedException {
	}
	
	/**
	 * Called to render the UI.
	 */
	protected void renderUI() throws InterruptedException {

		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();

		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		// A null job means none could be allocated, and this frame's drawing is skipped; the two
		// helpers below behave the same way.
		if (rJob != null) {
			rJob.enableSwapBuffers(true);
			m_Game.getUI().onRender(rJob);
			gd.pushJob(rJob);
		}	
	}

	/**
	 * Called to render the menu world.
	 */	
	protected void renderMenuWorld(int tick) throws InterruptedException {

		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();

		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob != null) {
			Camera camera = m_Game.getActiveCamera();
			rJob.enableSwapBuffers(true);
			rJob.pushCamera(camera);
			// Draws the world without the UI; whether alpha meshes are drawn follows the player's
			// options.
			rJob.enableWorldMeshes(true);
			rJob.enableWorldAlphaMeshes(m_Game.getOptions().isAlphaMeshesEnabled());
			m_Game.getWorld().onRender(rJob);
			gd.pushJob(rJob);
		}	
	}
	
	/**
	 * Called to render the menu UI.
	 */	
	protected void renderMenu(int tick) throws InterruptedException {
		
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob != null) {
			Camera camera = m_Game.getActiveCamera();
			UI ui = m_Game.getUI();
			rJob.enableSwapBuffers(true);
			rJob.pushCamera(camera);
			// Unlike renderMenuWorld, this draws only the UI, with the active camera pushed.
			ui.onRender(rJob);
			gd.pushJob(rJob);
		}
	}

	/** 
	 * @see Mode#onStart
	 */
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
					
		// Create escape button
		if ((m_Flags&FLAG_USE_ESCAPE_BUTTON) != 0) {
		
			TanksUI ui = (TanksUI)m_Game.getUI();	
		
			int leftMargin = (int)ui.hDipToPixels(0.8f);
			int toMargin   = (int)ui.hDipToPixels(0.0f);
	
			m_wEscapeButton = ui.createSpriteButton("back","back_arrow",null,null,64);
			m_wEscapeButton.scale(0.9f);
			m_wEscapeButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			m_wEscapeButton.setOffset(leftMargin,toMargin);
			m_wEscapeButton.setOnClickListener(this);
			ui.addChild(m_wEscapeButton);
		}
	}

	/**
	 * @see Mode#onLooseFocus
	 */
	@Override
	protected void onLooseFocus() {	
		super.onLooseFocus();
		if (m_wEscapeButton != null) {
			m_wEscapeButton.hide();		
		}
	}
	
	/**
	 * @see Mode#onGainFocus
	 */
	@Override
	protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();	
		if (m_wEscapeButton != null) {
			m_wEscapeButton.show();		
		}
	}
	
	/** 
	 * @see Mode#onFinish
	 */
	@Override
	protected void onFinish() {
		super.onFinish();		
		if (m_wEscapeButton != null) {
			m_wEscapeButton.detatch();
		}
	}
	
	/** 
	 * @see Mode#onUpdate
	 */
	@Override
	protected boolean onUpdate() throws InterruptedException,FileNotFoundException {
		
		// Ensure escape button is hidden when a game pad is connected
		if (m_wEscapeButton != null) {
			// Checked on every update, so connecting or disconnecting a pad toggles the button
			// without a focus change.
			if (m_Game.getApp().getGamePad().isConnected()) {
				m_wEscapeButton.hide();
			}
			else {
				m_wEscapeButton.show();
			}
		}
		
		return super.onUpdate();
	}
	
	/**
	 * @see Window.OnClickListener#onClick
	 */
	@Override
	public void onClick(Window	window,InputEvent event) {
		// Escape button pressed?
		if (window == m_wEscapeButton) {
			// onEscape's return value is not used here.
			onEscape();
		}
	}
}
