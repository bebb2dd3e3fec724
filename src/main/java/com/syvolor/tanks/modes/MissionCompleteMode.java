/*
 * Shows "Mission Complete" in two lines that fade in one after the other, while an orbit camera
 * circles the player and sound effects are paused. onUpdate advances the camera and fade
 * animations and renders the scene each tick until a tick counter passes FINISHED_DURATION. Escape
 * jumps that counter to the end. onFinish replaces this mode with a GameMode topped by a
 * LoadLevelMode for the stored next level and difficulty.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.ui.AnimWindow;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.cameras.OrbitCamera;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

public final class MissionCompleteMode extends BaseMode {

	private static final Color TITLE_COLOR = new Color(56,107,139,255);
	private static final float ORBIT_INITIAL_DISTANCE = 5.0f;
	private static final float ORBIT_FINAL_DISTANCE = 30.0f;
	private static final float ORBIT_SPEED = 0.2f;
	private static final float ORBIT_HEADING_SPEED = 1.0f;

	/**
	 * Alpha added per tick, so a line goes from 0 to 255 over two seconds' worth of ticks.
	 */
	private static final float FADEIN_STEP = 255.0f / TankRecon.Seconds2Ticks(2.0f);

	private static final int SHOW_TITLE_DELAY = TankRecon.Seconds2Ticks(1.0f);
	private static final int FINISHED_DURATION = TankRecon.Seconds2Ticks(15.0f);

	private String m_NextLevel;
	private int m_LevelDifficulty;
	private int m_Duration;
	private AnimWindow[] m_FadeAnims;
	private Window m_wScreen;

	public MissionCompleteMode( TankRecon game, String nextLevel, int difficulty ) {
		super(game,"MissionCompleteMode");
		m_NextLevel = nextLevel;
		m_LevelDifficulty = difficulty;
	}

	private void makeScreens() {
		UI ui = m_Game.getUI();

		// Make window
		m_wScreen = new Window("MissionCompleteMode",0);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		// Generate content
		VerticalManager wContent = new VerticalManager();
		m_wScreen.addChild(wContent);

		Font fontTitle = ui.createFont("ethnocentric48");
		
		TextWindow wTitleLine1 = new TextWindow(null,1);
		wTitleLine1.setText("Mission");
		wTitleLine1.setFont(fontTitle);
		wTitleLine1.setColor(TITLE_COLOR);
		wContent.addChild(wTitleLine1);

		TextWindow wTitleLine2 = new TextWindow(null,1);
		wTitleLine2.setText("Complete");
		wTitleLine2.setFont(fontTitle);
		wTitleLine2.setColor(TITLE_COLOR);
		wContent.addChild(wTitleLine2);
		
		wContent.layout();
		wContent.centerTo(m_wScreen);

		// Setup fading animations
		m_FadeAnims = new AnimWindow[2];
		m_FadeAnims[0] = new AnimFadinText(wTitleLine1,SHOW_TITLE_DELAY,FADEIN_STEP);
		// The second line waits twice the delay, two seconds, so it starts fading one second after
		// the first.
		m_FadeAnims[1] = new AnimFadinText(wTitleLine2,SHOW_TITLE_DELAY<<1,FADEIN_STEP);
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		m_Duration = 0;

		// Make screens
		makeScreens();

		// Setup game camera
		Player player = m_Game.getWorld().getPlayer();
		OrbitCamera camera = new OrbitCamera(m_Game,"MissionComplete");
		// Copies the frustum settings of the current camera so the view does not change field of
		// view or clip range when the orbit starts.
		camera.copyFrustumAttributes(m_Game.getActiveCamera());
		camera.setOrbitDistance(ORBIT_INITIAL_DISTANCE);
		camera.setOrbitFinalDistance(ORBIT_FINAL_DISTANCE);
		camera.setOrbitSpeed(ORBIT_SPEED);
		camera.setOrbitHeadingSpeed(ORBIT_HEADING_SPEED);
		camera.attach(player);
		m_Game.setActiveCamera(camera);

		// All sound effects off..
		m_Game.getApp().getAudioDevice().pauseAll();
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		m_Game.getUI().removeChild(m_wScreen);
		// After this mode is popped, GameMode is pushed and then LoadLevelMode above it, so the
		// next level loads on top of the new game mode.
		m_Game.popMode();
		m_Game.pushMode(new GameMode(m_Game));
		m_Game.pushMode(new LoadLevelMode(m_Game,m_NextLevel,m_LevelDifficulty));
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {
		boolean result = false;
		World world = m_Game.getWorld();
		Camera camera = m_Game.getActiveCamera();

		// Update
		int tick = m_Game.getTick();
		// The post-increment compares before counting, so the sequence renders FINISHED_DURATION +
		// 1 updates, then returns false.
		if (m_Duration++ <= FINISHED_DURATION) {
			camera.onUpdate(tick);
			for (int index=0; index<m_FadeAnims.length; ++index) {
				m_FadeAnims[index].onUpdate();
			}
			result = true;

			// Render
			GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
			Options options = m_Game.getOptions();
			TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
			if (rJob != null) {
				rJob.enableSwapBuffers(true);
				rJob.enableSkybox(true);
				rJob.enableEntityLighting(options.isDynamicLightingEnabled());
				rJob.setShadowDetail(options.getShadowDetail());
				rJob.enableWorldMeshes(true);
				rJob.enableWorldAlphaMeshes(options.isAlphaMeshesEnabled());
				rJob.enableEntities(true);
				rJob.enableEffects(true);
				rJob.enableRadar(false);
				rJob.pushCamera(camera);
				world.onRender(rJob);
				world.getPlayer().onRender(rJob);
				m_Game.getUI().onRender(rJob);
				gd.pushJob(rJob);
			}
		}
		return result;
	}

	@Override
	protected boolean onEscape() {
		// Skip to the end of the sequence..
		m_Duration = FINISHED_DURATION;
		return true;
	}
}
