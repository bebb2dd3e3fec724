package com.syvolor.odin.graphics;

import com.syvolor.odin.App;
import com.syvolor.odin.graphics.jobs.RenderJob;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Rendering device. stateID arguments take GLClientState or GLState indices, and enable takes
 * GLState.DISABLE or GLState.ENABLE.
 */
public interface GraphicsDevice {
	public App getApp();

	public void activateTextureUnit(int unit);

	public void beginScene();

	/**
	 * Add drawable to managed list.
	 * 
	 * @param glObj
	 */
	public void addManaged(GLObject glObj);

	public boolean areInterleavedArraysSupported();

	public void bindTexture(Texture2D texture2D);

	/**
	 * Returns true when an error was pending; the EGL implementation also logs the EGL error.
	 */
	public boolean checkErrors();

	public Image createImage();

	/**
	 * The EGL implementation releases the surface, then the context, then the display.
	 */
	public void destroy();

	/**
	 * Enable global client state.
	 * @param stateID The client state we want to enable.
	 */
	public void enableClientState(int stateID, int enable);

	/**
	 * Enable global render state.
	 * 
	 * @param stateID The state we want to enable.
	 * @param enable Ether DISABLE or ENABLE or something else.
	 */
	public void enableState(int stateID, int enable);

	/**
	 * Enable or disable texturing of primitives (global state).
	 * @param enable TRUE to enable texturing.
	 */
	public void enableTexture(boolean enable);

	public void endScene(boolean vsync);

	/**
	 * Gets the GL1.0 object.
	 * @return The GL10 object.
	 */
	public GL10 getGL10();

	/**
	 * Gets the GL1.1 object.
	 * @return The GL11 object.
	 */
	public GL11 getGL11();

	public int getVRAMUsed();

	public boolean isATITCSupported();

	public boolean isPVRTCSupported();

	public boolean isS3TCSupported();

	/**
	 * Checks for texture matrix capability.
	 */
	public boolean isTextureMatrixSupported();

	/**
	 * Upload drawable to video memory.
	 * 
	 * @param glObj
	 */
	public void loadObject(GLObject glObj);

	public void pushJob(RenderJob job);

	/**
	 * Removed drawable from managed list.
	 * 
	 * @param glObj
	 */
	public void removedManaged(GLObject glObj);

	/**
	 * Delete drawable from video memory.
	 * 
	 * @param glObj
	 */
	public void unloadObject(GLObject glObj);

	public boolean useHalfSizedTextures();

	/**
	 * Block caller until device is idle.
	 */
	public void waitEmpty() throws InterruptedException;
}
