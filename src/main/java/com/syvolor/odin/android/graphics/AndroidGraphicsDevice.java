/*
 * Runs OpenGL ES rendering for an Android SurfaceView on a dedicated thread that this device
 * itself drives. Surface callbacks from the UI thread record the surface state under the m_Thread
 * monitor and wake the render thread. guardedRun waits on that monitor until a sized surface
 * exists, then does one step per call: create EGL, create a context, recreate a lost surface, or
 * render one queued job. surfaceDestroyed blocks until the render thread has released the window
 * surface. destroy sets the shutdown flag and joins the thread, which tears down its surface and
 * context before exiting.
 */
package com.syvolor.odin.android.graphics;

import android.view.SurfaceHolder;

import com.syvolor.odin.App;
import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.android.AndroidCanvas;
import com.syvolor.odin.graphics.EGLGraphicsDevice;
import com.syvolor.odin.graphics.Image;
import com.syvolor.odin.graphics.jobs.RenderJob;
import com.syvolor.odin.logger.Logger;

import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Android graphics device.
 */
public class AndroidGraphicsDevice extends EGLGraphicsDevice implements SurfaceHolder.Callback {

	/** Reference to app. */
	private AndroidApp m_AndroidApp;
	/**
	 * Supplies the SurfaceView whose holder receives the EGL window surface and the surface
	 * callbacks.
	 */
	private AndroidCanvas m_Canvas;
	
    /** Render thread. */
    private Thread m_Thread;
	/**
	 * Set by destroy under the m_Thread lock; it makes guardedRun return false, so run ends.
	 */
	private boolean m_bShutdown;
	/**
	 * Surface state written by the callbacks and read by guardedRun, all under the m_Thread lock.
	 * -1 marks a destroyed surface, and the initial width and height of 0 keep the render thread
	 * waiting until surfaceChanged reports a size.
	 */
	private int m_SurfaceFormat;
	private int m_SurfaceWidth;
	private int m_SurfaceHeight;
	/**
	 * True between surfaceCreated and surfaceDestroyed; while false the render thread drops its
	 * window surface.
	 */
	private boolean m_bHasSurfaceView;

	/**
	 * Constructor.
	 * @param canvas canvas.
	 */
	public AndroidGraphicsDevice(AndroidApp app, AndroidCanvas canvas) {
		super(app);
		
		app.getLogger().verbose("AndroidGraphicsDevice: create");

		m_AndroidApp = app;
		m_Canvas = canvas;
		m_SurfaceFormat = 0;
		m_SurfaceWidth = 0;
		m_SurfaceHeight = 0;
		m_bShutdown = false;

		// setup render thread
		m_Thread = new Thread(this);
		// The device itself is the thread's Runnable, so run executes on this new thread, where it
		// waits until a surface arrives through the callback registered below.
		m_Thread.start();
		
		// hook surface changed events
        m_Canvas.getView().getHolder().addCallback(this);
	}

