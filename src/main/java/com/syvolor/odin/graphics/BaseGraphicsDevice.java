/*
 * Caches OpenGL ES 1.x state so that enable, disable, bind and texture-unit calls reach the driver
 * only when a cached value changes. It also tracks managed GL objects for VRAM totals, re-upload
 * and context-loss notice, and runs a synchronized job queue between producer threads and the
 * render thread. resetContext must run on a current context: it marks every cache entry unknown,
 * then sets each state through enableState, enableClientState and activateTextureUnit so that GL
 * and the cache agree. loadObject, unloadObject and pushJob fill the queue, popJob drains it on
 * the render thread, and waitEmpty blocks until the queue is drained.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.App;
import com.syvolor.odin.graphics.jobs.LoadObjectJob;
import com.syvolor.odin.graphics.jobs.RenderJob;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreePool;
import com.syvolor.odin.utils.Properties;

import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Base OpenGL graphics device
 */

public abstract class BaseGraphicsDevice implements GraphicsDevice {
	protected App m_App;
	protected Logger m_Logger;
	
	/**
	 * Sum of getVRAM over managed objects. addManaged and removedManaged recompute it, and
	 * resetContext zeroes it until the next recompute.
	 */
	protected int m_TotalVRAMUsed;
	
	/**
	 * FIFO of RenderJobs, and also the monitor that popJob, pushJob and waitEmpty wait and notify
	 * on.
	 */
	protected Vector m_JobQueue;
	/**
	 * addManaged keeps each object here at most once, and every loop over it skips null entries.
	 */
	protected Vector m_GLObjects;	// GLObjects that need Reset and onContextLost updating
	
	/**
	 * Set to true by resetContext when the extension string matches; nothing in this class sets
	 * them back to false.
	 */
	protected boolean m_bPVRTCSupported;
	protected boolean m_bS3TCSupported;
	protected boolean m_bATITCSupported;
	protected boolean m_bTextureMatrixSupported;
	protected boolean m_bInterleavedArrays;
	protected boolean m_bUseHalfSizedTextures;
	
	/**
	 * Size of the texture-unit cache; indexes passed to activateTextureUnit must stay within 0..7,
	 * since the cache is indexed by them unchecked.
	 */
	private static final int MAX_TEXTURE_UNITS = 8;
	
	/**
	 * Starts at 0, the GL default active unit, so the first activateTextureUnit(0) issues no call.
	 */
	protected int m_ActiveTextureUnit;
	protected TextureUnit[] m_TextureUnits;
	/**
	 * Each value is -1 for unknown, 0 for off or 1 for on, at the same index as m_StateEnums.
	 */
	protected int[] m_States;						// Each GraphicsDevice stores the state of the OpenGL context so state changes are only invoked when the state changes.
	protected int[] m_StateEnums;					// Maps GraphicsDevice state constants with OpenGL enum numbers.
	protected int[] m_ClientStateEnums;				// Maps GraphicsDevice client state enums with OpenGL enum numbers.
	
	protected FreePool m_LoadObjectJobs;
	
	/**
	 * Per-unit cache of texture enable, bound texture and client array states.
	 */
	static class TextureUnit {
		boolean bEnabled;
		Texture2D boundTexture2D;
		
		/**
		 * Sized to match m_ClientStateEnums; slot 2 is used on every unit, and the other slots
		 * only on unit 0.
		 */
		int[] clientStates;
		
		TextureUnit() {
			clientStates = new int [4];
			reset();
		}
		
		void reset() {
			bEnabled = false;
			boundTexture2D = null;
			// -1 matches neither 0 nor 1, so the next enableClientState call for any slot always
			// reaches GL.
			for (int i = 0; i < clientStates.length; i++) clientStates[i] = -1;
		}
	};
	
