/*
 * Shows a black full-screen dialog with a "Resuming..." message and a progress bar while a save
 * stream is loaded into the world. onStart builds and attaches the dialog. onUpdate hands the
 * reader to the world's onLoadGame and passes this mode as the progress listener. Each
 * progressTick advances the bar and pushes a frame at once, so the screen changes while the load
 * runs. onFinish detaches the dialog, and an IOException sends the game back to the main menu.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.ProgressBar;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved game while showing a progress bar.
 */
public final class ResumeGameMode extends BaseMode implements ProgressListener {

	/**
	 * Constructs a new ResumeGameMode.
	 */
	public ResumeGameMode(TankRecon theGame, BinaryReader memFile) {
		super(theGame, "ResumeGameMode");

		m_SaveGame = memFile;
	}

	@Override
	public void progressTick(int tick) throws InterruptedException {
		// Update progress
		m_wProgressBar.progress(tick);

		// Display loading screen
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		// A null job means no frame is drawn for this tick, but the bar value is still stored and
		// shows on a later frame.
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob!=null) {
			rJob.enableSwapBuffers(true);
			m_Game.getUI().onRender(rJob);
			gd.pushJob(rJob);
		}
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		UI ui = m_Game.getUI();
		int bottomMargin = (int)ui.vDipToPixels(2);

		m_wDialog = new SpriteWindow("ResumeGame.ProgressBack", 0);
		m_wDialog.setColor(0, 0, 0, 255);
		m_wDialog.setSize(ui.getSize());

		Font font = ui.createFont("ethnocentric24");
		m_wMessage = new TextWindow("ResumeGame.Message", 0);
		m_wMessage.setFont(font);
		m_wMessage.setText("Resuming...");
		m_wMessage.centerTo(m_wDialog);
		m_wDialog.addChild(m_wMessage);

		m_wProgressBar = new ProgressBar(m_Game, "ProgressBar", "loading_screen_loading_frame", "loading_screen_loading_bar", "loading_screen_loading_text");
		// The offset puts the bar's bottom edge bottomMargin pixels above the screen bottom: a
		// 720-pixel screen, a 40-pixel bar and a 4-pixel margin give 676.
		m_wProgressBar.centerTo(m_wDialog, ui.getSize().y - m_wProgressBar.getSize().y - bottomMargin);
		m_wDialog.addChild(m_wProgressBar);

		m_Game.getUI().addChild(m_wDialog);
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		m_Game.getUI().removeChild(m_wDialog);
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {
		try {
			m_Game.getWorld().onLoadGame(m_Game, m_SaveGame, this);
		}
		catch (IOException ex) {
			// A failed read abandons the resume and goes to the main menu; the method returns true
			// here and false after a completed load.
			m_Game.popToMainMenu();
			return true;
		}
		return false;
	}

	@Override
	protected boolean onEscape() {
		// Escape takes no action here, unlike the menu modes, which pop themselves.
		return true;
	}

	private SpriteWindow			m_wDialog;
	private TextWindow				m_wMessage;
	private ProgressBar				m_wProgressBar;

	private BinaryReader			m_SaveGame;
}