	/**
	 * Create EGL context.
	 * @return true if successful.
	 */
	@Override
	protected boolean createEglContext() {
		
        m_Logger.info("AndroidGraphicsDevice.createEglContext:");

		// find valid config
		int[] numConfigs = new int[1];
		// This first query passes a null array, so it only counts all configs; that count sizes
		// the buffer handed to eglChooseConfig.
		if (!m_Egl.eglGetConfigs(m_EglDisplay, null, 0, numConfigs))
			throw new RuntimeException("eglGetConfigs: " + EGLErrorString(m_Egl.eglGetError()), null);
		int totalConfigs = numConfigs[0];
        EGLConfig[] configs = new EGLConfig[totalConfigs];
        int[] configSpec = {
        	EGL10.EGL_RED_SIZE, 5,
        	EGL10.EGL_GREEN_SIZE, 6,
        	EGL10.EGL_BLUE_SIZE, 5,
    		EGL10.EGL_DEPTH_SIZE, 16,
    		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
    		EGL10.EGL_NONE
        };
        // eglChooseConfig fills just the first numConfigs[0] slots, and the rest stay null.
        if (!m_Egl.eglChooseConfig(m_EglDisplay, configSpec, configs, configs.length, numConfigs))
			throw new RuntimeException("eglChooseConfig: " + EGLErrorString(m_Egl.eglGetError()), null);
		if (numConfigs[0] == 0)
			throw new RuntimeException("No valid EGLConfig(s) found!", null);
        // Sorting puts null slots last, the deepest depth buffer first and, within equal depth,
        // the fewest colour bits first, so the loop tries preferred configs in order.
        Arrays.sort(configs, new ConfigSort(m_Egl, m_EglDisplay));

        // create context and surface
        m_EglConfig = null;
        for (int i = 0; i < numConfigs[0]; i++) {
        	// Unbind whatever a failed earlier attempt left current before trying the next config.
        	m_Egl.eglMakeCurrent(m_EglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        	
        	EGLConfig config = configs[i];
        	if (config == null)
        		continue;
	    	m_Logger.verbose("Try EGLConfig: " + i);
        	dumpEglConfig(config);

        	// create context
        	m_EglContext = m_Egl.eglCreateContext(m_EglDisplay, config, EGL10.EGL_NO_CONTEXT, null);
    		// Each failure branch resets the fields to the EGL "no" values and moves on to the
    		// next config. The method returns only on the first config that yields a context, a
    		// surface and a successful make-current.
    		if (m_EglContext == null || m_EglContext == EGL10.EGL_NO_CONTEXT) {
    			m_Logger.verbose("EGL.eglCreateContext: failed (" + EGLErrorString(m_Egl.eglGetError()) + ")");
        		m_Egl.eglDestroySurface(m_EglDisplay, m_EglSurface);
        		m_EglSurface = EGL10.EGL_NO_SURFACE;
        		m_EglContext = EGL10.EGL_NO_CONTEXT;
        	}
    		else {
    			
    			// create surface
    			if (!createEglSurface(config)) {
        			m_Logger.verbose("EGL.eglCreateWindowSurface: failed (" + EGLErrorString(m_Egl.eglGetError()) + ")");
            		m_Egl.eglDestroyContext(m_EglDisplay, m_EglContext);
            		m_EglSurface = EGL10.EGL_NO_SURFACE;
            		m_EglContext = EGL10.EGL_NO_CONTEXT;
    			}
    			else {

    				// try to attach surface to context
    				if (!m_Egl.eglMakeCurrent(m_EglDisplay, m_EglSurface, m_EglSurface, m_EglContext)) {
        				m_Logger.verbose("EGL.eglMakeCurrent:" + EGLErrorString(m_Egl.eglGetError()));
    	        		m_Egl.eglDestroySurface(m_EglDisplay, m_EglSurface);
    	        		m_Egl.eglDestroyContext(m_EglDisplay, m_EglContext);
                		m_EglSurface = EGL10.EGL_NO_SURFACE;
                		m_EglContext = EGL10.EGL_NO_CONTEXT;
    				}
    				else {
    					
                    	// successfully found context + surface
                    	m_Logger.verbose("Accepted EGLConfig:");
                    	m_EglConfig = config;
                    	// Both GL interfaces are cast from the same getGL object.
                    	m_GL10 = (GL10)m_EglContext.getGL();
                    	m_GL11 = (GL11)m_EglContext.getGL();

                    	// dump info/errors
	    		    	dumpEglConfig(m_EglConfig);
	    		    	dumpOpenGLDriverInfo();
	    		    	checkErrors();
                        
	    		    	// initialise context
	    		    	resetContext();
	                	loadManagedObjects();

	    		    	// done
	                	m_Logger.info("OGL context created");
	                	return true;
    				}
    			}
    		}
        }
    	// Reached when every sorted config failed. guardedRun ignores this result and tries again
    	// on its next call, because m_EglContext is still EGL_NO_CONTEXT.
    	m_Logger.info("OGL context failed to create");
    	return false;
	}

	/**
	 * Create EGL surface.
	 * @param config EGL config.
	 * @return true if successful.
	 */
	@Override
	protected boolean createEglSurface(EGLConfig config) {

    	m_Logger.info("AndroidGraphicsDevice.createEglSurface:");
    	
        try {
    		// Release the current binding so a previous surface is no longer current when the new
    		// one is created.
    		m_Egl.eglMakeCurrent(m_EglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    		// Exceptions from the holder or from EGL are caught below and reported as false,
    		// leaving m_EglSurface at EGL_NO_SURFACE.
    		m_EglSurface = m_Egl.eglCreateWindowSurface(m_EglDisplay, config, m_Canvas.getView().getHolder(), null);
    		if (m_EglSurface == null || m_EglSurface == EGL10.EGL_NO_SURFACE)
    			m_Logger.verbose("EGL.eglCreateWindowSurface: failed (" + EGLErrorString(m_Egl.eglGetError()) + ")");
    		else
    			return true;
        }
        catch (Exception err) {
        	m_Logger.verbose("EGL.eglCreateWindowSurface: " + err.getMessage());
        }
		m_EglSurface = EGL10.EGL_NO_SURFACE;
		return false;
	}

	/**
	 * Destroy resources.
	 */
	@Override
	public void destroy() {
		// Stop surface callbacks first so none arrive while the thread shuts down.
		m_Canvas.getView().getHolder().removeCallback(this);
		synchronized (m_Thread) {
			m_bShutdown = true;
			m_Thread.notifyAll();
		}
		// The render thread releases its surface and context on the way out; wait for it.
		try {
			// If interrupted, the flag is restored and super.destroy still runs, even though the
			// join was cut short.
			m_Thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		super.destroy();
	}

	/**
	 * @return app.
	 */
	@Override
	public App getApp() {
		return m_AndroidApp;
	}
	
	/**
	 * Push render job to device.
	 */
	@Override
	public void pushJob(RenderJob job) {

		super.pushJob(job);

		synchronized (m_Thread) {
			// Wakes the render thread if it is waiting on this monitor for a ready surface.
			m_Thread.notifyAll();
		}
	}

	/**
	 * Begin scene command.
	 */
	@Override
	public void beginScene() {

		// Waits for native drawing on the view's surface to finish before GL draws; a failure is
		// only logged.
		if (!m_Egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, m_Canvas.getView().getHolder()))
			m_Logger.debug("EGL.eglWaitNative:" + EGLErrorString(m_Egl.eglGetError()));
	}
	
	/**
	 * End scene command.
	 */
	@Override
	public void endScene(boolean bSwapBuffers) {

		if (bSwapBuffers) {
			// eglWaitGL finishes pending GL calls before the swap.
			m_Egl.eglWaitGL();
			if (!m_Egl.eglSwapBuffers(m_EglDisplay, m_EglSurface)) {
				switch (m_Egl.eglGetError()) {

				// Only context loss is handled, by destroying both surface and context; any other
				// swap error is ignored.
				case EGL11.EGL_CONTEXT_LOST:
					m_Logger.info("AndroidGraphicsDevice.endScene: context lost");
					destroyEglSurface();
					destroyEglContext();
					break;

				}
			}
		}
	}
	
	/**
	 * Create image instance.
	 */
	@Override
	public Image createImage() {
		return new AndroidImage();
	}

	/**
	 * Surface changed event.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		m_Logger.verbose("AndroidGraphicsDevice.surfaceChanged:");

		// resize device
		synchronized (m_Thread) {
			// guardedRun renders only once the format is not -1 and both dimensions are positive.
			m_SurfaceFormat = format;
			m_SurfaceWidth = width;
			m_SurfaceHeight = height;
			m_Thread.notifyAll();
		}
	}

	/**
	 * Surface created event.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		m_Logger.verbose("AndroidGraphicsDevice.surfaceCreated:");
		
		synchronized (m_Thread) {
			m_bHasSurfaceView = true;
			m_Thread.notifyAll();
		}
	}

	/**
	 * Surface destroyed event.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		m_Logger.verbose("AndroidGraphicsDevice.surfaceDestroyed:");

		// wait for the render thread to release the surface
		synchronized (m_Thread) {
			// The -1 values keep guardedRun waiting even if surfaceCreated fires again before a
			// new surfaceChanged.
			m_bHasSurfaceView = false;
			m_SurfaceFormat = -1;
			m_SurfaceWidth = -1;
			m_SurfaceHeight = -1;
			m_Thread.notifyAll();
			// The render thread destroys its surface and calls notifyAll when it sees
			// m_bHasSurfaceView false. This loop holds the UI callback until then, so EGL no
			// longer holds a surface on the window when this callback returns.
			while (m_EglSurface != EGL10.EGL_NO_SURFACE) {
				try {
					m_Thread.wait();
				}
		        catch (InterruptedException err) {
		        	// The interrupt is recorded and the wait resumes; the loop exits only once the
		        	// surface is gone.
		        	Thread.currentThread().interrupt();
		        }
			}
		}
	}

    /**
     * Returns false only on shutdown; each true return has done at most one stage. For example,
     * after the first surface appears, one call creates EGL, the next creates context and surface,
     * and later calls render. After a surface loss, only the surface is recreated.
     */
    private boolean guardedRun() throws InterruptedException {

        synchronized (m_Thread) {

            // check not ready or shutdown
            while (true) {
				// Shutdown is checked first, so destroy wins over any surface state.
				if (m_bShutdown) {
					m_Logger.verbose("AndroidGraphicsDevice.guardedRun: shutdown");
					return false;
				}
				else if (!m_bHasSurfaceView) {
					// Releasing the surface here on the render thread, then notifying, ends the
					// wait loop in surfaceDestroyed.
					if (m_EglSurface != EGL10.EGL_NO_SURFACE) {
						destroyEglSurface();
						m_Thread.notifyAll();
					}
				}
				else if (m_SurfaceFormat != -1 && m_SurfaceWidth > 0 && m_SurfaceHeight > 0)
            		break;
				// Reached when the surface is missing or not yet sized; any callback, pushJob or
				// destroy notifies, so the conditions are re-checked.
				m_Logger.verbose("AndroidGraphicsDevice.guardedRun: wait (not ready)");
                m_Thread.wait();
            }
        }

    	// initialise egl
    	if (m_Egl == null)
    		createEGL();

    	// create egl context
        else if (m_EglContext == EGL10.EGL_NO_CONTEXT) {
        	createEglContext();
        }
        
        // recreate egl surface
        else if (m_EglSurface == EGL10.EGL_NO_SURFACE) {
        	// After a surface loss the context is kept, so only a new window surface is made with
        	// the saved config and bound.
        	createEglSurface(m_EglConfig);
        	m_Egl.eglMakeCurrent(m_EglDisplay, m_EglSurface, m_EglSurface, m_EglContext);
        }
        
        
        else {
        	// render next frame
        	RenderJob nextJob = popJob(10);
        	// popJob may return null; then nothing renders, and the next call re-checks the
        	// surface state.
        	if (nextJob != null)
        		nextJob.render(this);
        }

		return true;
    }
    
    @Override
    public void run() {
        
    	Logger log = m_AndroidApp.getLogger();
    	log.info("AndroidGraphicsDevice: thread start");
    	
        // acquire initial lock
        synchronized (m_Thread) {
            m_Thread.notifyAll();
        }

        try {
            while (guardedRun()) {
            }
        }
        catch (InterruptedException err) {
            // fall through and exit normally
            Thread.currentThread().interrupt();
        }
        // Teardown happens here on the render thread, after the loop ends through shutdown or
        // interruption.
        destroyEglSurface();
        destroyEglContext();

        // shutdown complete
        synchronized (m_Thread) {
            // Wakes any surfaceDestroyed or other waiter still blocked on the monitor.
            m_Thread.notifyAll();
        }
        log.info("AndroidGraphicsDevice: thread exit");
    }

    /**
     * Orders EGL configs by preference for the Arrays.sort call in createEglContext.
     */
    static class ConfigSort implements Comparator<EGLConfig> {
        private EGL10 m_EGL;
        private EGLDisplay m_Display;
        private int[] m_TmpValue;

        ConfigSort(EGL10 egl, EGLDisplay display) {
        	m_EGL = egl;
        	m_Display = display;
        	// One-element output array shared by every attribute query.
        	m_TmpValue = new int[1];
        }

        /**
         * Return the configAttr value, or defaultValue if none found.
         */
        private int findConfigAttrib(EGLConfig config, int configAttr, int defaultValue) { 
            // An attribute that cannot be read counts as 0.
            return m_EGL.eglGetConfigAttrib(m_Display, config, configAttr, m_TmpValue)? m_TmpValue[0]: defaultValue;
        }
        
        /**
         * Compare EGLConfig i1 with i2.
         */
        @Override
        public int compare(EGLConfig i1, EGLConfig i2) {
        	if (i1 == null && i2 == null)
        		return 0;
        	// Nulls sort after every real config.
        	if (i2 == null)
        		return -1;
        	if (i1 == null)
        		return 1;
        	
        	// compare depth
        	int depth1 = findConfigAttrib(i1, EGL10.EGL_DEPTH_SIZE, 0);
        	int depth2 = findConfigAttrib(i2, EGL10.EGL_DEPTH_SIZE, 0);
            // A larger depth buffer comes first: a 24-bit depth config precedes a 16-bit one.
            if (depth1 > depth2)
            	return -1;
            else if (depth1 < depth2)
            	return 1;
            
            // compare colour, try smaller values first
        	int c1 = findConfigAttrib(i1, EGL10.EGL_RED_SIZE, 0);
        	int c2 = findConfigAttrib(i2, EGL10.EGL_RED_SIZE, 0);
            c1 += findConfigAttrib(i1, EGL10.EGL_GREEN_SIZE, 0);
            c2 += findConfigAttrib(i2, EGL10.EGL_GREEN_SIZE, 0);
            c1 += findConfigAttrib(i1, EGL10.EGL_BLUE_SIZE, 0);
            c2 += findConfigAttrib(i2, EGL10.EGL_BLUE_SIZE, 0);
            c1 += findConfigAttrib(i1, EGL10.EGL_ALPHA_SIZE, 0);
            c2 += findConfigAttrib(i2, EGL10.EGL_ALPHA_SIZE, 0);
            // Fewer total colour bits come first: RGB 5-6-5 with no alpha sums to 16 and precedes
            // RGBA 8-8-8-8 at 32.
            if (c1 > c2)
            	return 1;
            else if (c1 < c2)
            	return -1;
            
            return 0;
        }
    }
}