	public BaseGraphicsDevice(App app) {
		m_App = app;
		m_Logger = app.getLogger();
		m_JobQueue = new Vector(20);
		m_GLObjects = new Vector(20);

		// The pool builds a new LoadObjectJob with its allocator whenever it has no free one to
		// hand out.
		m_LoadObjectJobs = new FreePool(new FreePool.Creator() {
			public Object create(Allocator allocator) {
				return new LoadObjectJob(allocator);
			}});
		
		m_ActiveTextureUnit = 0;
		m_TextureUnits = new TextureUnit[MAX_TEXTURE_UNITS];
		for (int i = 0; i < m_TextureUnits.length; i++) m_TextureUnits[i] = new TextureUnit();
	
		// Starts all zero, which reads as off, so enableState(x, 0) issues no GL call until
		// resetContext sets the entries to -1.
		m_States = new int[11];
	
		// The order here defines the state indexes that resetContext passes to enableState, for
		// example 4 for depth test and 1 for blend.
		m_StateEnums = new int[11];
		m_StateEnums[0] = GL10.GL_ALPHA_TEST;
		m_StateEnums[1] = GL11.GL_BLEND;
		m_StateEnums[2] = GL10.GL_COLOR_MATERIAL;
		m_StateEnums[3] = GL10.GL_CULL_FACE;
		m_StateEnums[4] = GL10.GL_DEPTH_TEST;
		m_StateEnums[5] = GL10.GL_DITHER;
		m_StateEnums[6] = GL10.GL_FOG;
		m_StateEnums[7] = GL10.GL_LIGHTING;
		m_StateEnums[8] = GL10.GL_NORMALIZE;
		m_StateEnums[9] = GL10.GL_RESCALE_NORMAL;
		m_StateEnums[10] = GL10.GL_SCISSOR_TEST;
	
		m_ClientStateEnums = new int[4];
		m_ClientStateEnums[0] = GL11.GL_COLOR_ARRAY;
		m_ClientStateEnums[1] = GL11.GL_NORMAL_ARRAY;
		m_ClientStateEnums[2] = GL11.GL_TEXTURE_COORD_ARRAY;
		m_ClientStateEnums[3] = GL10.GL_VERTEX_ARRAY;
	}
	
	/**
	 * Calculate total vram used by managed objects
	 */
	protected void calculateTotalVRAMUsed() {
		// Example: two managed objects reporting 1024 and 4096 give a total of 5120.
		int total = 0;
		for (int i = 0, l = m_GLObjects.size(); i < l; ++i) {
			GLObject obj = (GLObject)m_GLObjects.elementAt(i);
			if (obj != null) {
				total += obj.getVRAM();
			}
		}
		m_TotalVRAMUsed = total;
	}
	
