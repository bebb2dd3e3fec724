/*
 * Runs active gameplay: onStart builds a full-screen HUD window tree of status displays and touch
 * controls, places it in device-independent units scaled to the screen, mirrors the controls for
 * southpaw play and starts music. Each onUpdate frame polls the gamepad, swaps the touch controls
 * in or out, refreshes ammo and crosshair displays, steps the world, fills and submits a scene
 * job, then checks for level completion or player death. Focus changes only hide or show the HUD
 * and restore camera, audio and ads, while onFinish resets entities, detaches the HUD and stops
 * audio. Key presses, gamepad buttons and the pause button all end in Player.doFire or onEscape,
 * which pushes PausedMode on top of this mode.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.GamePad;
import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.ui.FireButton;
import com.syvolor.tanks.ui.HealthBar;
import com.syvolor.tanks.ui.NavBar;
import com.syvolor.tanks.ui.NumberWindow;
import com.syvolor.tanks.ui.QuickShotAmmo;
import com.syvolor.tanks.ui.Radar;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.ui.VirtualAnalogPad;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

/**
 * Game mode for active gameplay
 */
public final class GameMode extends BaseMode 
{                  
	/**
	 * Difficulty levels run from 0 to 2; DIFFICULTY_TOTAL is their count and DIFFICULTY_NAMES is
	 * indexed by the same values.
	 */
	public static final int    DIFFICULTY_NORMAL = 0;
	public static final int    DIFFICULTY_HARD   = 1;
	public static final int    DIFFICULTY_MENTAL = 2;
	public static final int    DIFFICULTY_TOTAL  = 3;
	public static final String DIFFICULTY_NAMES[] =
	{
		"Normal","Hard","Mental"
	};
	
	/**
	 * Crosshair tints; onUpdate alternates the visible crosshair between these two while the
	 * player has rapid fire.
	 */
	public static final Color CROSSHAIR_COLOR_NORMAL = new Color(50,204,102,128);
	public static final Color CROSSHAIR_COLOR_RAPID  = new Color(255,204,102,128);
   			
	/** Virtual analog pad */
	private VirtualAnalogPad m_AnalogPad;
	
	/** FPS window */
	private NumberWindow m_FPS;
	
	/** Fire button windows */
	private FireButton           m_FireButton;
	private FireButton           m_FireMissileButton;
	private NumberWindow         m_MissileAmmo;
	private QuickShotAmmo        m_QuickShotAmmo;
	/**
	 * Two precomputed Y offsets for the missile button: index 0 is its touch layout place above
	 * the fire button, index 1 its gamepad layout place below the quick-shot ammo display;
	 * onUpdate picks one each frame.
	 */
	private int                  m_MissileButtonPosY[] = new int[2];
	
	/** Heads up display window */
	private Window m_wHUD;
	
	/** Navigation bar */
	private NavBar m_wNavBar;
	
	/** Health bar */
	private HealthBar m_HealthBar;

	/** Shield bar */
	private HealthBar m_ShieldsBar;

	/** Score window */
	private NumberWindow m_ScoreValue;
	
	/** Radar overlay */
	private Radar m_Radar;

	/** Current crosshairs */
	private SpriteWindow                m_wCrosshairsNormal;
	/**
	 * Both crosshairs sit at the HUD center and only one is shown at a time, chosen each frame by
	 * whether quick-shot ammo remains.
	 */
	private SpriteWindow                m_wCrosshairsQuickShot;

	/**
	 * Create mode
	 * @param theGame Game instance
	 */
	public GameMode(TankRecon theGame) 
	{
		super(theGame,"GameMode",0);
	}
	
