/*
 * Runs the tank game on top of the engine's Game base class. It wires app lifecycle callbacks,
 * loads all shared assets and entity definitions, steps game logic at a fixed 30 ticks per second,
 * and saves or resumes games. Modes on the base class's stack do the per-screen work: onUpdate
 * drives the current mode once per tick, and onUIEvent forwards input to it. load must run after
 * onAppCreate, because it uses the logger, UI and model cache set up there. A save body holds the
 * version, header, tick count and world state; it is XORed with a key and prefixed with an MD5
 * digest, and getSavedGameSlot reverses this before any header or resume read.
 */
package com.syvolor.tanks;

import com.syvolor.odin.App;
import com.syvolor.odin.Canvas;
import com.syvolor.odin.Game;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.NopRenderJob;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.security.DigestMD5;
import com.syvolor.odin.ui.AlertDialogBuilder;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.UIEventListener;
import com.syvolor.odin.utils.BufferUtils;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.odin.utils.FreeList;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.HighScoreData;
import com.syvolor.tanks.modes.LicenseMode;
import com.syvolor.tanks.modes.LoadLevelMode;
import com.syvolor.tanks.modes.LoadingMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.ProgressListener;
import com.syvolor.tanks.modes.ResumeGameMode;
import com.syvolor.tanks.modes.SplashScreenMode;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Bullet;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Exploding;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.ParticleEmitter;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;
import com.syvolor.tanks.world.entities.Spawner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements UIEventListener so that onAppCreate can register it next to the TanksUI and pass UI
 * events on to the current mode.
 */
public class TankRecon extends Game implements UIEventListener
{
	/**
	 * Count of logic ticks run so far, or the count restored from a save; it is written into saves
	 * and used for the FPS figure.
	 */
	private int m_Tick;
	/**
	 * Wall-clock time in ms at which the last tick was due. onUpdate steps it by one tick length,
	 * and onAppGainedFocus resets it to now.
	 */
	private long m_LastTickTime;
	private TanksUI m_UI;
	private Options m_Options;
	private Tweaks m_Tweaks;
	/**
	 * Pool of two TanksSceneJob render jobs; allocSceneJob blocks on it until one is free.
	 */
	private FreeList m_SceneJobs;
	/**
	 * Loaded models keyed by Model.name, filled by loadModel and read by findModel.
	 */
	private Hashtable m_MapModels;
	/**
	 * One entry per class record in entities.def, in file order; the entry is null for classes
	 * that yield no defines.
	 */
	private Vector m_EntityDefines;
	private World m_World;
	private MissionManager m_MissionManager;
	private HighScoreData m_HighScoreData;
	private Camera m_ActiveCamera;
	private Camera m_MenuCamera;
	private Logger m_Logger;    
	private RandomMT m_Random = new RandomMT();
    
	/**
	 * Ticks per second, measured over windows longer than 200 ms in onUpdate.
	 */
	private float m_fFPS;
	private int m_FPSTickLast;
	private long m_FPSTimeLast;
	/**
	 * Layout size the UI is scaled from; the actual canvas size is set separately in onAppCreate.
	 */
	public static final int UI_REFERENCE_WIDTH	 = 480;
	public static final int UI_REFERENCE_HEIGHT	 = 360;
	public static final double TICKS_PER_SEC	 = 30.0;
	/**
	 * About 33.33 ms per tick at 30 ticks per second.
	 */
	public static final double TICK_LENGTH_MS	 = 1000.0 / TICKS_PER_SEC;
	/**
	 * Slot number that serves as the file name of the autosave, written on save-state and when a
	 * state is handed to onAppCreate.
	 */
	public static final int SAVE_SLOT_RESUME	 = 42;
	/**
	 * Written first in every save body and compared on read; a file with any other value is
	 * treated as having no save.
	 */
	private static final int SAVEGAME_VERSION	 = 32;
	/**
	 * Used both as the XOR key over the save body and as extra digest input; a save written under
	 * one key fails the digest check under another.
	 */
	private static String SAVEGAME_ENCODING_KEY	 = "SAVEGAME_KEY_PLACEHOLDER";
	/**
	 * Set once a missing file aborts an update; onUpdate then returns early on every later call.
	 */
	private boolean m_bCriticalError;
    
    // Config variables:
	public static final String CONFIG_ADMOB = "tanks.admob";
	public static final String CONFIG_ADMOB_WIDTH = "tanks.admob.width";
	public static final String CONFIG_ADMOB_HEIGHT = "tanks.admob.height";
	public static final String CONFIG_ADMOB_INTERSTITIAL = "tanks.admob.interstitial";
	public static final String CONFIG_VERSION_LITE = "tanks.lite";
	public static final String CONFIG_VERSION_DEV = "tanks.dev";
	public static final String CONFIG_LICENSE_REQUIRED = "tanks.license_required";
	public static final String CONFIG_GLREADPIXELS_BROKEN = "tanks.glreadpixels_broken";
	public static final String CONFIG_LOWRES = "tanks.lowres";
    // Market config variables:
	public static final String CONFIG_ANDROID_MARKET = "android.market";
	public static final String CONFIG_AMAZON_APPSTORE = "android.amazon.appstore";

