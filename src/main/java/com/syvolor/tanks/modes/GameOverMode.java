/*
 * Runs the end-of-game screen: on start it builds a full-screen window holding a hidden "Game
 * Over" title and a hidden score summary, and makes an orbit camera attached to the player the
 * active camera. Each update advances a tick counter, steps the camera and the two reveal
 * animations, and renders the world, player and UI through one scene job. Once the counter passes
 * the finished duration, the high-score entry mode is pushed. Escape and clicks either move the
 * counter to that limit or force the pending animation to finish.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.ui.AnimShow;
import com.syvolor.tanks.ui.AnimWindow;
import com.syvolor.tanks.ui.NumberWindow;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.cameras.OrbitCamera;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

public final class GameOverMode extends BaseMode {

    private static final float      ORBIT_FINAL_DISTANCE    = 30.0f;
    private static final float      ORBIT_HEADING_SPEED     = 1.0f;
    private static final float      ORBIT_INITIAL_DISTANCE  = 5.0f;
    private static final float      ORBIT_SPEED             = 0.2f;

    private static final Color      GAMEOVER_COLOR          = new Color(255,  16,  16, 255);

    /**
     * Per-tick alpha increment that spreads 255 across the tick count of two seconds.
     */
    private static final float      FADEIN_STEP             = 255.0f / TankRecon.Seconds2Ticks(2.0f);
    private static final int        SHOW_GAMEOVER_DELAY     = TankRecon.Seconds2Ticks(2.0f);
    private static final int        SHOW_SUMMARY_DELAY      = TankRecon.Seconds2Ticks(10.0f);
    /**
     * Upper bound for m_Duration; the title waits two seconds, the summary ten, and the whole
     * screen thirty.
     */
    private static final int        FINISHED_DURATION       = TankRecon.Seconds2Ticks(30.0f);

    /**
     * Counts updates since onStart; escape and the final click jump it straight to
     * FINISHED_DURATION.
     */
    private int                     m_Duration;
    /**
     * Index 0 reveals the title and index 1 the summary; onClick depends on this order.
     */
    private AnimWindow[]            m_FadeAnims;
    private Window                  m_wScreen;

    public GameOverMode(TankRecon theGame) {
        super(theGame, "GameOverMode", 0);
    }

    /**
     * Reads the player's score from the world, so the world must already hold a player when this
     * runs.
     */
    private void makeScreens() {
        final UI ui = m_Game.getUI();

        m_wScreen = new Window("GameOverMode", 0);
        m_wScreen.setSize(ui.getSize());
        // Clicks on the background window are routed to this mode's onClick.
        m_wScreen.setOnClickListener(this);
        ui.addChild(m_wScreen);

        final VerticalManager wContent = new VerticalManager();
        m_wScreen.addChild(wContent);

        final Font fontGameOver = ui.createFont("ethnocentric48");
        final Font fontLabels   = ui.createFont("ethnocentric24");

        final TextWindow wGameOver = new TextWindow(null, 1);
        wGameOver.setText("Game Over");
        wGameOver.setFont(fontGameOver);
        wGameOver.setColor(GAMEOVER_COLOR);
        wGameOver.centerTo(m_wScreen);
        // Stays hidden until m_FadeAnims[0] reveals it.
        wGameOver.hide();
        wContent.addChild(wGameOver);
        wContent.addChild(new SpacerWindow(0, (int)ui.vDipToPixels(5.0f)));

        final VerticalManager wSummary = new VerticalManager(null, 1);
        wSummary.hide();
        wContent.addChild(wSummary);

        // SCORE
        {
            final HorizontalManager wScoreMgr = new HorizontalManager(null, 1);

            final TextWindow wScoreLabel = new TextWindow(null, 0);
            wScoreLabel.setFont(fontLabels);
            wScoreLabel.setText("Score:");

            final NumberWindow wScoreValue = new NumberWindow(null, 6, 7, 2);
            wScoreValue.setFont(ui.createFont("q005000m24"));
            // The score is read once, when the screen is built.
            wScoreValue.setNumber(m_Game.getWorld().getPlayer().getScore());

            wScoreMgr.addChild(wScoreLabel);
            // The gap between label and number is a sixth of the number window's width.
            wScoreMgr.addChild(new SpacerWindow(wScoreValue.getSize().x / 6, 0));
            wScoreMgr.addChild(wScoreValue);
            // Laid out before its size is read for the backing sprite.
            wScoreMgr.layout();

            final SpriteWindow wScoreBack = new SpriteWindow(null, 0);
            // Adds 10 pixels to each dimension, so centering leaves a 5-pixel margin; a 200x30 row
            // gets a 210x40 backing.
            wScoreBack.setSize(
                wScoreMgr.getSize().x + 10,
                wScoreMgr.getSize().y + 10);
            wScoreBack.setColor(0, 0, 0, 48);

            wScoreMgr.centerTo(wScoreBack);
            wScoreBack.addChild(wScoreMgr);

            wSummary.addChild(wScoreBack);
        }

        // Inner managers are laid out before the outer one, so wContent works from their final
        // sizes before it is centered.
        wSummary.layout();

        wContent.layout();
        wContent.centerTo(m_wScreen);

        m_FadeAnims                 = new AnimWindow[2];
        m_FadeAnims[0]              = new AnimFadinText     (wGameOver, SHOW_GAMEOVER_DELAY, FADEIN_STEP);
        m_FadeAnims[1]              = new AnimShow          (wSummary,  SHOW_SUMMARY_DELAY                                  );
    }

    @Override
    protected void onStart() throws InterruptedException, FileNotFoundException {
        super.onStart();

        // Resetting the counter and rebuilding the windows here lets each start run the full
        // timeline again.
        m_Duration = 0;
        makeScreens();

        final Player player = m_Game.getWorld().getPlayer();
        final OrbitCamera camera = new OrbitCamera(m_Game, "GameOver");
        // Copies the frustum settings of the current camera before this camera replaces it.
        camera.copyFrustumAttributes(m_Game.getActiveCamera());
        camera.setOrbitDistance(ORBIT_INITIAL_DISTANCE);
        camera.setOrbitFinalDistance(ORBIT_FINAL_DISTANCE);
        camera.setOrbitSpeed(ORBIT_SPEED);
        camera.setOrbitHeadingSpeed(ORBIT_HEADING_SPEED);
        camera.attach(player);
        m_Game.setActiveCamera(camera);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // Detaches the window tree that makeScreens added to the UI.
        m_Game.getUI().removeChild(m_wScreen);
    }

    @Override
    protected boolean onUpdate() throws InterruptedException {
        final World world = m_Game.getWorld();
        final Camera camera = m_Game.getActiveCamera();
        final int tick = m_Game.getTick();

        m_Duration++;
        // The test is strict: after escape sets the counter to FINISHED_DURATION, the next update
        // raises it by one and takes this branch.
        if ( m_Duration > FINISHED_DURATION ) {
            m_Game.pushMode(new EnterHighScoreMode(m_Game));
        }
        else {

            // UPDATE
            camera.onUpdate(tick);
            // Each animation counts its own delay, so the two reveals run at fixed times after
            // start.
            for ( int index = 0; index < m_FadeAnims.length; index++ ) {
                m_FadeAnims[index].onUpdate();
            }

            // RENDER
            final GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
            final Options options = m_Game.getOptions();
            // When no job is available, this tick skips rendering and the world update, while the
            // camera and animations have still advanced.
            final TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
            if ( rJob != null ) {
                rJob.enableSkybox(true);
                rJob.enableSwapBuffers(true);
                rJob.enableEntityLighting(options.isDynamicLightingEnabled());
                rJob.setShadowDetail(options.getShadowDetail());
                rJob.enableWorldMeshes(true);
                rJob.enableWorldAlphaMeshes(options.isAlphaMeshesEnabled());
                rJob.enableEntities(true);
                rJob.enableEffects(true);
                // The radar stays off on this screen, while the other layers follow the same
                // options as normal play.
                rJob.enableRadar(false);
                rJob.pushCamera(camera);

                world.onUpdate(tick);
                world.onRender(rJob);
                // The player is rendered by its own call, in addition to world.onRender.
                world.getPlayer().onRender(rJob);

                // The UI is rendered into the same job, after the world and the player.
                m_Game.getUI().onRender(rJob);
                gd.pushJob(rJob);
            }
        }

        return true;
    }

    @Override
    protected boolean onEscape() {
        // Skips straight to the end; the mode change happens on the next update.
        m_Duration = FINISHED_DURATION;
        return true;
    }

    @Override
    public void onClick(Window w, InputEvent e) {
        if ( w == m_wScreen ) {
            // Successive clicks first finish the title fade, then reveal the summary, and then end
            // the screen.
            if ( m_FadeAnims[0].isFinished() ) {
                if ( m_FadeAnims[1].isFinished() ) {
                    m_Duration = FINISHED_DURATION;
                }
                else {
                    m_FadeAnims[1].forceFinish();
                }
            }
            else {
                m_FadeAnims[0].forceFinish();
            }
        }
        else {
            // Clicks on any other window go to the base mode.
            super.onClick(w, e);
        }
    }
}