	@Override
	protected void onStart() throws InterruptedException,FileNotFoundException 
	{
		super.onStart();

		World         world    = m_Game.getWorld();
		TanksUI       ui       = (TanksUI)m_Game.getUI();
		Vector2i      vSize    = ui.getSize();
		// The reference scale sizes sprites and controls directly, while margins and offsets below
		// go through the DIP conversions.
		float         fScaleFactor = ui.getReferenceScale();
		Font	      fontScore = ui.createFont("q005000m24");
		Font          fontAmmo = ui.createFont("arialbd16");
		
		// Margins are converted separately for the horizontal and vertical axes, then truncated to
		// whole pixels.
		int navBottomMargin      = (int)ui.vDipToPixels(1.f);
		int pauseLeftMargin      = (int)ui.hDipToPixels(1.f);
		int pauseTopMargin       = (int)ui.vDipToPixels(1.f);
		int scoreTopMargin       = (int)ui.vDipToPixels(1.f);
		int scoreRightMargin     = (int)ui.hDipToPixels(1.f);
		int scoreBorder          = (int)ui.vDipToPixels(.03f);
		int scoreHorzPad         = (int)ui.hDipToPixels(1.6f);
		int scoreVertPad         = (int)ui.vDipToPixels(1.f);
		int healthLeftMargin     = (int)ui.hDipToPixels(1.f);
		int healthSpacing        = (int)ui.hDipToPixels(.5f);

		int padOffsetX           = (int)ui.hDipToPixels(4);
		int padOffsetY           = (int)ui.vDipToPixels(5);

		int fireOffsetX          = (int)ui.hDipToPixels(4);
		int fireOffsetY          = (int)ui.vDipToPixels(5.5f);
		
		int missileOffsetX       = (int)ui.hDipToPixels(4);
		int missileOffsetY       = (int)ui.vDipToPixels(2);
		
		// These are raw values scaled like the button sprites, not DIP conversions, because
		// m_MissileAmmo is a child of m_FireMissileButton and is placed inside the button.
		int missileAmmoOffsetX   = (int)(38 * fScaleFactor);
		int missileAmmoOffsetY   = (int)(41 * fScaleFactor);
		
		int qshotOffsetX         = (int)ui.hDipToPixels(1);
		int qshotOffsetY         = (int)ui.vDipToPixels(4);
				
		//---------
		// The HUD
		//---------

		m_wHUD = new Window("HUD",0);
		// The HUD spans the whole UI, and every gameplay window is its child, so hiding it in
		// onLooseFocus hides them all at once.
		m_wHUD.setSize(vSize);
		m_wHUD.show();
		ui.addChild(m_wHUD);
		
		//-------------------
		// Navigation Bar
		//-------------------
		m_wNavBar = new NavBar(m_Game,fScaleFactor);
		// Centered horizontally and bottom-aligned: y = screen height - bar height - margin.
		m_wNavBar.centerTo(m_wHUD,vSize.y - m_wNavBar.getSize().y - navBottomMargin);
		m_wHUD.addChild(m_wNavBar);

		//-------------------
		// Score Value
		//-------------------
		m_ScoreValue = new NumberWindow("Score",7,7);
		m_ScoreValue.setFont(fontScore);
		m_ScoreValue.setNumber(0);
		
		SpriteWindow wScoreBorder = new SpriteWindow(null,0);
		// The border box is the number window plus padding; a 100x30 number with 16x10 padding
		// gives a 116x40 box, right-aligned by the next line.
		wScoreBorder.setSize(m_ScoreValue.getSize().x + scoreHorzPad,m_ScoreValue.getSize().y + scoreVertPad);
		wScoreBorder.setOffset(vSize.x - wScoreBorder.getSize().x - scoreRightMargin,scoreTopMargin);
		wScoreBorder.setColor(0,0,0,96);
		m_wHUD.addChild(wScoreBorder);
		
		SpriteWindow wScoreBack = new SpriteWindow(null,0);
		// The inner box shrinks by scoreBorder on each side (the shift doubles it) and is
		// centered, so the outer sprite shows as a ring scoreBorder pixels wide.
		wScoreBack.setSize(wScoreBorder.getSize().x - (scoreBorder << 1),wScoreBorder.getSize().y - (scoreBorder << 1));
		wScoreBack.centerTo(wScoreBorder);
		wScoreBack.setColor(0,0,0,96);
		wScoreBorder.addChild(wScoreBack);
		
		m_ScoreValue.centerTo(wScoreBack);
		wScoreBack.addChild(m_ScoreValue);

		//-------------------
		// Health Bar
		//-------------------
		m_HealthBar = new HealthBar(
			m_Game.getSprite("ui_life_bar"),
			m_Game.getSprite("ui_life_bar_ticker_v2"),
			fScaleFactor);
		// Top-left, sharing its top margin with the score box on the right.
		m_HealthBar.setOffset(healthLeftMargin,scoreTopMargin);
		m_wHUD.addChild(m_HealthBar);
		
		//-------------------
		// Shields Bar
		//-------------------
		m_ShieldsBar = new HealthBar(
			m_Game.getSprite("ui_shield_bar"),
			m_Game.getSprite("ui_shield_bar_ticker_v2"),
			fScaleFactor);
		// Shields stack directly under the health bar, separated by healthSpacing.
		m_ShieldsBar.setOffset(
			m_HealthBar.getOffset().x,
			m_HealthBar.getOffset().y + m_HealthBar.getSize().y + healthSpacing);
		m_wHUD.addChild(m_ShieldsBar);

		//-------------------
		// Pause Button
		//-------------------
		m_wEscapeButton = ui.createSpriteButton(
			"pause",
			"pause_game",
			null,null,0x40);
		m_wEscapeButton.setColorAlpha(96);
		m_wEscapeButton.scale(1.f);
		m_wEscapeButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		// The pause button continues the left-hand column below the shields bar.
		m_wEscapeButton.setOffset(
			pauseLeftMargin,
			m_ShieldsBar.getOffset().y + m_ShieldsBar.getSize().y + pauseTopMargin);
		// Clicks reach onClick, which turns a click on this button into onEscape.
		m_wEscapeButton.setOnClickListener(this);
		m_wHUD.addChild(m_wEscapeButton);

		//-----------------------------
		// Player Controlled Windows
		//-----------------------------

		Options options = m_Game.getOptions();
		Player player = world.getPlayer();
		
		// The option adds to a 0.75 base before the reference scale applies; a control scale of
		// 0.25 at reference scale 2 gives 2.0.
		float fControlScale = fScaleFactor * (0.75f+options.getControlScale());

		//-----------------
		// Analog Pad (LB)
		//-----------------
		m_AnalogPad = new VirtualAnalogPad(m_Game,player,fControlScale);
		// Bottom-left by default; the southpaw block below moves it to the right edge.
		m_AnalogPad.setOffset(padOffsetX,vSize.y - padOffsetY - m_AnalogPad.getSize().y);
		m_AnalogPad.setColor(255,255,255,255);
		m_wHUD.addChild(m_AnalogPad);

		//---------------
		// Fire button
		//---------------
		m_FireButton = new FireButton(player,0);
		
		// Both states use the same sprite; the disabled state differs only by its color
		// (255,255,255,96).
		SpriteWindow spFireNormal = new SpriteWindow(null,0);
		spFireNormal.initFromSprite(m_Game.getSprite("ui_firebutton"));
		spFireNormal.scale(fScaleFactor);
		
		SpriteWindow spFireDisable = new SpriteWindow(null,0);
		spFireDisable.initFromSprite(m_Game.getSprite("ui_firebutton"));
		spFireDisable.scale(fScaleFactor);		
		spFireDisable.setColor(255,255,255,96);

		// State 0 is normal, state 1 is disabled
		m_FireButton.setStateWindow(0,spFireNormal);
		m_FireButton.setStateWindow(1,spFireDisable);
		// Bottom-right by default, with its bottom fireOffsetY above the screen edge.
		m_FireButton.setOffset(
			vSize.x - m_FireButton.getSize().x - fireOffsetX,
			vSize.y - fireOffsetY - m_FireButton.getSize().y);
		m_wHUD.addChild(m_FireButton);
				
		//---------------
		// Missile Button
		//---------------
		m_FireMissileButton = new FireButton(player,1);

		SpriteWindow spMissileNormal = new SpriteWindow(null,0);
		spMissileNormal.initFromSprite(m_Game.getSprite("ui_missle_v1_on_button"));
		spMissileNormal.scale(fScaleFactor);
		
		SpriteWindow spMissileDisable = new SpriteWindow(null,0);
		spMissileDisable.initFromSprite(m_Game.getSprite("ui_missle_v1_off_button"));
		spMissileDisable.scale(fScaleFactor);

		m_FireMissileButton.setStateWindow(0,spMissileNormal);
		m_FireMissileButton.setStateWindow(1,spMissileDisable);
		// Stacked above the fire button with a missileOffsetY gap; this Y becomes
		// m_MissileButtonPosY[0].
		m_FireMissileButton.setOffset(
			vSize.x - m_FireMissileButton.getSize().x - missileOffsetX,
			m_FireButton.getOffset().y - missileOffsetY - m_FireMissileButton.getSize().y);
		
		m_MissileAmmo = new NumberWindow("MissileAmmo",1,1);
		m_MissileAmmo.setFont(fontAmmo);
		// x = missileAmmoOffsetX - half width centers the digit on that X; the top sits half a
		// height below missileAmmoOffsetY.
		m_MissileAmmo.setOffset(
			missileAmmoOffsetX - (m_MissileAmmo.getSize().x>>1),
			(m_MissileAmmo.getSize().y>>1) + missileAmmoOffsetY);
		m_FireMissileButton.addChild(m_MissileAmmo);
		
		m_wHUD.addChild(m_FireMissileButton);

		// Southpaw mirrors only X: the pad goes to the right edge and both fire buttons to the
		// left edge. onUpdate later changes only the missile button's Y, so this mirrored X stays.
		if (options.isSouthpawEnabled())
		{
			m_AnalogPad.setOffset(vSize.x - m_AnalogPad.getSize().x - padOffsetX,m_AnalogPad.getOffset().y);
			m_FireButton.setOffset(fireOffsetX,m_FireButton.getOffset().y);
			m_FireMissileButton.setOffset(missileOffsetX,m_FireMissileButton.getOffset().y);
		}

		m_QuickShotAmmo = new QuickShotAmmo(
			m_Game.getSprite("ui_quickshot"),
			Player.MAX_AMMO_QUICKSHOT,
			fScaleFactor);
		// Right-aligned just below the score box.
		m_QuickShotAmmo.setPos(
			vSize.x - m_QuickShotAmmo.getSize().x - qshotOffsetX,
			wScoreBorder.getOffset().y + wScoreBorder.getSize().y + qshotOffsetY);
		m_wHUD.addChild(m_QuickShotAmmo);
		
		//----------------------
		// Store missile offset
		//----------------------
		m_MissileButtonPosY[0] = m_FireMissileButton.getOffset().y;
		// Stored after the southpaw block so both entries pair with the final X; the gamepad
		// position tucks the missile button below the quick-shot display.
		m_MissileButtonPosY[1] = m_QuickShotAmmo.getOffset().y + m_QuickShotAmmo.getSize().y + missileOffsetY;
				
		//--------------
		// Radar overlay
		//--------------
		m_Radar = new Radar(m_Game,fScaleFactor);
		// The radar is not added to the HUD; it is drawn each frame by m_Radar.onRender in
		// onUpdate, around the screen center set here.
		m_Radar.load();
		m_Radar.setOrigin(vSize.x>>1,vSize.y>>1);
		
		//-------------------
		// Center Crosshairs
		//-------------------
		m_wCrosshairsNormal = ui.createSpriteWindow("Crosshairs","ui_crosshairs",0);
		m_wCrosshairsNormal.setColor(CROSSHAIR_COLOR_NORMAL);
		m_wCrosshairsNormal.centerTo(m_wHUD);
		m_wHUD.addChild(m_wCrosshairsNormal);
		
		m_wCrosshairsQuickShot = ui.createSpriteWindow("CrosshairsQuickShot","ui_crosshairs_quickshot",0);
		m_wCrosshairsQuickShot.setColor(CROSSHAIR_COLOR_NORMAL);
		m_wCrosshairsQuickShot.centerTo(m_wHUD);
		m_wHUD.addChild(m_wCrosshairsQuickShot);
		
		// Initial choice only; onUpdate re-evaluates the visible crosshair every frame.
		m_wCrosshairsNormal.show();
		m_wCrosshairsQuickShot.hide(); 
		
		//------------
		// FPS Window
		//------------
		m_FPS = new NumberWindow("FPS",2,2);
		// Created hidden and placed below the pause button in the left column.
		m_FPS.hide();
		m_FPS.setFont(fontAmmo);
		m_FPS.setNumber(0);
		m_FPS.setOffset(
			m_ShieldsBar.getOffset().x, 
			m_wEscapeButton.getOffset().y + m_wEscapeButton.getSize().y + healthSpacing);
		m_wHUD.addChild(m_FPS);
		
		//--------------------
		// Init camera/audio
		//--------------------		
		m_Game.setActiveCamera(m_Game.getWorld().getLevel().getCamera());
		m_Game.showBannerAd(false);
		
		AudioDevice audioDevice = m_Game.getApp().getAudioDevice();
		// If the stored playlist ID is not found, playMusic still receives null, the same as with
		// playlists disabled. Volume is a percentage, so 75 becomes 0.75.
		if (options.isPlaylistEnabled())
		{
			AudioPlaylist playlist = audioDevice.findPlaylistID(options.getPlaylistID());
			if (playlist != null)
			{
				playlist.enableShuffle(options.isShuffleEnabled());
				playlist.setVolume(options.getMusicVolume() / 100.f);
			}
			audioDevice.playMusic(playlist);
		}
		else
			audioDevice.playMusic(null);
		
		// Clear any saved game
		m_Game.clearSaveGame(42);
		// Loaded at start so that onFinish can show it when gameplay ends.
		m_Game.loadInterstitialAd();		
	}
	