	/**
	 * Passes the config to the base constructor, then writes the app identity, orientation and
	 * audio source limit into that same config.
	 */
	public TankRecon(Properties config)
    {
		super(config);

		config.setProperty("app.name", "Tank Recon 3D");
		config.setProperty("app.title", "Tank Recon 3D");
		config.setProperty("app.copyright", "Copyright 2011 Sample Studio");
		config.setProperty("app.dir", "com/syvolor/tankrecon3d/");
        config.setInteger("display.orientation", 1);
        config.setInteger("audio.maxsources", 8);
    }

    public void onAppCreate(App app, Stream saveState)
    {
        super.onAppCreate(app, saveState);

        // Global config info:
        Properties config = getConfig();
        boolean bLite = config.getBoolean(CONFIG_VERSION_LITE);
		m_Logger = app.getLogger();
		m_Logger.info("VERSION_LITE: " + bLite);
		m_Logger.info("ANDROID_MARKET: " + config.getBoolean(CONFIG_ANDROID_MARKET));
		m_Logger.info("AMAZON_APPSTORE: " + config.getBoolean(CONFIG_AMAZON_APPSTORE));
		
        // Configure gamepad (disabled in the Lite version):
        app.getGamePad().enable(!bLite);
		
        // Initialize update timer:
        m_LastTickTime = 0;
        // Starting the last tick time at zero makes the first onUpdate run a tick at once and then
        // resync to the clock.
        m_Tick = 0;

        Canvas canvas = app.getCanvas();
		m_UI = new TanksUI(app);
		m_UI.setSize(canvas.getWidth(), canvas.getHeight());
        m_UI.setReferenceSize(UI_REFERENCE_WIDTH, UI_REFERENCE_HEIGHT);
        // Both the UI and this object listen for UI events; this object forwards them to the
        // current mode in onUIEvent.
        addUIEventListener(m_UI);
        addUIEventListener(this);

		m_Options = new Options(this);
		m_Options.load();

        // Create instance of 'tweaks':
        m_Tweaks = new Tweaks();
		
		// Fills both slots of the pool up front, and each job is given the list it belongs to;
		// allocSceneJob hands them out.
		m_SceneJobs = new FreeList(2);
		for (int idx=0; idx<m_SceneJobs.capacity(); idx++)
		{
			m_SceneJobs.setFree(idx, new TanksSceneJob(this, m_SceneJobs));
		}
		
        // If here is a resume game state, then put it into slot 42
        if (saveState != null)
        {
            // A state handed in by the platform is stored as the resume slot file, so
            // resumeGame(SAVE_SLOT_RESUME) reads it like any other save. Errors are only printed.
            FileStream fout = null;
            try 
            {
            	m_Logger.debug("TankRecon.onAppCreate: writing resume slot");
            	fout = getApp().getFileSystem().openFileWrite(FileRoot.TYPE_APP_STORE, Integer.toString(SAVE_SLOT_RESUME));
            	saveState.copyTo(fout);
            }
            catch (FileNotFoundException e1) 
            {
                e1.printStackTrace();
			}
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            finally
            {
                if (fout != null)
                    try { fout.close(); } catch (IOException e) {} 
            }
        }
        
        // Initialize caches:
        m_MapModels = new Hashtable();
        
        // Start the game in the splash mode:
        pushMode(new LicenseMode(this));
        // The splash screen, pushed last, sits on top of the stack and becomes the current mode;
        // the loading and license modes lie beneath it.
        pushMode(new LoadingMode(this));
        pushMode(new SplashScreenMode(this));
    }
    
    public void onAppActivated()
    {
    	super.onAppActivated();
    }
    
    public void onAppGainedFocus()
    {
    	super.onAppGainedFocus();
		// The last tick time is reset to now, so the time spent without focus is not replayed as
		// catch-up ticks.
		try
		{
			invoke(new Runnable()
			{
				public void run()
				{
					// Audio resumes only when a GameMode is current, but the game is unpaused in
					// every mode.
					Mode mode = getCurrentMode();
					if ((mode != null) && (mode instanceof GameMode))
						getApp().getAudioDevice().resumeAll();
					m_LastTickTime = System.currentTimeMillis();
					pause(false);
				}
			}, false);
		}
		catch (InterruptedException e)
		{
	    	// Restores the interrupt flag so code further up can still see it.
	    	Thread.currentThread().interrupt();
		}
    }
    
