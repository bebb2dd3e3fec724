package com.syvolor.odin.graphics;

public abstract class GLObject {
	protected int  			m_VRAM; 			// Bytes allocated on the card for this object.
	protected boolean		m_bLoaded;			// Is the object uploaded to the GL?
	
	public int getVRAM() {
		return m_VRAM;
	}
	
	public boolean isLoaded() {
		return m_bLoaded;
	}
	
	/**
	 * Only the loaded flag is cleared; m_VRAM keeps its value.
	 */
	public void onGLContextLost() {
		m_bLoaded = false;
	}
	
	public void setVRAM(int vram) {
		m_VRAM = vram;
	}
	
	public abstract void deleteObject(GraphicsDevice gd);
	
	public abstract void uploadObject(GraphicsDevice gd);
}
