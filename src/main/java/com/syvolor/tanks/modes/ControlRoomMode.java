/*
 * Runs menu screens that sit in the 3D menu world. onStart creates a hidden full-screen background
 * and points the menu camera at a named world flag, either placing it there or starting a flight.
 * Each update advances the camera and draws only the world while it is still transitioning. After
 * that it shows the background once and switches to drawing the UI. Subclasses add their widgets
 * to getScreen after calling onStart here.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;

/**
 * Implements a mode to control menu operations.
 */
public class ControlRoomMode extends PagedMode {

	/**
	 * State: Camera transitioning to the start flag.
	 */
	static final int STATE_CAMERA_TRANSITION = 0;
	/**
	 * State: Showing the screen.
	 */
	static final int STATE_SHOWING = 1;
	
	protected SpriteWindow m_wScreen;
	
	private String  m_StartFlag;	
	private int     m_State;
	private boolean m_bStartShowing;
	
	/**
	 * Constructor.
	 */
	public ControlRoomMode(TankRecon game, String name, String startFlag, boolean bStartShowing) {
		super(game,name);
		m_StartFlag     = startFlag;
		m_bStartShowing = bStartShowing;
	}
	
	/**
	 * @see Mode#onStart
	 */
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		UI ui = m_Game.getUI();
		
		// Create background
		m_wScreen = new SpriteWindow(m_Name,0);
		// Hidden until the camera transition ends, so child widgets stay invisible during the
		// flight.
		m_wScreen.hide();
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(0xE0,0xE0,0xE0,0xFF);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		// Create menu
		loadMenuLevel();
		Camera camera = m_Game.getMenuCamera();						
		WorldFlag flag = m_Game.getWorld().getLevel().findWorldFlag(m_StartFlag);
		if (m_bStartShowing) {
			camera.loadFromWorldFlag(flag);
		}				
		else {
			camera.transitionToWorldFlag(flag);
		}
		m_Game.setActiveCamera(camera);				
		// Starts in the transition state even when the camera was placed directly; the first
		// update that finds the camera not transitioning shows the screen.
		m_State = STATE_CAMERA_TRANSITION;
	}
	
	/**
	 * @see Mode#onLooseFocus
	 */
	@Override
	protected void onLooseFocus() {	
		super.onLooseFocus();
		if (m_wScreen != null) {
			m_wScreen.hide();		
		}
	}
	
	/**
	 * @see Mode#onGainFocus
	 */
	@Override
	protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();	
		if (m_wScreen != null) {
			m_wScreen.show();		
		}
	}
	
	/** 
	 * @see Mode#onFinish
	 */
	@Override
	protected void onFinish() {
		super.onFinish();
		// No null check here: this relies on onStart having created the screen.
		m_wScreen.detatch();
	}

	/**
	 * Called when the camera transition is done.
	 */
	private void onTransitionDone(int tick) throws InterruptedException {			
		// Show menu screen
		m_wScreen.show();
		m_State = STATE_SHOWING;	
		renderMenu(tick);
	}
		
	/** 
	 * @see Mode#onUpdate
	 */
	@Override
	protected boolean onUpdate() throws InterruptedException,FileNotFoundException {
		super.onUpdate();
		
		int tick      = m_Game.getTick();
		Camera camera = m_Game.getActiveCamera();
		
		// The camera is advanced before the state check, so the transition test sees this tick's
		// camera update.
		camera.onUpdate(tick);
		
		switch(m_State) {
		case STATE_CAMERA_TRANSITION:
			if (camera.isTransitioning()) {
				renderMenuWorld(tick);
			}
			else {
				onTransitionDone(tick);
			}
			break;
		case STATE_SHOWING:
			renderMenu(tick);
			break;
		}
		
		return true;	
	}
		
	/**
	 * @see Mode#onEscape
	 */
	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}
	
	/**
	 * Returns the screen used by this mode.
	 */
	public Window getScreen() {
		return m_wScreen;
	}
}
