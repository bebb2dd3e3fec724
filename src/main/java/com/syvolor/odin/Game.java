package com.syvolor.odin;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.graphics.SpriteAnim;
import com.syvolor.odin.graphics.Texture;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.lua.OdinLua;
import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.UIEventListener;
import com.syvolor.odin.utils.Properties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.luaj.vm2.LuaValue;

/**
 * This is the core game object.  The game object is a singleton that
 * holds all general graphics data.
 */
@SuppressWarnings("unchecked")
public abstract class Game implements AppListener, Runnable
{
	/**
	 * Wraps a queued runnable with a completion flag for invoke(..., true) to wait on; the flag is
	 * written and read only under the update-thread monitor.
	 */
	private static class RunnableRec
	{
		private Runnable m_Object;
		private boolean m_bComplete;
		
		RunnableRec(Runnable obj)
		{
			m_Object = obj;
			m_bComplete = false;
		}
		
		public boolean hasCompleted()
		{
			return m_bComplete;
		}
		
		public void run()
		{
			m_Object.run();
			
			m_bComplete = true;
		}
	}
	
	/** The path to the app. */
	public static final String CONFIG_APP_DIR = "app.dir";
	
	/** The copyright string. */
	public static final String CONFIG_APP_COPYRIGHT = "app.copyright";
	
	/** The package string. */
	public static final String CONFIG_APP_PACKAGE = "app.package";
	
	/** The application's name. */
	public static final String CONFIG_APP_NAME = "app.name";
	
	/** The application's title. */
	public static final String CONFIG_APP_TITLE = "app.title";
	
	/** The application's version number. */
	public static final String CONFIG_APP_VERSION_NUMBER = "app.version.number";
	
	/** The application's version string. */
	public static final String CONFIG_APP_VERSION_STRING = "app.version.string";
	
	/** The audio device's maximum number of channels to allocate. */
	public static final String CONFIG_AUDIO_MAXSOURCES = "audio.maxsources";
	
	/** The canvas height. */
	public static final String CONFIG_CANVAS_HEIGHT = "canvas.height";
	
	/** The canvas position x. */
	public static final String CONFIG_CANVAS_POSX = "canvas.posx";
	
	/** The canvas position y. */
	public static final String CONFIG_CANVAS_POSY = "canvas.posy";
	
	/** The canvas width. */
	public static final String CONFIG_CANVAS_WIDTH = "canvas.width";
	
	/** The display fullscreen mode flag. */
	public static final String CONFIG_DISPLAY_FULLSCREEN = "display.fullscreen";
	
	/** The display orientation. */
	public static final String CONFIG_DISPLAY_ORIENTATION = "display.orientation";
	
	/** The config filename. */
	public static final String CONFIG_FILENAME = "config.filename";
	
	/** The depth buffer setting for the frame buffer. */
	public static final String CONFIG_OGL_DEPTH_BUFFER = "ogl.deoth_buffer";

	/** Load any textures at half their resolutions. */
	public static final String CONFIG_OGL_HALF_SIZED_TEXTURES = "ogl.half_sized_textures";

	/** If true, then the OpenGL render will not use interleaved arrays. */
	public static final String CONFIG_OGL_NO_INTERLEAVED_ARRAYS = "ogl.no_interleaved_arrays";

	/** If true, then the engine will assume there is no texture matrix. */
	public static final String CONFIG_OGL_NO_TEXTURE_MATRIX = "ogl.no_texture_matrix";

	/** The config platform name. */
	public static final String CONFIG_PLATFORM_NAME = "platform.name";
	
	/** The required os for execution. */
	public static final String CONFIG_PLATFORM_REQUIRED_OS = "platform.required.os";
	
	/** The resource data path. */
	public static final String CONFIG_RESOURCE_PATH = "resource.path";
	
	/** The maximum depth of the mode stack. */
	private static final int MODES_STACK_SIZE = 10;

