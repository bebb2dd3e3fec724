/*
 * Shows the title loading screen and runs the game's main load synchronously in the first update.
 * The progress bar is redrawn from inside each progress callback. onUpdate returns false after
 * that one call, so the mode ends when loading completes, and onFinish removes the screen.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.ProgressBar;

import java.io.FileNotFoundException;

public final class LoadingMode extends BaseMode implements ProgressListener {
	/**
	 * Gap, in dip, between the bottom of the screen and the bottom of the progress bar.
	 */
	private static final int PROGRESS_BAR_BACK_POSY = 6;
	private SpriteWindow m_wBackground;
	private ProgressBar m_wProgressBar;

	public LoadingMode(TankRecon theGame) {
		super(theGame, "LoadingMode", 0);
	}
	
	// ProgressTick
	
	@Override
	public void progressTick(int tick) throws InterruptedException {
		// sleep(0) throws InterruptedException if the thread has been interrupted, so every tick
		// is a point where the load can be cancelled.
		Thread.sleep(0);
		
		m_wProgressBar.progress(tick);
		// Rendering here keeps the screen updating, because onUpdate is blocked in m_Game.load
		// until loading ends.
		renderUI();
	}
	
	// State

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		// Create loading background
		UI ui = m_Game.getUI();
		Vector2i vSize = ui.getSize();
		
		m_wBackground = new SpriteWindow("LoadingScreen", 0);
		m_wBackground.setColor(0, 0, 0, 255);
		m_wBackground.setOffset(0, 0);
		m_wBackground.setSize(vSize);
		
		SpriteWindow wImage = new SpriteWindow("LoadingScreen", 0);
		wImage.initFromSprite(m_Game.getSprite("loading_screen"));
		wImage.scaleUniformTo(m_wBackground);
		wImage.centerTo(m_wBackground);
		m_wBackground.addChild(wImage);

		SpriteWindow wTitle = ui.createSpriteWindow("Title", m_Game.getConfig().getBoolean("tanks.lite") ? "main_menu_title_lite" : "main_menu_title", 0);
		wTitle.centerTo(wImage, (int)ui.vDipToPixels(4.5f));
		wImage.addChild(wTitle);
		
		m_wProgressBar = new ProgressBar(m_Game, "ProgressBar", "loading_screen_loading_frame", "loading_screen_loading_bar", "loading_screen_loading_text");
		// The second argument is a vertical position: the screen height minus the dip margin minus
		// the bar height, which puts the bar's bottom near the screen bottom.
		m_wProgressBar.centerTo(wImage, m_wBackground.getSize().y - (int)ui.vDipToPixels(PROGRESS_BAR_BACK_POSY) - m_wProgressBar.getSize().y);
		wImage.addChild(m_wProgressBar);
		
		m_Game.getUI().addChild(m_wBackground);
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();		
		m_Game.getUI().removeChild(m_wBackground);
		// Clearing the fields drops this mode's references to the removed windows.
		m_wBackground = null;
		m_wProgressBar = null;
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		// Blocks until loading finishes; the "loading" texture is then unloaded and false is
		// returned to end the mode.
		m_Game.load(this);
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		gd.unloadObject(m_Game.getTexture("loading"));		
		return false;
	}

	@Override
	protected boolean onEscape() {
		// Escape triggers no action while loading.
		return true;
	}
}