    /**
     * Writes the resume slot through saveGame rather than into the given writer, and only when a
     * GameMode is on the stack with a non-zero mode state.
     */
    public void onAppSaveState(BinaryWriter writer) 
    {
    	try {
			invoke(new Runnable()
			{
				public void run()
				{
					GameMode gameMode = getGameMode();
					if ((gameMode != null) && (gameMode.getModeState() != 0))
					{
						m_Logger.info("TankRecon.onAppSaveState: save game");
						saveGame(SAVE_SLOT_RESUME);
						m_Logger.info("TankRecon.onAppSaveState: done");
					}
				}
			}, true);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
    }

    public void onAppLooseFocus()
    {
    	super.onAppLooseFocus();

        // Don't pause during development:
        Properties config = getConfig();
        // With the dev flag set, losing focus leaves the game running and the audio playing.
        boolean bDev = config.getBoolean(CONFIG_VERSION_DEV);
        if (!bDev)
        {
			try
			{
				invoke(new Runnable()
				{
					public void run()
					{
						// Audio pauses only if the current mode is a GameMode, but the game is
						// paused in every mode.
						Mode mode = getCurrentMode();
						if ((mode != null) && (mode instanceof GameMode))
							getApp().getAudioDevice().pauseAll();
						pause(true);
					}
				}, true);
	        }
			catch (InterruptedException e)
			{
	        	Thread.currentThread().interrupt();
	        }
        }
    }
        
    public void onAppDeactivated()
    {
        super.onAppDeactivated();
    }
    
    public void onAppDestroy()
    {
        super.onAppDestroy();
    }
    
	public boolean onUIEvent(UIEvent e) throws InterruptedException, FileNotFoundException
	{
        // Returns false when the mode stack is empty; otherwise it returns whatever the current
        // mode's handler returns.
        Mode mode = getCurrentMode();
        
		return (mode!=null) && mode.handleUIEvent(e);
	}    
    
    public void resetGraphicsDevice(GraphicsDevice gd)
    {
    	super.resetGraphicsDevice(gd);

    	// Restores material and light 0 state after the base reset, using the colour arrays held
    	// by TanksSceneJob.
    	GL10 gl = gd.getGL10();
        
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, TanksSceneJob.GL_MATERIAL_AMBIENT, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, TanksSceneJob.GL_MATERIAL_DIFFUSE, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, TanksSceneJob.GL_MATERIAL_SPECULAR, 0);
		gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 96.0f);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, TanksSceneJob.GL_LIGHT0_AMBIENT, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, TanksSceneJob.GL_LIGHT0_DIFFUSE, 0);
    }
    
	/**
	 * Loads audio, atlases, textures, fonts, models, entity defines, the World, missions and high
	 * scores, in that order, and reports progress ticks up to 10 to the listener.
	 */
	public void load(ProgressListener listener) throws InterruptedException, FileNotFoundException
    {
		m_Logger.info("TankRecon.load:");
		
		// Progress counter; the texture loop adds one tick per eight textures, so a larger archive
		// raises it further.
		int tick = 0;
        TanksUI ui = (TanksUI)getUI();
        GraphicsDevice gd = getApp().getGraphicsDevice();
        
        getApp().getAudioDevice().loadAudioManifest(0, "audio.manifest");
        ui.loadSounds();
        m_Logger.debug("TankRecon.load: audio created.");
        
        // Load texture atlases:
        String[] files = {"ui4.atlas", "options.atlas", "hud.atlas", "preview.atlas", "particles.atlas"};
        for (int idx=0; idx<files.length; idx++)
        {
        	String name = files[idx];
        	Texture2D texture = loadAtlas(0, name);
        	gd.loadObject(texture);
        }
        listener.progressTick(tick++);
        m_Logger.debug("TankRecon.load: atlases loaded");
        
        Texture2D[] textures = loadTextureArchive(0, "global.textures");
        for (int idx=0; idx<textures.length; idx++)
        {
        	gd.loadObject(textures[idx]);
        	// Ticks at index 8, 16, 24 and so on, so 20 textures add two ticks.
        	if ((idx > 0) && (idx % 8 == 0))
        		listener.progressTick(tick++);
        }
        m_Logger.debug("TankRecon.load: textures loaded");

        loadFontManifest(0, "global.fonts");
        listener.progressTick(tick++);
        m_Logger.debug("TankRecon.load: fonts loaded");
        
        // tick is passed by value, so the ticks reported inside loadModelManifest do not advance
        // this counter; the fixed values 9 and 10 follow.
        Model[] models = loadModelManifest("global.models", tick, listener);
        for (int idx=0; idx<models.length; idx++)
        {
        	Model model = models[idx];
        	gd.loadObject(model);
        }
        m_Logger.debug("TankRecon.load: models loaded");
        listener.progressTick(9);
        
		loadClassDefines();
        
        // Create the game's World:
        m_World = new World(this);
        m_World.load();
        m_Logger.debug("TankRecon.load: World created");
        
        m_MissionManager = new MissionManager(this);

		m_HighScoreData = new HighScoreData(this);
		m_HighScoreData.load();

		m_Logger.debug("TankRecon.load: finished");
		listener.progressTick(10);
    }
    
    /**
     * Unloads the World, ignoring an interrupt, then drops the references to per-run objects.
     */
    public void unload()
    {
		m_Logger.info("TankRecon.unload:");
		
		if (m_World != null)
		{
			try { m_World.unload(); } catch (InterruptedException e) {}
			m_World = null;
		}

		m_Options = null;
		m_HighScoreData = null;
        m_MissionManager = null;
    	m_ActiveCamera = null;
		m_SceneJobs = null;
		m_MapModels = null;
    }
    
    /**
     * Waits up to timeout for a free job from the two-slot pool and acquires it. It returns null
     * when none frees up in time, so callers must check.
     */
    public SceneJob allocSceneJob(int timeout) throws InterruptedException
    {
    	SceneJob sceneJob = (SceneJob)m_SceneJobs.allocBlocking(timeout);
    	if (sceneJob != null)
    		sceneJob.acquire();
    	return sceneJob;
    }
    
    /**
     * Reads entities.def as a count followed by, for each class, a name and that class's data. It
     * hands the reader to the matching loadDefines, which must consume exactly its own bytes so
     * that the next name is read correctly.
     */
    public void loadClassDefines()
    {
		m_Logger.debug("TankRecon.loadClassDefines: entities.def");
		m_EntityDefines = new Vector<Entity.Define[]>();
		
		Stream fin = null;
		try
		{
			FileSystem fileSystem = getApp().getFileSystem();
			String fileName = "entities.def";

			try
			{
				fin = fileSystem.openFileRead(FileRoot.TYPE_RESOURCE,fileName);
			}
			catch( IOException e )
			{
				// If the uncompressed file is not found, try the compressed version:
				fin = new GZipStream(fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, fileName+".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader reader = new BinaryReader(fin);

			int numClasses = reader.readS32();
			for (int idxClass=0; idxClass<numClasses; idxClass++)
			{
				String className = reader.readString();

				Entity.Define[] defines = null;
				if (className.equals("Building"))
					defines = Building.loadDefines(this, reader);
				else
				if (className.equals("Bullet"))
					defines = Bullet.loadDefines(this, reader);
				else
				if (className.equals("EnemyPlane"))
					defines = EnemyPlane.loadDefines(this, reader);
				else
				if (className.equals("EnemyHelicopter"))
					defines = EnemyHelicopter.loadDefines(this, reader);
				else
				if (className.equals("EnemyTank"))
					defines = EnemyTank.loadDefines(this, reader);
				else
				if (className.equals("EnemyTower"))
					defines = EnemyTower.loadDefines(this, reader);
				else
				if (className.equals("Exploding"))
					defines = Exploding.loadDefines(this, reader);
				else
				if (className.equals("Obstacle"))
					defines = Obstacle.loadDefines(this, reader);
				else
				if (className.equals("ParticleEmitter"))
					defines = ParticleEmitter.loadDefines(this, reader);
				else
				if (className.equals("Pickup"))
					defines = Pickup.loadDefines(this, reader);
				else
				if (className.equals("Player"))
					defines = Player.loadDefines(this, reader);
				else
				if (className.equals("Spawner"))
					defines = Spawner.loadDefines(this, reader);
				else
				if (className.equals("Level"))
					Level.loadDefines(this, reader);
				else
				if ((className.equals("Enemy")) ||
					(className.equals("Entity")) ||
					(className.equals("Object")))
					defines = null;
				else
					throw new RuntimeException("TankRecon.loadClassDefines: class not found ["+className+"]", null);

				// An entry is added for every class, with null for Level, Enemy, Entity and
				// Object, so each position matches the record's place in the file. An unknown name
				// has already thrown and ended loading.
				m_EntityDefines.addElement(defines);
			}
		}
    	catch (FileNotFoundException e)
    	{
    		// Both failures become unchecked exceptions, so a bad defines file stops loading.
    		throw new RuntimeException("TankRecon.loadClassDefines: not found", e);
    	}
    	catch (IOException e)
    	{
    		throw new RuntimeException("TankRecon.loadClassDefines: error loading", e);
    	}
    	finally
    	{
    		if (fin != null)
				try { fin.close(); } catch (IOException e) {}
    	}
    }
    
     /**
      * Reads an int count and then that many model file names, loading each through loadModel. It
      * reports a progress tick at indices 0, 12, 24 and so on, starting from the passed tick.
      */
     public Model[] loadModelManifest(String manifestName, int tick, ProgressListener listener) throws InterruptedException
    {
		m_Logger.debug("TankRecon.loadModelManifest: " + manifestName);
		Model[] models = null;
		FileStream fin = null;
		try
		{
			fin = getApp().getFileSystem().openFileRead(FileRoot.TYPE_RESOURCE, manifestName);
			BinaryReader reader = new BinaryReader(fin);
			int numFiles = reader.readInt();
			models = new Model[numFiles];
			for (int idx=0; idx<numFiles; idx++)
			{
				String fileName = reader.readString();
				models[idx] = loadModel(fileName);
				if (idx % 12 == 0)
					listener.progressTick(tick++);
			}
		}
    	catch (FileNotFoundException e)
    	{
    		throw new RuntimeException("TankRecon.loadModelManifest: not found ["+manifestName+"]", e);
    	}
    	catch (IOException e)
    	{
    		throw new RuntimeException("TankRecon.loadModelManifest: error loading ["+manifestName+"]", e);
    	}
    	finally
    	{
    		if (fin != null)
				try { fin.close(); } catch (IOException e) {}
    	}
   	    return models;
    }
    
    /**
     * Opens the file as it is or, failing that, with .gz appended and decompressed. It loads one
     * Model and caches it under the model's own name, so a later model with the same name replaces
     * the earlier entry.
     */
    public Model loadModel(String fileName)
    {
		m_Logger.debug("TankRecon.loadModel: " + fileName);
		Stream stin = null;
		Model model = null;
		try
		{
			FileSystem fileSystem = getApp().getFileSystem();

			try
			{
				stin = fileSystem.openFileRead(FileRoot.TYPE_RESOURCE,fileName);
			}
			catch( IOException e )
			{
				// If the uncompressed file is not found, try the compressed version:
				stin = new GZipStream(fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, fileName+".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader memFile = new BinaryReader(stin);
			model = new Model();
			model.load(this, memFile);
			m_MapModels.put(model.name, model);
		}
    	catch (FileNotFoundException e)
    	{
    		throw new RuntimeException("TankRecon.loadModel: not found ["+fileName+"]", e);
    	}
    	catch (IOException e)
    	{
    		throw new RuntimeException("TankRecon.loadModel: error loading ["+fileName+"]", e);
    	}
    	finally
    	{
    		if (stin != null)
				try { stin.close(); } catch (IOException e) {}
    	}
	    return model;    	   	 	
    }
   
     /**
      * A null name returns null with no lookup; a name not in the cache throws, so every named
      * model must already have been loaded.
      */
     public Model findModel(String name)
    {
    	Model model = null;
    	if (name != null)
    	{
   	    	model = (Model)m_MapModels.get(name);
   	    	if (model == null)
   	    		throw new RuntimeException("TabkRecon.findModel: not found ["+name+"]", null);
    	}
    	return model;
    }
    
    public int getTick() { return m_Tick; }
    public float getFPS() { return m_fFPS; }
    public Options getOptions() { return m_Options; }
    public World getWorld() { return m_World; }
    public RandomMT getRand() { return m_Random; }
    public UI getUI() { return m_UI; }
    public MissionManager getMissionManager() { return m_MissionManager; }
    public HighScoreData getHighScoreData() { return m_HighScoreData; }
    public void setActiveCamera(Camera camera) { m_ActiveCamera = camera; }
    public Camera getActiveCamera() { return m_ActiveCamera; }
    public void setMenuCamera(Camera camera) { m_MenuCamera = camera; }
    public Camera getMenuCamera() { return m_MenuCamera; }
    
    /**
     * Hides the banner, then pushes GameMode with LoadLevelMode above it, so the level loader runs
     * first and the game mode is left underneath.
     */
    public void playMission(Mission mission, int playerDifficulty)
	{
		m_Logger.info("TankRecon.playMission: " + mission.toString());
		String levelName = mission.getFirstLevelName();
    	showBannerAd(false);
		pushMode(new GameMode(this));
		pushMode(new LoadLevelMode(this, levelName, playerDifficulty));
	}
    
    /**
     * Renders the current level camera's view into a 256 by 256 buffer of four bytes per pixel
     * (262144 bytes) and returns a heap copy for the save header.
     */
    public final byte[] renderSaveGame()
    {
	    GraphicsDevice gd = getApp().getGraphicsDevice();

		int cbImage = 256 * 256 * 4;  
		ByteBuffer sceneMem = DirectBuffer.allocateBuffer(cbImage);
        try 
    	{
			// Prepare the rendering job:
			TanksSceneJob rJob = (TanksSceneJob)allocSceneJob(1000);
			// The job is requested with a one-second wait, so it can be null if both pooled jobs
			// stay busy.
			if (rJob != null)
			{
				rJob.setViewport(0, 0, 256, 256);
				rJob.pushScreenShotBuffer(sceneMem);
				rJob.enableSkybox(true);
				rJob.enableEntityLighting(m_Options.isDynamicLightingEnabled());
				rJob.setShadowDetail(m_Options.getShadowDetail());
				rJob.enableWorldMeshes(true);
				rJob.enableWorldAlphaMeshes(m_Options.isAlphaMeshesEnabled());
				rJob.enableEntities(true);
				rJob.enableEffects(true);
				rJob.enableRadar(true);
				rJob.pushCamera(m_World.getLevel().getCamera());
				m_World.onRender(rJob);
				gd.pushJob(rJob);
				// The no-op job and waitEmpty make this thread wait until the device has run the
				// scene job, so the screenshot buffer is filled before it is read.
				gd.pushJob(new NopRenderJob());
				gd.waitEmpty();      
    		}
    		
    		// Copy the scene:
    		byte[] sceneBuffer = new byte[cbImage];
    		((Buffer)sceneMem).rewind();
    		// The rewind above sets the position back to zero, so this bulk get copies all 262144
    		// bytes from the start.
    		sceneMem.get(sceneBuffer);
    		DirectBuffer.freeBuffer(sceneMem);
        	return sceneBuffer;
    	} 
    	catch (InterruptedException e)
    	{
    		// An interrupt while waiting yields null instead of an image.
    		return null;
    	}
    }
    
    /**
     * Builds the body in memory as version, header, tick count and world state, then encodes it
     * and writes it to the slot's file. I/O errors are only logged at debug level.
     */
    public void saveGame(int slotNumber)
    {
		m_Logger.debug("TankRecon.saveGame: " + slotNumber);
		
		FileStream fout = null;
        try  
        {   
        	MemoryStream buffer = new MemoryStream(512);  // Initial capacity
        	BinaryWriter out = new BinaryWriter(buffer);
    		out.writeInt(SAVEGAME_VERSION);

    		Level level = m_World.getLevel();
    		Mission mission = m_MissionManager.findMission(level.getMissionName());
        	Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar months count from zero, so one is added.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            StringBuffer dateString = new StringBuffer();
            dateString.append(year);
            dateString.append("/");
            dateString.append(month);
            dateString.append("/");
            dateString.append(day);
            dateString.append(" ");
            // Hours, minutes and seconds are zero-padded to two digits but month and day are not;
            // hour 9, minute 5 and second 30 give 09:05:30.
            if (hour < 10)
            	dateString.append("0");
            dateString.append(hour);
            dateString.append(":");
            if (minute < 10)
            	dateString.append("0");
            dateString.append(minute);
            dateString.append(":");
            if (second < 10)
            	dateString.append("0");
            dateString.append(second);

            SaveGameHeader header = new SaveGameHeader();
    		// The header's version is the app version number from config, distinct from
    		// SAVEGAME_VERSION written before it.
    		header.version = getConfig().getInteger("app.version.number");
    		header.missionName = mission.getShortName();
    		// A level name is stored only for missions flagged as having levels; otherwise it is
    		// null.
    		header.levelName = (mission.isFlagEnabled(Mission.FLAG_HAS_LEVELS)) ? level.getShortName() : null;
    		header.dateString = dateString.toString();
    		// Renders the thumbnail now, which blocks on the graphics device.
    		header.imageBuffer = renderSaveGame();
    		header.save(out);
            
    		// The tick count sits right after the header; resumeGame reads it back from this
    		// position.
    		out.writeInt(m_Tick);

    		m_World.onSaveGame(out);

    		// Prepare and encode a memory stream:
    		buffer.setPosition(0);
    		// The position is reset first so that the digest in encodeStream covers the whole body
    		// from byte 0.
    		MemoryStream encoded = encodeStream(buffer, SAVEGAME_ENCODING_KEY.getBytes());
    		if (encoded != null)
    		{
		        // The slot number in decimal is the file name; slot 42 writes the file 42 in the
		        // app store.
		        fout = getApp().getFileSystem().openFileWrite(FileRoot.TYPE_APP_STORE, Integer.toString(slotNumber));
		        encoded.setPosition(0);
		        encoded.copyTo(fout);
    		}
        }
        catch( IOException ex )
        {
			m_Logger.debug("TankRecon.saveGame:", ex);
        }
        finally
        {
            if (fout != null )
                try { fout.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Reads the whole slot file into memory, checks and decodes it, and returns a reader placed
     * just after the version int. It returns null for a missing file, a digest mismatch, a version
     * other than SAVEGAME_VERSION, or any exception. The reader reads from the decoded memory
     * copy, so it stays usable after the file is closed.
     */
    private BinaryReader getSavedGameSlot(int slotNumber)
    {
        String fileName = Integer.toString(slotNumber);
    	FileStream fin = null;
        try
        {
	        fin = getApp().getFileSystem().openFileRead(FileRoot.TYPE_APP_STORE, fileName);
        	
			// Read the file into a memory stream:
			MemoryStream buffer = new MemoryStream(fin);

			// Decode the stream:
			MemoryStream decoded = decodeStream(buffer, SAVEGAME_ENCODING_KEY.getBytes());
			if (decoded != null)
			{
				decoded.setPosition(0);
				BinaryReader in = new BinaryReader(decoded);

				// Check the save game version:
				int version = in.readS32();			
				if (version == SAVEGAME_VERSION)
					return in;
        	}
        }
        catch (IOException e) 
        {
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (fin != null )
                try { fin.close(); } catch (IOException e) {}
        }
		return null;    	
    }
    
    /**
     * Reads only the header that follows the version; it returns null when the slot is unreadable
     * or the header fails to load.
     */
    public SaveGameHeader getSavedGameSlotHeader(int slotNumber)
    {
		try 
		{
			BinaryReader in = getSavedGameSlot(slotNumber);			
			if (in != null)
			{
				SaveGameHeader header = new SaveGameHeader();
				header.load(in);				
				return header;
			}
		} 
		catch (IOException e) 
		{
		}
		return null;
    }

	/**
	 * Reads the header to move past it and restores m_Tick. It then pushes GameMode with
	 * ResumeGameMode above it, handing over the reader positioned at the world state.
	 */
	public void resumeGame(int slotNumber)
	{
		try 
		{
			BinaryReader in = getSavedGameSlot(slotNumber);			
			if (in != null)
			{
				SaveGameHeader header = new SaveGameHeader();
				header.load(in);
						
		        // Restore the tick count:
				m_Tick = in.readInt();
				showBannerAd(false);
				pushMode(new GameMode(this));
				pushMode(new ResumeGameMode(this, in));				
				return;
			}
		} 
		catch (IOException e) 
		{
		}
		// Any failure pops the current mode instead of starting the game.
		popMode();
	}
	
	/**
	 * Deletes the slot's file; any exception from the removal is ignored.
	 */
	public void clearSaveGame(int slotNumber)
	{
		m_Logger.debug("TankRecon.clearSaveGame: clearing slot " + slotNumber);

		try
		{
			getApp().getFileSystem().removeFile(FileRoot.TYPE_APP_STORE,Integer.toString(slotNumber));
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Walks the mode stack from m_ModeTop down to index 0 and returns the topmost GameMode, or
	 * null if none is on the stack.
	 */
	public final GameMode getGameMode()
	{
		// Search the mode stack for a GameMode:
		for (int iMode=m_ModeTop; iMode>=0; iMode--)
		{
			Mode mode = m_ModeStack[iMode];
			if (mode instanceof GameMode)
				return (GameMode)mode;
		}
		return null;
	}
	
	/**
	 * Pops modes until a MainMenuMode is current or popMode returns null. The loop pops before it
	 * checks, so a main menu already on top is popped as well.
	 */
	public final void popToMainMenu()
	{
		while (popMode() != null)
		{
			if (getCurrentMode() instanceof MainMenuMode)
				break;
		}
	}
	
    /**
     * Runs at most one tick per call. When at least one tick length has passed since
     * m_LastTickTime, it refreshes the FPS figure, updates the current mode and advances the tick
     * count.
     */
    public void onUpdate() throws InterruptedException, FileNotFoundException
    {
        try {
			super.onUpdate();
			if (m_bCriticalError)	// Don't continue to update if we are in bogus state
				return;
			
	        long elapsedTime = System.currentTimeMillis();            
	        long timeDiff = elapsedTime - m_LastTickTime;
	        
	        // If enough time has elapsed, update the game:
	        if (timeDiff >= TICK_LENGTH_MS)
	        {
	        	// FPS is re-measured only after more than 200 ms have passed; for example, 7 ticks
	        	// over 233 ms gives 7000 / 233, about 30.0.
	        	long elapsedFPS = elapsedTime - m_FPSTimeLast;
	        	if (elapsedFPS > 200)
	        	{
	        		m_fFPS = (float)((m_Tick - m_FPSTickLast)*1000) / (float)elapsedFPS;
	        		m_FPSTimeLast = elapsedTime;
	        		m_FPSTickLast = m_Tick;
	        	}
	        	
	        	updateMode();
	        	
       			// Increment the tick count:
	            m_Tick++;

		    	// Advance by one tick, but resync to the current time when more
		    	// than four ticks behind, so a long pause doesn't trigger a burst of updates:
	            m_LastTickTime += TICK_LENGTH_MS;
	            elapsedTime = System.currentTimeMillis();
				// Example: with a last tick time of 1000 and a clock of 1200, the step makes it
				// 1033 (the compound assignment truncates to long). 1200 - 1033 = 167 exceeds
				// 133.3, so it jumps to 1200.
				if ((elapsedTime - m_LastTickTime) > (TICK_LENGTH_MS * 4))
					m_LastTickTime = elapsedTime;
	        }
		}
        catch (FileNotFoundException e)
        {
        	// The flag is set first so that later onUpdate calls stop before touching the game
        	// while the dialog is shown; dismissing the dialog quits the app.
        	m_bCriticalError = true;
        	AlertDialogBuilder alert = getApp().createAlertDialogBuilder();
        	alert.setTitle("Critical Error: file not found!");
        	alert.setMessage("This could be caused by an invalid install or low memory. If the problem persists try one of the following:\n1) Reboot your device.\n2) Remove the application and reinstall.");
        	alert.addButton("QUIT");
        	alert.show(new AlertDialogBuilder.Listener()
			{
				public boolean onDismissed(String buttonPressed) 
				{
					getApp().quit();
					return false;
				}
			});
        }
	}
	
	public void startVibrate(int milliseconds)
	{
		// Vibrates only when vibration is enabled in the options.
		if (m_Options.isVibrateEnabled())
			getApp().vibrate(milliseconds);
	}
	
	/**
	 * Scales the requested volume by the effects volume option, read as a percentage: an option of
	 * 50 and an fVolume of 0.8 play at 0.4. At 0 or below nothing plays and -1 is returned;
	 * otherwise the audio device's source id is returned.
	 */
	public int playEffect(int idBuffer, float fVolume, boolean bLoop, int priority)	
	{
		// Get current effects volume:
		int effectsVolume = m_Options.getEffectsVolume();

		int idSource = -1;
		if (effectsVolume > 0)
		{
			float fEffectsVolume = effectsVolume / 100.0f; 
			idSource = getApp().getAudioDevice().play(idBuffer, fVolume * fEffectsVolume, bLoop, priority);
		}
		return idSource;
	}
	
	/**
	 * These hooks do nothing in this class.
	 */
	public void openPurchaseLink() {} 	
	public void showBannerAd(boolean bShow) {}
	public void loadInterstitialAd() {}
	public void showInterstitialAd() {}
	public void openPurchaseTankrecon2() {} 

	/**
	 * Truncates toward zero: 1.5 s gives 45 ticks, and 0.05 s gives 1.5, stored as 1.
	 */
	public static final int Seconds2Ticks(float fSeconds) 
	{ 
		return ((int)(fSeconds * (float)TICKS_PER_SEC));
	}
	
	/**
	 * Spreads a per-second amount over one tick: 60 per second becomes 2 per tick.
	 */
	public static final float SecondsPerTick(float fValue) 
	{ 
		return (fValue / (float)TICKS_PER_SEC);
	}
	
	/**
	 * XORs the body in place with the key, then hashes the XORed bytes from the current position
	 * together with the key. It returns a new stream holding the digest as a string followed by
	 * the XORed body; the source stream's bytes stay changed.
	 */
	public static final MemoryStream encodeStream(MemoryStream srcStream, byte[] key) throws IOException
	{
		BufferUtils.xorBuffer(srcStream.getBuffer(), srcStream.getLength(), key, key.length, srcStream.getBuffer());
        DigestMD5 md5 = new DigestMD5();
		md5.reset();
		md5.update(srcStream.getBuffer(), srcStream.getPosition(), srcStream.getLength());
		md5.update(key);
		
		// Create a new buffer with the MD5 followed by the body:
		MemoryStream dstBuffer = new MemoryStream(srcStream.getLength()-srcStream.getPosition()+64);
		BinaryWriter out = new BinaryWriter(dstBuffer);
		out.writeString(md5.digestString());
		dstBuffer.write(srcStream.getBuffer(), 0, srcStream.getLength());
		
		return dstBuffer;
	}

	/**
	 * Reverses encodeStream: it reads the digest string, copies the remaining bytes into a new
	 * stream, hashes them with the key, and XORs them back only if the digest matches. A mismatch
	 * returns null, which getSavedGameSlot treats as no save.
	 */
	public static final MemoryStream decodeStream(MemoryStream srcStream, byte[] key) throws IOException
	{
		// Extract the MD5 from the beginning of the file:
		BinaryReader in = new BinaryReader(srcStream);
		String md5String = in.readString();
		
		// Extract the body:
		int cbBuffer = srcStream.getLength() - srcStream.getPosition();
		MemoryStream dstStream = new MemoryStream(cbBuffer);
		dstStream.write(srcStream.getBuffer(), srcStream.getPosition(), cbBuffer);

        // Verify the MD5:
        DigestMD5 md5 = new DigestMD5();
        md5.reset();
        md5.update(dstStream.getBuffer());
        md5.update(key);
        String calcString = md5.digestString();
        
		// Decode the data if things seem legit:
        if (calcString.equals(md5String))
        {
			BufferUtils.xorBuffer(dstStream.getBuffer(), cbBuffer, key, key.length, dstStream.getBuffer());
        }
        else
        {
        	dstStream = null;
        }
        
        return dstStream;
	}
}