	/** The application object. */
	private App m_App;
	/** The thread running this game. */
	private Thread m_UpdateThread;
	/** Shutting down flag. */
	private boolean m_bKill;
	/** Paused flag. */
	private boolean m_bPause;
	/** The queue of objects to run on the game render thread. */
	private Vector m_RunnableQueue;
	/** The mode stack.  A stack of the current running mode's for the app. */
	protected Mode[] m_ModeStack;
	/** The top of the mode stack. */
	protected int m_ModeTop;
	/** The configuration properties. */
	private Properties m_Config;
	/** The currently loaded textures. */
	private Hashtable m_Textures;
	/** The currrently loaded fonts. */
	private Hashtable m_Fonts;
	/** The currently loaded sprites. */
	private Hashtable m_Sprites;
	/** The currently loaded sprite animations. */
	private Hashtable m_SpriteAnim;
	/** The registered UI event listeners. */
	private Vector m_UIEventListeners;
	/** The queue of UI events waiting to be processed. */
	private Vector m_UIEventQueue;

	/**
	 * Constructor.
	 * 
	 * @param config The configuration object that holds any instance specific values.
	 */
	public Game(Properties config)
	{
		// Set the config member.
		m_Config = config;
	}
	
	//-------------------------------------------------
	// Game render thread specific code.
	
	/**
	 * Processes the system UI event queue, passing events on
	 * to the registered listeners.
	 * 
	 * @throws InterruptedException Thread interrupted, so shutdown.
	 * @throws FileNotFoundException 
	 */
	private void processEventQueue() throws InterruptedException, FileNotFoundException
	{
		// Loop over all events and handle them.
		while (!m_UIEventQueue.isEmpty())
		{
			// isEmpty() is checked outside the lock; this works only because the update thread
			// alone removes events, while postUIEvent() only appends.
			UIEvent e;
			
			synchronized (m_UIEventQueue)
			{
				// Get and remove the first queued up event.
				e = (UIEvent) m_UIEventQueue.elementAt(0);
				m_UIEventQueue.removeElementAt(0);
			}
			
			// Go through all the lister until one takes control of the event.
			for (int i=0;i<m_UIEventListeners.size();i++)
			{
				UIEventListener listener = (UIEventListener) m_UIEventListeners.elementAt(i);
				
				// Listeners are tried in registration order, and the first one that returns true
				// consumes the event.
				if (listener.onUIEvent(e))
					break;
			}
			
			// Dispose of the event after processing.
			e.dispose();
		}
	}
	
	/**
	 * Processes the system-level queues of runnable objects;  these
	 * objects needed to be run on the game render thread so that
	 * the system can be queued up or serialized.
	 */
	private void processRunnables()
	{
		// Holding the update-thread monitor while each runnable runs means invoke() callers cannot
		// add to the queue until the drain ends, and waiters see m_bComplete set under the same
		// lock.
		synchronized (m_UpdateThread)
		{
			// Continue to loop while their are still runnables to run.
			while (!m_RunnableQueue.isEmpty())
			{	
				// Run the first object on the queue (oldest).
				RunnableRec rec = (RunnableRec) m_RunnableQueue.elementAt(0);
				
				// Pull the runnable off the queue.
				m_RunnableQueue.removeElementAt(0);
				
				// Run the runnable.
				rec.run();
				
				// Release anyone that is waiting.
				m_UpdateThread.notifyAll();
			}
		}
	}
	
	/**
	 * Updates the current update mode and handles anny transitions.
	 * 
	 * @throws InterruptedException the thread was interrupted
	 * @throws FileNotFoundException 
	 */
	protected void updateMode() throws InterruptedException, FileNotFoundException
	{
		// m_ModeTop of -1 means the stack is empty.
		if (m_ModeTop >= 0)
		{
			// Grab the current mode.
			Mode currentMode = m_ModeStack[m_ModeTop];

			// If mode update returns false, then pop this mode off the stack and
			// update the next one.
			if (currentMode != null)
			{
				// A mode ends itself by returning false from update(); the mode below it is
				// updated on the next pass.
				if (!currentMode.update())
				{
					popMode();
				}
			}
		}
		
		// If the mode stack is empty, then close the app.
		if (m_ModeTop < 0)
			getApp().quit();
	}
	