	@Override
	protected void onFinish() 
	{
		super.onFinish();
		// Entities are reset and the HUD detached, so the next onStart builds a fresh HUD.
		m_Game.getWorld().resetEntities();
		m_Game.getUI().removeChild(m_wHUD);
		
		AudioDevice audioDevice = m_Game.getApp().getAudioDevice();
		audioDevice.stopAll();
		m_Game.showInterstitialAd();
	}

	@Override
	protected void onGainFocus() 
	{
		// Mirrors onStart's camera, audio and banner setup when this mode regains the screen.
		m_wHUD.show();
		m_Game.setActiveCamera(m_Game.getWorld().getLevel().getCamera());
		m_Game.getApp().getAudioDevice().resumeAll();
		m_Game.showBannerAd(false);
	}

	@Override
	protected void onLooseFocus() 
	{
		m_wHUD.hide();
	}

	/**
	 * Get HUD window
	 */
	public Window getHUD() 
	{
		return(m_wHUD);
	}
	
	@Override
	protected boolean onUpdate() throws InterruptedException 
	{	
		World        world  = m_Game.getWorld();
		int          tick   = m_Game.getTick();
		Player       player = world.getPlayer();
		int          missilePosY;
        GamePad      gamepad = m_Game.getApp().getGamePad();
			
		// With a gamepad, stick axis 0 turns and negated axis 1 moves, and the touch pad and fire
		// button are hidden and no longer updated. The missile button stays visible but moves to
		// the gamepad position.
		if (gamepad.isConnected())
		{
			float fAxisX = gamepad.getAxis(0);
			float fAxisY = gamepad.getAxis(1);

			player.doTurn(fAxisX);
			player.doMove(-fAxisY);
			
			m_wEscapeButton.hide();
			m_AnalogPad.hide();
			m_FireButton.hide();
			missilePosY = m_MissileButtonPosY[1]; 
		}
		else
		{
			m_wEscapeButton.show();
			m_AnalogPad.show();
			m_FireButton.show();
			missilePosY = m_MissileButtonPosY[0]; 
			
			m_AnalogPad.onUpdate(tick);
			m_FireButton.onUpdate(tick); 
			m_FireMissileButton.onUpdate(tick);
		}
		
		// The button moves only when its target Y changes; markDirty makes its ammo child redraw
		// at the new place.
		if (m_FireMissileButton.getOffset().y != missilePosY)
		{
			m_FireMissileButton.setOffset(m_FireMissileButton.getOffset().x,missilePosY);
			m_MissileAmmo.markDirty();
		}
		// Ammo type 1 is missiles, 2 is quickshot
		m_MissileAmmo.setNumber(player.getAmmo(1));
		
		m_QuickShotAmmo.setAmmo(player.getAmmo(2));
		
		SpriteWindow wCrosshairs;
		// Any quick-shot ammo switches to the quick-shot crosshair, and the chosen window receives
		// the tint below.
		if (player.getAmmo(2) > 0)
		{
			m_wCrosshairsNormal.hide();
			m_wCrosshairsQuickShot.show();
			wCrosshairs = m_wCrosshairsQuickShot;
		}
		else
		{
			m_wCrosshairsNormal.show();
			m_wCrosshairsQuickShot.hide();
			wCrosshairs = m_wCrosshairsNormal;
		}
		
		if (player.isRapidFireEnabled())
		{
			// Ticks divisible by 6 set the rapid tint and other multiples of 3 the normal one, so
			// the color flips every 3 ticks (0 rapid, 3 normal, 6 rapid); other ticks keep the
			// last color.
			if (tick % 6 == 0)
				wCrosshairs.setColor(CROSSHAIR_COLOR_RAPID);
			else if (tick % 3 == 0)
				wCrosshairs.setColor(CROSSHAIR_COLOR_NORMAL);
		}
		else
			wCrosshairs.setColor(CROSSHAIR_COLOR_NORMAL);
		
		boolean bSimulate = true;
		if (bSimulate)
			world.onUpdate(tick);
	
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		Options        options = m_Game.getOptions();
	    		
		// If no scene job is available, this frame skips rendering, the HUD values and the level
		// checks, and still returns true.
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob != null)
		{
			rJob.enableSkybox(true);
			rJob.enableSwapBuffers(true);
			rJob.enableEntityLighting(options.isDynamicLightingEnabled());
			rJob.setShadowDetail(options.getShadowDetail());
			rJob.enableWorldMeshes(true);
			rJob.enableWorldAlphaMeshes(options.isAlphaMeshesEnabled());
			rJob.enableEntities(true);
			rJob.enableEffects(true);
			rJob.enableRadar(true);
			rJob.pushCamera(world.getLevel().getCamera());
			world.onRender(rJob);
			
			m_wNavBar.setHeading(player.getHeading());
			// Integer percentages, truncated: 37 health of 50 gives 3700 / 50 = 74.
			m_HealthBar.setPercentage((player.getHealth()*100) / player.getMaxHealth());
			m_ShieldsBar.setPercentage((player.getShields()*100) / player.getMaxShields());
			m_ScoreValue.setNumber(player.getScore());
			// The radar and then the UI are added after the world, so the HUD draws over the
			// scene.
			m_Radar.onRender(rJob);
								
			m_Game.getUI().onRender(rJob);
			// The job is submitted before the level checks, so the final frame is drawn before
			// completion or game over is handled.
			gd.pushJob(rJob);
			
			Level level         = world.getLevel();
			// Completion is tested first, so finishing the level wins over the player dying in the
			// same frame.
			boolean    bLevelComplete = level.isLevelComplete();
			if (bLevelComplete)
				level.onLevelComplete();
			else if (!player.isFlagEnabled(Entity.FLAG_ALIVE))
				level.onGameOver();
		}
		return(true);
	}
	
	@Override
	protected boolean onEscape() 
	{
		// PausedMode is pushed on top of this mode rather than replacing it.
		m_Game.pushMode(new PausedMode(m_Game));
		return(true);
	}
	
	@Override
	protected boolean onKeyEvent(KeyEvent e) 
	{
		// Only events of type 0 are handled here: key code 62 fires weapon 1 and 70 fires weapon
		// 0; all else goes to the base class.
		if (e.type == 0)
		{
			switch (e.keyCode)
			{
				case 62:
					m_Game.getWorld().getPlayer().doFire(1);
					return(true);
				case 70:
					m_Game.getWorld().getPlayer().doFire(0);
					return(true);
			}
		}
		return(super.onKeyEvent(e));
	}

	@Override
	public void onClick(Window w,InputEvent e) 
	{
		// The pause button pauses; onEscape's result is ignored here.
		if (w == m_wEscapeButton)
			onEscape();
		else
			super.onClick(w,e);
	}
	
	@Override
	protected boolean onUIEvent(UIEvent e)
	{
		if (e instanceof GamePadEvent)
		{
			Player player = m_Game.getWorld().getPlayer();
			GamePadEvent gpe = (GamePadEvent)e;
			// Only presses are handled: START pauses, A or L1 fires weapon 0, B or R1 fires weapon
			// 1. Other buttons and non-gamepad events pass to the base class.
			if (gpe.action == GamePadEvent.ACTION_PRESSED)
			{
				switch (gpe.button)
				{
					case GamePadEvent.BUTTON_START:
						onEscape();
						return(true);
						
					case GamePadEvent.BUTTON_A:
					case GamePadEvent.BUTTON_L1:
						player.doFire(0);
						return(true);
						
					case GamePadEvent.BUTTON_B:
					case GamePadEvent.BUTTON_R1:
						player.doFire(1);
						return(true);
				}
			}
		}
		return(super.onUIEvent(e));
	}
}
