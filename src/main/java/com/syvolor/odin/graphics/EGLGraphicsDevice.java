/*
 * Wraps the EGL 1.0 lifecycle for a graphics device. createEGL gets the EGL interface and the
 * default display, initializes it, then logs driver information and every available config;
 * subclasses create the context and surface through the two abstract hooks. destroy tears down in
 * reverse order: it unbinds and destroys the surface, destroys the context after calling
 * onContextLost, then terminates the display. The EGL_NO_* sentinels in the fields mark handles
 * that don't exist, so each destroy step skips EGL calls when there is nothing to release and can
 * safely run again.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.App;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLGraphicsDevice extends BaseGraphicsDevice implements Runnable {
	/**
	 * EGL entry point; null until createEGL runs, and destroyEgl sets it back to null.
	 */
	protected EGL10 m_Egl = null;
	/**
	 * Each destroy method and dump helper checks this against EGL_NO_DISPLAY before touching EGL.
	 */
	protected EGLDisplay m_EglDisplay = EGL10.EGL_NO_DISPLAY;
	protected EGLConfig m_EglConfig = null;
	protected EGLContext m_EglContext = EGL10.EGL_NO_CONTEXT;
	protected EGLSurface m_EglSurface = EGL10.EGL_NO_SURFACE;
	/**
	 * GL interfaces served by getGL10 and getGL11; destroyEglContext clears both to null.
	 */
	protected GL10 m_GL10 = null;
	protected GL11 m_GL11 = null;
	
	public EGLGraphicsDevice(App app) {
		super(app);
	}
	
	/**
	 * Subclass hook that creates the rendering context; returns false on failure.
	 */
	protected abstract boolean createEglContext();
	/**
	 * Subclass hook that creates the drawing surface for the given config; returns false on
	 * failure.
	 */
	protected abstract boolean createEglSurface(EGLConfig config);
	
	/**
	 * Throws RuntimeException if EGL, the default display or initialization is unavailable, so a
	 * device never continues with half-set handles.
	 */
	protected void createEGL() {
		m_Egl = (EGL10)EGLContext.getEGL();
		if (m_Egl == null)
			throw new RuntimeException("EGLContext.getEGL: is null!", null);

		m_EglDisplay  = m_Egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if ( (m_EglDisplay == null) || (m_EglDisplay == EGL10.EGL_NO_DISPLAY) )
			throw new RuntimeException("eglGetDisplay: no display!", null);

		// eglInitialize writes the EGL major and minor version into these two slots.
		int[] curGLVersion = new int[2];
		if (!m_Egl.eglInitialize(m_EglDisplay, curGLVersion) )
			throw new RuntimeException("EGL.eglInitialize: " + EGLErrorString( m_Egl.eglGetError()), null);
		// Runs after initialization because the config queries need an initialized display.
		dumpEGLDriverInfo();
	}
	
	protected void destroyEgl()
	{
		m_Logger.verbose( "destroyEglSurface:");
		if( m_EglDisplay != EGL10.EGL_NO_DISPLAY )
			m_Egl.eglTerminate(m_EglDisplay);
		m_EglDisplay = EGL10.EGL_NO_DISPLAY;
		m_Egl = null;
	}

	protected void destroyEglContext()
	{
		m_Logger.verbose( "destroyEglSurface:");
		if( m_EglDisplay != EGL10.EGL_NO_DISPLAY  &&  m_EglContext != EGL10.EGL_NO_CONTEXT )
		{
			// onContextLost runs while the context handle is still valid, before EGL destroys it.
			onContextLost();
			m_Egl.eglDestroyContext(m_EglDisplay, m_EglContext);
		}
		
		// The reset runs even when nothing was destroyed, leaving a consistent "no context" state.
		m_EglContext = EGL10.EGL_NO_CONTEXT;
		m_GL10 = null;
		m_GL11 = null;
	}
	
	protected void destroyEglSurface()
	{
		m_Logger.verbose( "destroyEglSurface:");
		if( m_EglDisplay != EGL10.EGL_NO_DISPLAY  &&  m_EglSurface != EGL10.EGL_NO_SURFACE )
		{
			// The surface is made non-current first; under EGL, destroying a surface that is still
			// current is deferred until it is released.
			m_Egl.eglMakeCurrent(m_EglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			m_Egl.eglDestroySurface(m_EglDisplay, m_EglSurface);
		}
		m_EglSurface = EGL10.EGL_NO_SURFACE;
	}
	
	/**
	 * Logs one verbose line per attribute of a config and does nothing unless a config, EGL and a
	 * display exist. The switches turn enumerated values into names and print "unknown" for any
	 * other value.
	 */
	protected void dumpEglConfig(EGLConfig config) {
		if (config != null && m_Egl != null && m_EglDisplay != EGL10.EGL_NO_DISPLAY) {
			int[] value = new int[1];

			dumpEglConfigAttribute(config, "EGL_BUFFER_SIZE", EGL10.EGL_BUFFER_SIZE);
			dumpEglConfigAttribute(config, "EGL_RED_SIZE", EGL10.EGL_RED_SIZE);
			dumpEglConfigAttribute(config, "EGL_GREEN_SIZE", EGL10.EGL_GREEN_SIZE);
			dumpEglConfigAttribute(config, "EGL_BLUE_SIZE", EGL10.EGL_BLUE_SIZE);
			dumpEglConfigAttribute(config, "EGL_ALPHA_SIZE", EGL10.EGL_ALPHA_SIZE);
			dumpEglConfigAttribute(config, "EGL_DEPTH_SIZE", EGL10.EGL_DEPTH_SIZE);
			dumpEglConfigAttribute(config, "EGL_STENCIL_SIZE", EGL10.EGL_STENCIL_SIZE);

			dumpEglConfigAttribute(config, "EGL_NATIVE_RENDERABLE", EGL10.EGL_NATIVE_RENDERABLE);

			// eglGetConfigAttrib returns false when the query fails, and that attribute is then
			// left out of the log.
			if (m_Egl.eglGetConfigAttrib(m_EglDisplay, config, EGL10.EGL_CONFIG_CAVEAT, value)) {
				String caveat = "\tEGL_CONFIG_CAVEAT: ";
				switch(value[0]) {
				case EGL10.EGL_NONE:
					caveat += "EGL_NONE";
					break;
				case EGL10.EGL_SLOW_CONFIG:
					caveat += "EGL_SLOW_CONFIG";
					break;
				case EGL10.EGL_NON_CONFORMANT_CONFIG:
					caveat += "EGL_NON_CONFORMANT_CONFIG";
					break;
				default:
					caveat += "unknown";
					break;
				}
				m_Logger.verbose(caveat);
			}

			dumpEglConfigAttribute( config, "EGL_LEVEL", EGL10.EGL_LEVEL);
			
			if (m_Egl.eglGetConfigAttrib(m_EglDisplay, config, EGL10.EGL_NATIVE_VISUAL_TYPE, value)) {
				String visual = "\tEGL_NATIVE_VISUAL_TYPE: ";
				switch(value[0]) {
				case EGL10.EGL_NONE:
					visual += "EGL_NONE";
					break;
				default:
					visual += "unknown";
					break;
				}
				m_Logger.verbose(visual);
			}

			// A bitmask, so several names can appear; for example, a config with the window and
			// pbuffer bits logs "EGL_WINDOW_BIT EGL_PBUFFER_BIT ".
			if (m_Egl.eglGetConfigAttrib(m_EglDisplay, config, EGL10.EGL_SURFACE_TYPE, value)) {
				String surfaceType = "\tEGL_SURFACE_TYPE: ";
				if ((value[0] & EGL10.EGL_WINDOW_BIT) != 0)
					surfaceType += "EGL_WINDOW_BIT ";
				if ((value[0] & EGL10.EGL_PIXMAP_BIT) != 0)
					surfaceType += "EGL_PIXMAP_BIT ";
				if ((value[0] & EGL10.EGL_PBUFFER_BIT) != 0)
					surfaceType += "EGL_PBUFFER_BIT ";
				surfaceType += "\n";
				m_Logger.verbose(surfaceType);
			}
			
			if (m_Egl.eglGetConfigAttrib(m_EglDisplay, config, EGL10.EGL_TRANSPARENT_TYPE, value)) {
				String transparentType = "\tEGL_TRANSPARENT_TYPE: ";
				switch(value[0]) {
				case EGL10.EGL_NONE:
					transparentType += "EGL_NONE";
					break;
				case EGL10.EGL_TRANSPARENT_RGB:
					transparentType += "EGL_TRANSPARENT_RGB";
					break;
				default:
					transparentType += "unknown";
					break;
				}
				m_Logger.verbose(transparentType);
			}

			dumpEglConfigAttribute( config, "EGL_MAX_PBUFFER_WIDTH", EGL10.EGL_MAX_PBUFFER_WIDTH);
			dumpEglConfigAttribute( config, "EGL_MAX_PBUFFER_HEIGHT", EGL10.EGL_MAX_PBUFFER_HEIGHT);
			dumpEglConfigAttribute( config, "EGL_MAX_PBUFFER_PIXELS", EGL10.EGL_MAX_PBUFFER_PIXELS);
			dumpEglConfigAttribute( config, "EGL_SAMPLES", EGL10.EGL_SAMPLES);
			dumpEglConfigAttribute( config, "EGL_SAMPLE_BUFFERS", EGL10.EGL_SAMPLE_BUFFERS);
		}
	}
	
	/**
	 * Reads one integer attribute; nothing is logged if the query fails.
	 */
	protected void dumpEglConfigAttribute(EGLConfig config, String attribName, int attribID) {
		int[] value = new int[1];

		if (m_Egl.eglGetConfigAttrib(m_EglDisplay, config, attribID, value)) {
			m_Logger.verbose("\t" + attribName + ": " + value[0]);
		}
	}

	/**
	 * Uses two calls: the first eglGetConfigs with a null array only returns the count, which
	 * sizes the array that the second call fills. Failures throw Error rather than an exception.
	 */
	protected void dumpEGLDriverInfo() {
		if (m_Egl != null && m_EglDisplay != EGL10.EGL_NO_DISPLAY) {
			m_Logger.verbose("EGL Vendor:     " + m_Egl.eglQueryString(m_EglDisplay, EGL10.EGL_VENDOR));
			m_Logger.verbose("EGL Version:    " + m_Egl.eglQueryString(m_EglDisplay, EGL10.EGL_VERSION));
			m_Logger.verbose("EGL Extensions: " + m_Egl.eglQueryString(m_EglDisplay, EGL10.EGL_EXTENSIONS));

			int[] numConfigs = new int[1];
			if (!m_Egl.eglGetConfigs(m_EglDisplay, null, 0, numConfigs))
				throw new Error("eglGetConfigs: " + EGLErrorString(m_Egl.eglGetError()));
			EGLConfig[] allConfigs = new EGLConfig[numConfigs[0]];
			if (!m_Egl.eglGetConfigs(m_EglDisplay, allConfigs, allConfigs.length, numConfigs))
				throw new Error("eglGetConfigs: " + EGLErrorString(m_Egl.eglGetError()));

			m_Logger.verbose("There are " + numConfigs[0] + " configurations");
			// Iterates over the count returned by the second call.
			for (int i = 0; i < numConfigs[0]; ++i) {
				m_Logger.verbose("EGL Config: " + i);
				dumpEglConfig(allConfigs[i]);
			}
		}
	}


	// =========================================================================
	//
	// GraphicsDevice
	//
	// =========================================================================		
	
	@Override
	public boolean checkErrors() {
		// The base device check runs first, then the EGL error code; eglGetError also resets the
		// EGL error to EGL_SUCCESS. m_Egl is dereferenced, so this must run between createEGL and
		// destroyEgl.
		boolean bError = super.checkErrors();
		
		int eglCode = m_Egl.eglGetError();
		if (eglCode != EGL10.EGL_SUCCESS)
		{
			m_Logger.debug("EGL:" + EGLErrorString(eglCode));
			bError = true;
		}
		return bError;
	}
	
	@Override
	public void destroy() {
		// The order matters: the surface and context must be released while the display is still
		// initialized, and destroyEgl terminates it.
		destroyEglSurface();
		destroyEglContext();
		destroyEgl();
	}

	@Override
	public GL10 getGL10() {
		// Null before a context exists and after destroyEglContext.
		return m_GL10;
	}

	@Override
	public GL11 getGL11() {
		return m_GL11;
	}
}