	// Public methods.
	
	//-------------------------------------------------
	// Game scripting
	
	/**
	 * Create a SceneJob object for the given job type.
	 * 
	 * @param jobType the type of SceneJob.
	 * @return the new SceneJob object.
	 * @throws InterruptedException 
	 */
	public abstract SceneJob allocSceneJob(int jobType) throws InterruptedException;
	
	/**
	 * Casts the object from Java to Lua.
	 *  
	 * @param obj The object to cast.
	 * @param className Any optional information used with the cast.
	 * @return The casted value.
	 */
	public LuaValue luaCast(Object obj, String className)
	{
		return null;
	}
	
	//-------------------------------------------------
	// General support methods
	
	public void addTexture(Texture texture)
	{
		// Add the texture.
		m_Textures.put(texture.getName(), texture);
	}	

	public void addUIEventListener(UIEventListener listener)
	{
		m_UIEventListeners.addElement(listener);
	}
	
	/**
	 * Returns the app object.
	 *  
	 * @return the app object.
	 */
	public App getApp()
	{
		return m_App;
	}
	
	/**
	 * Returns the configuration object.
	 * 
	 * @return the configuration object.
	 */
	public Properties getConfig()
	{
		return m_Config;
	}
	
	/**
	 * Returns the current mode, or null if there is do currently
	 * active mode.
	 * 
	 * @return the current mode, or null.
	 */
	public final Mode getCurrentMode()
	{
		// The slot at the top can hold null if a null mode was pushed.
		return (m_ModeTop >= 0 ? m_ModeStack[m_ModeTop] : null);
	}
	
	/**
	 * Fonts, sprites and animations throw when missing; use hasSprite() to test for a sprite
	 * first.
	 */
	public Font getFont(String name)
	{
		Font font = (Font)m_Fonts.get(name);

		// Font has not been found, throw error.
		if (font == null)
			throw new RuntimeException("failed to find font: "+name,null);

		return font;
	}
	
	/**
	 * Returns the currently running OdinLua object.
	 * 
	 * @return the currently running OdinLua object.
	 */
	public OdinLua getLua()
	{
		return null;
	}
	
	public Sprite getSprite(String name)
	{
		Sprite sprite = (Sprite)m_Sprites.get(name);

		// Sprite has not been found, throw error.
		if (sprite == null)
			throw new RuntimeException("failed to find Sprite: "+name,null);

		return sprite;
	}
	
	public boolean hasSprite(String name)
	{
		Sprite sprite = (Sprite)m_Sprites.get(name);
		
		return sprite!=null;
	}
	
	public SpriteAnim getSpriteAnim(String name)
	{
		SpriteAnim anim = (SpriteAnim) m_SpriteAnim.get(name);

		// Map has not been found, throw error.
		if (anim == null)
			throw new RuntimeException("failed to find SpriteAnim: "+name,null);

		return anim;
	}

	public Texture getTexture(String name)
	{
		Texture tex = null;
		
		// A null name returns null, because Hashtable.get would throw on a null key.
		if (name != null)
		{
			tex = (Texture)m_Textures.get(name);
		}
		
		return tex;
	}
	
	public UI getUI()
	{
		return null;
	}
	
	/**
	 * Invokes the runnable object on the game renderer thread.
	 *  
	 * @param obj The runnable object to run on the game renderer.
	 * @param bWait True if the function should wait for the runnable to complete.
	 * @throws InterruptedException the interrupt
	 */
	public void invoke(Runnable obj, boolean bWait) throws InterruptedException
	{
		// If the current thread is the game render thread, then run the
		// runnable object normally.
		if (Thread.currentThread().equals(m_UpdateThread))
		{
			// Running directly on the update thread is required: queueing here and then waiting
			// would block the only thread that drains the queue.
			obj.run();
		}

		// Otherwise, queue up the object.
		else
		{
			RunnableRec rec = new RunnableRec(obj);
			synchronized(m_UpdateThread)
			{
				m_RunnableQueue.addElement(rec);
				
				m_UpdateThread.notifyAll();

				// If wait is true, then wait until it has been run.
				if (bWait)
				{
					// The loop re-checks completion because notifyAll also fires for other queued
					// runnables and for pause changes, so one wake-up does not mean this record
					// has run.
					do
					{
						m_UpdateThread.wait();
					}
					while (!rec.hasCompleted());
				}
			}
		}
	}
	