	/**
	 * Logs driver strings and the count of compressed formats; only the paletted OES formats below
	 * are printed by name, and any other format is counted but not listed.
	 */
	protected void dumpOpenGLDriverInfo() {
		GL10 gl = getGL10();
		
		m_Logger.verbose("GL Vendor:     " + gl.glGetString(GL10.GL_VENDOR));
		m_Logger.verbose("GL Renderer:   " + gl.glGetString(GL10.GL_RENDERER));
		m_Logger.verbose("GL Version:    " + gl.glGetString(GL10.GL_VERSION));
		m_Logger.verbose("GL Extensions: " + gl.glGetString(GL10.GL_EXTENSIONS));
		
		int[] count = new int[1];
		gl.glGetIntegerv(GL10.GL_NUM_COMPRESSED_TEXTURE_FORMATS, count, 0);
		m_Logger.verbose("Compressed Formats: " + count[0]);
		
		int[] comFormats = new int[count[0]];
		gl.glGetIntegerv(GL10.GL_COMPRESSED_TEXTURE_FORMATS, comFormats, 0);
		
		for (int i = 0; i < count[0]; i++) {
			switch (comFormats[i]) {
			case GL11.GL_PALETTE4_RGB8_OES:
				m_Logger.verbose("\tGL_PALETTE4_RGB8_OES");
				break;
			case GL11.GL_PALETTE4_RGBA8_OES:
				m_Logger.verbose("\tGL_PALETTE4_RGBA8_OES");
				break;
			case GL11.GL_PALETTE4_R5_G6_B5_OES:
				m_Logger.verbose("\tGL_PALETTE4_R5_G6_B5_OES");
				break;
			case GL11.GL_PALETTE4_RGBA4_OES:
				m_Logger.verbose("\tGL_PALETTE4_RGBA4_OES");
				break;
			case GL11.GL_PALETTE4_RGB5_A1_OES:
				m_Logger.verbose("\tGL_PALETTE4_RGB5_A1_OES");
				break;
			case GL11.GL_PALETTE8_RGB8_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGB8_OES");
				break;
			case GL11.GL_PALETTE8_RGBA8_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGBA8_OES");
				break;
			case GL11.GL_PALETTE8_R5_G6_B5_OES:
				m_Logger.verbose("\tGL_PALETTE8_R5_G6_B5_OES");
				break;
			case GL11.GL_PALETTE8_RGBA4_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGBA4_OES");
				break;
			case GL11.GL_PALETTE8_RGB5_A1_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGB5_A1_OES");
				break;
			}
		}
		
		// Reuses the one-element count array to read the unit limit.
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, count, 0);
		m_Logger.verbose("Max Texture Units:\t\t" + count[0]);
	}
	
	/**
	 * Asks each managed object to upload itself through this device, so they can be recreated on a
	 * fresh context.
	 */
	protected void loadManagedObjects() {
		m_Logger.verbose("BaseGraphicsDevice.loadManagedObjects");
		
		if (m_GLObjects != null) {
			for (int i = 0, l = m_GLObjects.size(); i < l; ++i) {
				GLObject obj = (GLObject)m_GLObjects.elementAt(i);
				if (obj != null) {
					obj.uploadObject(this);
				}
			}
		}
	}
	
	protected void resetContext() {
		m_Logger.verbose("BaseGraphicsDevice.resetContext");
		
		// Reset graphics device states
		for (int i = 0; i < m_States.length; i++) m_States[i] = -1;
		for (int i = 0; i < m_TextureUnits.length; i++) m_TextureUnits[i].reset();
		
		m_TotalVRAMUsed = 0;
		
		// Reset OpenGL context properties
		GL10 gl = getGL10();
		
		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL11.GL_MODELVIEW);
    	gl.glLoadIdentity();

		// Dither, rescale normal and normalize off; face culling on
    	enableState(5, 0);
		enableState(9, 0);
		enableState(8, 0);
		enableState(3, 1);
    	gl.glCullFace(GL11.GL_BACK);
	    gl.glFrontFace(GL11.GL_CCW);
	    
	    gl.glDepthMask(true);
	    enableState(4, 1);
	    
		gl.glShadeModel(GL10.GL_SMOOTH);
	    
		// Alpha test off
	    enableState(0, 0);
		
		gl.glAlphaFunc(GL10.GL_GREATER, 0.0f);
		 
		// Blending off
		enableState(1, 0);
	    gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
	    
	    // Disable lighting
		enableState(7, 0);

		// Reset texture states
	    activateTextureUnit(1);
   		enableTexture(false);
		activateTextureUnit(0);
   		enableTexture(true);
		// glTexEnvf affects only the active unit, here unit 0.
		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    	
	    // Color material disabled by default
	    enableState(2, 0);
	    
	    // Reset vertex states: vertex and texcoord arrays on, color and normal arrays off
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// These run while unit 0 is active, so the texture coordinate array is enabled on unit 0
		// only; the texture coordinate array is cached per texture unit.
		enableClientState(3, 1);
		enableClientState(2, 1);
		enableClientState(0, 0);
		enableClientState(1, 0);
		
		// Disable more vertex states
		gl.glLightModelf(GL11.GL_LIGHT_MODEL_TWO_SIDE, 0.0f);
		
		// Reset supported hardware features
		
		// Check for hardware support for texture compression formats
		String vs = gl.glGetString(GL10.GL_EXTENSIONS);
		// Plain substring search of the extension string; a later reset can only add flags, never
		// clear them.
		if (vs.indexOf("GL_IMG_texture_compression_pvrtc") != -1) {
			m_bPVRTCSupported = true;
			m_Logger.verbose("pvrtc supported");
		}
		if (vs.indexOf("GL_EXT_texture_compression_s3tc") != -1) {
			m_bS3TCSupported = true;
			m_Logger.verbose("s3tc supported");
		}
		if ((vs.indexOf("GL_ATI_compressed_texture_atitc") != -1) || (vs.indexOf("GL_ATI_texture_compression_atitc") != -1)) {
			m_bATITCSupported = true;
			m_Logger.verbose("atitc supported");
		}
		
		// Check hardware support for key features
		Properties config = m_App.getGame().getConfig();
		// The no_ keys switch a feature off when they read true, so the flags hold the negated
		// config value.
		m_bInterleavedArrays = !config.getBoolean("ogl.no_interleaved_arrays");
		m_bTextureMatrixSupported = !config.getBoolean("ogl.no_texture_matrix");
		m_bUseHalfSizedTextures = m_App.getGame().getConfig().getBoolean("ogl.half_sized_textures");
		
		// Checking initialization was ok by clearing out errorcodes
		checkErrors();
		
		// Tell the App to reset itself as well
		m_App.getGame().resetGraphicsDevice(this);
	}
	
	/**
	 * Only notifies the managed objects; the state caches are left as they are until resetContext
	 * clears them.
	 */
	protected void onContextLost() {
		m_Logger.verbose("BaseGraphicsDevice.onContextLost");
		
		if (m_GLObjects != null) {
			for (int i = 0, l = m_GLObjects.size(); i < l; ++i) {
				GLObject obj = (GLObject)m_GLObjects.elementAt(i);
				if (obj != null) {
					obj.onGLContextLost();
				}
			}
		}
	}
	
	/**
	 * Server and client active units are switched together because bindTexture, enableTexture and
	 * enableClientState's texture coordinate array all index the cache by this one unit.
	 */
	public void activateTextureUnit(int idx) {
		// Both active units change together and are cached as one index, so a GL call is issued
		// only on a real change.
		if (m_ActiveTextureUnit != idx) {
			GL10 gl = getGL10();
			gl.glActiveTexture(GL10.GL_TEXTURE0 + idx);
			gl.glClientActiveTexture(GL10.GL_TEXTURE0 + idx);
			m_ActiveTextureUnit = idx;
		}
	}

	/**
	 * The VRAM total is recomputed even when the object was already present.
	 */
	public void addManaged(GLObject obj) {
		if (!m_GLObjects.contains(obj)) {
			m_GLObjects.addElement(obj);
		}
		
		calculateTotalVRAMUsed();
	}

	public boolean areInterleavedArraysSupported() {
		return m_bInterleavedArrays;
	}

	/**
	 * Compares by reference with the active unit's cache, uploads a texture on first bind if it is
	 * not loaded, and binds 0 for null.
	 */
	public void bindTexture(Texture2D texture) {
		TextureUnit tu = m_TextureUnits[m_ActiveTextureUnit];
		if (tu.boundTexture2D != texture) {
			GL10 gl = getGL10();

			if (texture != null) {
				if (!texture.isLoaded()) {
					// Texture has not been uploaded yet so upload it
					texture.uploadObject(this);
				}
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getOpenGLID());				
			} else {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			}
			
			tu.boundTexture2D = texture;
		}
	}

	/**
	 * Returns true when an error was pending; with no GL handle it reports no error.
	 */
	public boolean checkErrors() {
		GL10 gl = getGL10();
		
		if (gl != null) {
			int glCode = gl.glGetError();
			if (glCode != GL10.GL_NO_ERROR) {
				m_Logger.debug("OGL: " + GLErrorString(glCode));
				return true;
			}
		}
		
		return false;
	}

	/**
	 * state indexes m_ClientStateEnums (0 color, 1 normal, 2 texcoord, 3 vertex). The GL call is
	 * skipped when the cached value already matches; texcoord is cached on the active unit, the
	 * other arrays are global and cached on unit 0.
	 */
	public void enableClientState(int state, int bEnable) {
		// Example: with unit 1 active, state 2 reads and writes unit 1's cache, while state 3
		// always uses unit 0's.
		TextureUnit tu = m_TextureUnits[state == 2 ? m_ActiveTextureUnit : 0];
		if (tu.clientStates[state] != bEnable) {
			GL10 gl = getGL10();

			if (bEnable == 0) {
				gl.glDisableClientState(m_ClientStateEnums[state]);
			} else {
				gl.glEnableClientState(m_ClientStateEnums[state]);
			}
			
			tu.clientStates[state] = bEnable;
		}
	}
	
	/**
	 * bEnable is compared exactly: any nonzero value enables, but it is cached as given, so
	 * calling with 2 after 1 issues a second glEnable.
	 */
	public void enableState(int state, int bEnable) {
		if (m_States[state] != bEnable) {
			GL10 gl = getGL10();

			if (bEnable == 0) {
				gl.glDisable(m_StateEnums[state]);
			} else {
				gl.glEnable(m_StateEnums[state]);
			}
			
			m_States[state] = bEnable;
		}
	}
	
	public void enableTexture(boolean bEnable) {
		TextureUnit tu = m_TextureUnits[m_ActiveTextureUnit];
		// Tracks GL_TEXTURE_2D enable per unit, on whichever unit is active.
		if (tu.bEnabled != bEnable) {
			GL10 gl = getGL10();

			if (bEnable) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
			} else {
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			
			tu.bEnabled = bEnable;
		}
	}
	
	public App getApp() {
		return m_App;
	}
	
	public int getVRAMUsed() {
		return m_TotalVRAMUsed;
	}

	public boolean isATITCSupported() {
		return m_bATITCSupported;
	}

	public boolean isPVRTCSupported() {
		return m_bPVRTCSupported;
	}

	public boolean isS3TCSupported() {
		return m_bS3TCSupported;
	}

	public boolean isTextureMatrixSupported() {
		return m_bTextureMatrixSupported;
	}

	public boolean useHalfSizedTextures() {
		return m_bUseHalfSizedTextures;
	}
	
	/**
	 * Only queues the work; the upload happens when the render thread pops the job, and true marks
	 * a load where unloadObject passes false.
	 */
	public void loadObject(GLObject object) {
		LoadObjectJob job = (LoadObjectJob)m_LoadObjectJobs.alloc();
		job.setObject(object, true);
		pushJob(job);
	}
	
	public void unloadObject(GLObject object) {
		LoadObjectJob job = (LoadObjectJob)m_LoadObjectJobs.alloc();
		job.setObject(object, false);
		pushJob(job);
	}
	
	// Methods used by the render thread.
	
	public RenderJob popJob(int timeout) throws InterruptedException {
		// If the queue is empty this waits once (a timeout of 0 waits until notified), then
		// returns null if it is still empty; a wake by another consumer can also leave it empty.
		synchronized (m_JobQueue) {
			if (m_JobQueue.isEmpty()) {
				m_JobQueue.wait(timeout);
			}
			
			if (!m_JobQueue.isEmpty()) {
				RenderJob job = (RenderJob)m_JobQueue.elementAt(0);
				m_JobQueue.removeElementAt(0);
				if (job != null) {
					// Wakes waitEmpty callers so they can recheck whether the queue has drained.
					m_JobQueue.notifyAll();
					return job;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * notifyAll wakes both a consumer blocked in popJob and waitEmpty callers, which recheck and
	 * keep waiting.
	 */
	public void pushJob(RenderJob job) {
		synchronized (m_JobQueue) {
			m_JobQueue.addElement(job);
			m_JobQueue.notifyAll();
		}
	}
	
	public void removedManaged(GLObject obj) {
		// The total is recomputed only when the object was actually present.
		if (m_GLObjects.removeElement(obj)) {
			calculateTotalVRAMUsed();
		}
	}
	
	/**
	 * Returns once the last job has been removed by popJob, which may be before that job has
	 * finished running.
	 */
	public void waitEmpty() throws InterruptedException {
		synchronized (m_JobQueue) {
			while (!m_JobQueue.isEmpty()) {
				m_JobQueue.wait();
			}
		}
	}
	
	/**
	 * Returns a printable string for EGL error codes
	 * @return String
	 */
	public static String EGLErrorString(int errorCode) {
		// Maps known EGL codes to their names; any other code gives "unknown error".
		String errorStr;
		switch (errorCode) {
		  case EGL10.EGL_SUCCESS:
		    errorStr = "EGL_SUCCESS";
		    break;
		  case EGL10.EGL_NOT_INITIALIZED:
		    errorStr = "EGL_NOT_INITIALIZED";
		    break;
		  case EGL10.EGL_BAD_ACCESS:
		    errorStr = "EGL_BAD_ACCESS";
		    break;
		  case EGL10.EGL_BAD_ALLOC:
		    errorStr = "EGL_BAD_ALLOC";
		    break;
		  case EGL10.EGL_BAD_ATTRIBUTE:
		    errorStr = "EGL_BAD_ATTRIBUTE";
		    break;
		  case EGL10.EGL_BAD_CONFIG:
		    errorStr = "EGL_BAD_CONFIG";
		    break;
		  case EGL10.EGL_BAD_CONTEXT:
		    errorStr = "EGL_BAD_CONTEXT";
		    break;
		  case EGL10.EGL_BAD_CURRENT_SURFACE:
		    errorStr = "EGL_BAD_CURRENT_SURFACE";
		    break;
		  case EGL10.EGL_BAD_DISPLAY:
		    errorStr = "EGL_BAD_DISPLAY";
		    break;
		  case EGL10.EGL_BAD_MATCH:
		    errorStr = "EGL_BAD_MATCH";
		    break;
		  case EGL10.EGL_BAD_NATIVE_PIXMAP:
		    errorStr = "EGL_BAD_NATIVE_PIXMAP";
		    break;
		  case EGL10.EGL_BAD_NATIVE_WINDOW:
		    errorStr = "EGL_BAD_NATIVE_WINDOW";
		    break;
		  case EGL10.EGL_BAD_PARAMETER:
		    errorStr = "EGL_BAD_PARAMETER";
		    break;
		  case EGL10.EGL_BAD_SURFACE:
		    errorStr = "EGL_BAD_SURFACE";
		    break;
		  default:
		    errorStr = "unknown error";
		}
		
		return errorStr;
	  }
	
	/**
	 * Returns a printable string for GL error codes
	 * @return String
	 */
	public static String GLErrorString(int errorCode) {
		// Maps the core GL error codes to their names; any other code gives "unknown error".
		String errorStr;
		switch (errorCode) {
		  case GL10.GL_NO_ERROR:
		    errorStr = "GL_NO_ERROR";
		    break;
		  case GL10.GL_INVALID_ENUM:
		    errorStr = "GL_INVALID_ENUM";
		    break;
		  case GL10.GL_INVALID_VALUE:
		    errorStr = "GL_INVALID_VALUE";
		    break;
		  case GL10.GL_INVALID_OPERATION:
		    errorStr = "GL_INVALID_OPERATION";
		    break;
		  case GL10.GL_STACK_OVERFLOW:
		    errorStr = "GL_STACK_OVERFLOW";
		    break;
		  case GL10.GL_STACK_UNDERFLOW:
		    errorStr = "GL_STACK_UNDERFLOW";
		    break;
		  case GL10.GL_OUT_OF_MEMORY:
		    errorStr = "GL_OUT_OF_MEMORY";
		    break;
		  default:
		    errorStr = "unknown error";
		}
		
		return errorStr;
	  }
}