	/**
	 * Loads the texture atlas from the given file name.
	 * 
	 * @param fileName Name of the texture atlas file to load.
	 * @return The texture object loaded from the file.
	 * @throws FileNotFoundException The file was not found.
	 */
	public Texture2D loadAtlas(int rootType, String fileName)
		throws FileNotFoundException
	{
		// Debug some info.
		m_App.getLogger().debug("Game.loadAtlas: "+fileName);

		// Attempt to open the file for read.
		Stream stin = null;
		Texture2D texture = null;

		// Attempt to load the atlas.
		try
		{
			FileSystem fs = m_App.getFileSystem();

			// Open file, falling back to the gzipped version.
			try
			{
				stin = fs.openFileRead(rootType, fileName);
			}
			catch (IOException e)
			{
				// Any IOException on the plain file leads to trying the ".gz" file of the same
				// name; if that also fails, its exception is the one reported.
				stin = new GZipStream(fs.openFileRead(rootType, fileName+".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader reader = new BinaryReader(stin);
			
			// Load and store the atlas.
			texture = new Texture2D();
			texture.load(reader);
			m_Textures.put(texture.getName(), texture);

			// Atlas layout: one texture, then a 32-bit sprite count, then that many sprites.
			int numSprites = reader.readS32();
			for (int i=0;i<numSprites;i++)
			{
				Sprite sprite = new Sprite();
				sprite.load(this, reader);
				// Sprites are keyed by ID, not by name; a repeated ID replaces the earlier sprite.
				m_Sprites.put(sprite.getID(), sprite);
			}
		}

		// File not found, rethrow to be sure to be handled by caller.
		catch (FileNotFoundException fnfe)
		{
			// Not-found is rethrown as is, so the caller can handle a missing atlas; other I/O
			// errors become unchecked.
			throw fnfe;
		}
		
		catch (IOException e)
		{
			throw new RuntimeException("Game.loadAtlas: error loading ["+fileName+"]",e);
		}

		finally
		{
			if (stin != null)
			{
				// Close errors are ignored so they cannot hide the load result or an earlier
				// exception.
				try { stin.close(); } catch (IOException e) { }
			}
		}

		return texture;
	}
	
	/**
	 * Loads the font from the given file name.
	 * 
	 * @param fileName Name of the font file to load.
	 * @return The font object loaded from the file.
	 */
	public Font loadFont(String fileName)
	{
		// Debug some info.
		m_App.getLogger().debug("Game.loadFont: "+fileName);

		// Attempt to open the file for read.
		Stream stin = null;
		Font font = null;

		// Attempt to load the font.
		try
		{
			FileSystem fs = m_App.getFileSystem();

			// Open file, falling back to the gzipped version.
			try
			{
				stin = fs.openFileRead(fileName);
			}
			catch (IOException e)
			{
				stin = new GZipStream(fs.openFileRead(fileName+".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader reader = new BinaryReader(stin);
			
			// Load and store the font.
			font = new Font();
			font.load(reader);
			m_Fonts.put(font.getName(), font);
		}

		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadFont: not found ["+fileName+"]",e);
		}

		catch (IOException e)
		{
			throw new RuntimeException("Game.loadFont: error loading ["+fileName+"]",e);
		}

		finally
		{
			if (stin != null)
			{
				try { stin.close(); } catch (IOException e) { }
			}
		}

		return font;
	}
	
	/**
	 * Loads the font manifest from the given file name.
	 * 
	 * @param manifestName Name of the manifest file to load.
	 * @return The list of fonts loaded from the manifest.
	 */
	public Font[] loadFontManifest(int rootType, String manifestName)
	{
		// Debug some info.
		m_App.getLogger().debug("Game.loadFontManifest: "+manifestName);

		// Attempt to open the file for read.
		FileStream fin = null;
		Font[] fontList = null;

		try
		{
			fin = m_App.getFileSystem().openFileRead(rootType, manifestName);
			BinaryReader reader = new BinaryReader(fin);

			// Manifest layout: a 32-bit count followed by that many font file names, each loaded
			// through loadFont().
			int numFiles = reader.readS32();
			fontList = new Font[numFiles];

			for (int i=0;i<numFiles;i++)
			{
				String fileName = reader.readString();
				
				fontList[i] = loadFont(fileName);
			}
		}

		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadFontManifest: not found ["+manifestName+"]",e);
		}

		catch (IOException e)
		{
			throw new RuntimeException("Game.loadFontManifest: error loading ["+manifestName+"]",e);
		}

		finally
		{
			if (fin != null)
			{
				try { fin.close(); } catch (IOException e) { }
			}
		}

		return fontList;
	}
	
	/**
	 * Loads the sprite animations from the given file
	 * 
	 * @param fileName Name of the file to load.
	 */
	public void loadSpriteAnims(String fileName)
	{
		// Debug some info.
		m_App.getLogger().debug("Game.loadSpriteAnims: "+fileName);

		// Attempt to open the file for read.
		FileStream stin = null;

		try
		{
			stin = m_App.getFileSystem().openFileRead(fileName);
			BinaryReader reader = new BinaryReader(stin);

			// File layout: a count of sets, each holding its own count of animations; the sets are
			// flattened into one table keyed by animation name.
			int numAnimSets = reader.readS32();
			for (int idxAnimSet=0;idxAnimSet<numAnimSets;idxAnimSet++)
			{
				int numAnims = reader.readS32();
				for (int idxAnim=0;idxAnim<numAnims;idxAnim++)
				{
					// Load the sprite animation list.
					SpriteAnim anim = new SpriteAnim();
					anim.load(this, reader);
		
					// Store the animation by name.
					m_SpriteAnim.put(anim.getName(), anim);
				}
			}
		}

		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadSpriteAnims: not found ["+fileName+"]",e);
		}

		catch (IOException e)
		{
			throw new RuntimeException("Game.loadSpriteAnims: error loading ["+fileName+"]",e);
		}

		finally
		{
			if (stin != null)
			{
				try { stin.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * Loads the texture from the given file name.
	 * 
	 * @param fileName Name of the texture file to load.
	 * @return The texture object loaded from the file.
	 */
	public Texture loadTexture(String fileName)
	{
		// Debug some info.
		m_App.getLogger().debug("Game.loadTexture: "+fileName);

		// Attempt to open the file for read.
		FileStream stin = null;
		Texture2D texture = null;

		// Attempt to load the texture.
		try
		{
			stin = m_App.getFileSystem().openFileRead(fileName);
			BinaryReader reader = new BinaryReader(stin);
			
			// Load and store the texture.
			texture = new Texture2D();
			texture.load(reader);
			addTexture(texture);
		}

		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadTexture: not found ["+fileName+"]",e);
		}

		catch (IOException e)
		{
			throw new RuntimeException("Game.loadTexture: error loading ["+fileName+"]",e);
		}

		finally
		{
			if (stin != null)
			{
				try { stin.close(); } catch (IOException e) { }
			}
		}

		return texture;
	}
	
	/**
	 * Loads the archive of textures from the given file name.
	 * 
	 * @param archiveName Name of the archive file to load.
	 * @return The list of textures loaded from the archive.
	 */
	public Texture2D[] loadTextureArchive(int rootType, String archiveName)
	{
		// Debug some info.
		m_App.getLogger().debug("Game.loadTextureArchive: "+archiveName);

		// Attempt to open the file for read.
		FileStream fin = null;
		Texture2D[] textList = null;

		try
		{
			fin = m_App.getFileSystem().openFileRead(rootType, archiveName);
			
			BinaryReader reader = new BinaryReader(fin);
			// Archive layout: a 32-bit count followed by that many textures back to back.
			int numFiles = reader.readS32();
			
			textList = new Texture2D[numFiles];

			for (int i=0;i<numFiles;i++)
			{
				Texture2D texture = new Texture2D();
				
				texture.load(reader);
				// Textures are keyed by name, so a later texture with the same name replaces the
				// earlier entry.
				m_Textures.put(texture.getName(), texture);
				
				textList[i] = texture;
			}
		}

		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadTextureArchive: not found ["+archiveName+"]",e);
		}

		catch (IOException e)
		{
			throw new RuntimeException("Game.loadTextureArchive: error loading ["+archiveName+"]",e);
		}

		finally
		{
			if (fin != null)
			{
				try { fin.close(); } catch (IOException e) { }
			}
		}

		return textList;
	}

	/**
	 * Pauses the game.  Setting the pause flag to true makes the update
	 * thread wait after its next update until it is resumed.
	 * 
	 * @param bPause True to pause the game.
	 */
	public void pause(boolean bPause)
	{
		synchronized(m_UpdateThread)
		{
			m_bPause = bPause;
			
			// Wakes a thread paused in onUpdate(); it does not wake invoke() waiters early, since
			// they re-check completion.
			m_UpdateThread.notifyAll();
		}
	}

	/**
	 * Pop the current running mode from the stack.
	 */
	public final Mode popMode()
	{
		Mode curMode = null;

		// Popping an empty stack returns null and has no effect.
		if (m_ModeTop < 0)
			return null;

		curMode = m_ModeStack[m_ModeTop];

		// The slot is cleared and the top lowered before finish() runs, so during finish() the
		// finishing mode is no longer the current mode.
		m_ModeStack[m_ModeTop--] = null;

		if (curMode != null)
			curMode.finish();

		return curMode;
	}

	public void postUIEvent(UIEvent e)
	{
		if (e != null)
		{
			// Events posted before onAppCreate() are dropped silently, as are null events.
			if (m_UIEventQueue != null)
			{
				// Vector.addElement is itself synchronized, so this is safe to call from outside
				// the update thread.
				m_UIEventQueue.addElement(e);
			}
		}
	}

	/**
	 * Push the given mode onto the mode stack.
	 * 
	 * @param mode The mode to push onto the stack.
	 */
	public final void pushMode(Mode mode)
	{
		// Only loose focus if there is another running mode.
		if (m_ModeTop >= 0)
		{
			// Set this mode to not have input focus.
			Mode curMode = m_ModeStack[m_ModeTop];
			// The mode being covered loses input focus before the new mode becomes the top.
			if (curMode != null)
				curMode.looseFocus();
		}

		// Put the new mode on top.
		m_ModeStack[++m_ModeTop] = mode;
	}

	public void removeTexture(Texture texture)
	{
		// Remove the texture; textures are stored by name.
		m_Textures.remove(texture.getName());
	}
	
	public void removeUIEventListener(UIEventListener listener)
	{	
		m_UIEventListeners.removeElement(listener);
	}
	
	/**
	 * This is called when the device screen(s) needs to be recreated.
	 * Within this call, the device should recreate any constructed objects.
	 * 
	 * @param gd The current graphics device object.
	 */
	public void resetGraphicsDevice(GraphicsDevice gd)
	{
	}

	//-------------------------------------------------
	// AppListener implementation
	
	@Override
	public void onAppActivated()
	{
		m_App.getLogger().info("Game.onAppActivated:");
	}
	
	@Override
	public void onAppCreate(App app, Stream saveState)
	{
		// Display some information.
		app.getLogger().info("Game.onAppCreate:");

		// Setup some member variables.
		m_App = app;
		// Starting paused makes the thread wait after its first update until pause(false) is
		// called.
		m_bPause = true;
		m_bKill = false;
		// The update thread is also the monitor for the runnable queue and the pause flag, so
		// every synchronized block on it assumes this object was created here.
		m_UpdateThread = new Thread(this);
		m_RunnableQueue = new Vector();
		// The stack has a fixed capacity of MODES_STACK_SIZE (10), and pushMode() never grows it.
		m_ModeStack = new Mode[MODES_STACK_SIZE];
		m_ModeTop = -1;
		m_Textures = new Hashtable();
		m_Fonts = new Hashtable();
		m_Sprites = new Hashtable();
		m_SpriteAnim = new Hashtable();
		m_UIEventListeners = new Vector();
		// Every member must be set before the thread starts, because run() and onUpdate() use
		// m_App and these containers at once.
		m_UIEventQueue = new Vector();

		// Start the update thread.
		m_UpdateThread.start();
		
		// Generate the version string.
		int buildnumber = m_Config.getInteger(CONFIG_APP_VERSION_NUMBER);
		
		// The build number packs three fields in decimal, e.g. 1002003 gives major 1, minor 2,
		// build 3, stored as "v1.2.3".
		int major = buildnumber / 1000000;
		int minor = (buildnumber - (major*1000000)) / 1000;
		int build = buildnumber - (major*1000000) - (minor*1000);
		StringBuffer sb = new StringBuffer(512);
		sb.append("v");
		sb.append(major);
		sb.append(".");
		sb.append(minor);
		sb.append(".");
		sb.append(build);
		
		m_Config.setProperty(CONFIG_APP_VERSION_STRING, sb.toString());
	}

	@Override
	public void onAppDeactivated()
	{
		m_App.getLogger().info("Game.onAppDeactivated:");
	}

	@Override
	public void onAppDestroy()
	{
		// Stop the running thread.
		m_App.getLogger().info("Game.onAppDestroy:");

		// Tell the thread to destroy itself.
		pause(false);
		m_bKill = true;

		// The interrupt breaks any wait() in progress; run() treats the resulting
		// InterruptedException as a normal shutdown.
		m_UpdateThread.interrupt();

		// Wait for the thread to close.
        try { m_UpdateThread.join(); } catch (InterruptedException e) {}
        
		// Members are cleared only after join(), so the update thread no longer uses them.
		m_UpdateThread = null;

		// Set all objects to null so that they can be gc'ed.
		m_RunnableQueue = null;
		m_Textures = null;
		m_Fonts = null;
		m_Sprites = null;
		m_SpriteAnim = null;
	}

	@Override
	public void onAppGainedFocus()
	{
		m_App.getLogger().info("Game.onAppGainedFocus:");
	}

	@Override
	public void onAppLooseFocus()
	{
		m_App.getLogger().info("Game.onAppLooseFocus:");
	}

	@Override
	public void onAppSaveState(BinaryWriter writer)
	{
		m_App.getLogger().info("Game.onAppSaveState:");
	}

	/**
	 * This is called on the update to update all objects in the game.
	 */
	public void onUpdate()
		throws InterruptedException, FileNotFoundException
	{
		// Process any system events.
		m_App.processSystems();
		
		// Process any runnable objects queued up on the game update thread.
		processRunnables();
		
		// Process any queued up UI events.
		processEventQueue();

		// Grab thread lock, and check to see if paused.
		synchronized(m_UpdateThread)
		{
			// A single wait per update: pause() and invoke() both notify, so any wake-up lets the
			// loop continue and the flag is checked again on the next update. A runnable queued
			// since processRunnables (its notify came before this wait) runs first.
			if (m_bPause && m_RunnableQueue.isEmpty())
				m_UpdateThread.wait();
		}
	}
	
	/**
	 * This is the main running thread function.
	 */
	@Override
	public void run()
	{
		Logger log = m_App.getLogger();
		log.info("Game.run: start");
		
		try
		{
			while (!m_bKill)
			{
				onUpdate();
			}
		}
		catch (InterruptedException e)
		{
			log.debug("Game.run: interrupted");
			
			// Restores the interrupt status that was cleared when the exception was thrown, then
			// marks the game as killed.
			Thread.currentThread().interrupt();
			m_bKill = true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			
			// Any other failure ends the update thread; free memory is added to the message to
			// help spot out-of-memory causes.
			throw new RuntimeException("Game.run: exception (free: "+m_App.getDeviceInfo().getFreeMemory()+")!", t);
		}
		
		log.info("Game.run: exit");
	}
}
