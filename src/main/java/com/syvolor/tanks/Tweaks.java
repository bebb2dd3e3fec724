/*
 * Mutable developer switches for rendering passes, fog, world pausing and stepping, and level
 * flow, each a plain flag or number with a getter and a setter and no persistence. Defaults turn
 * on the normal render passes, fog and the FPS display and leave the diagnostic views off. Nothing
 * here validates or links values, so fog start may be set above fog end and pause and step change
 * independently.
 */
package com.syvolor.tanks;

public class Tweaks {
	
	private boolean m_bShowFPS;
	private boolean m_bSkipLevel;
	private boolean m_bMissionFailed;

	private boolean m_bFogEnabled;
	private int m_FogStart;
	private int m_FogEnd;

	private boolean m_bTurbo;
	private boolean m_bRenderWorld;
	private boolean m_bRenderWorldAlpha;
	private boolean m_bRenderEntities;
	private boolean m_bRenderEffects;
	private boolean m_bRenderRadar;
	private boolean m_bShowGeomSpheres;
	private boolean m_bShowGeomBoxes;
	private boolean m_bRenderGridCells;
	private boolean m_bWorldPause;
	private boolean m_bWorldStepped;
	private boolean m_bVerbose;
	/**
	 * A separate flag from the detail-texture setting in Options; neither class updates the other.
	 */
	private boolean m_bDetailTexture;
	
	public Tweaks() {
		 m_bShowFPS = true;
		 m_bSkipLevel = false;
		 // Level-flow flags start false and each stays set until its enable method is called with
		 // false.
		 m_bMissionFailed = false;

		 m_bFogEnabled = true;
		 m_FogStart = 0;
		 // Default fog range is 0 to 1000; setFogStart and setFogEnd change each end
		 // independently.
		 m_FogEnd = 1000;
		
		 m_bTurbo			= false;
		 m_bRenderWorld		= true;
		 m_bRenderWorldAlpha	= true;
		 m_bRenderEntities	= true;
		 m_bRenderEffects	= true;
		 m_bRenderRadar		= true;
		 m_bShowGeomSpheres	= false;
		 m_bShowGeomBoxes	= false;
		 m_bRenderGridCells	= false;
		 m_bWorldPause		= false;
		 // Pause and step flags both start off.
		 m_bWorldStepped		= false;

		 m_bVerbose			= false;
		
		 m_bDetailTexture = true;
	}
	
	public boolean isShowFPS() {
		return m_bShowFPS;
	}
	
	public void enableShowFPS(final boolean bShow) {
		m_bShowFPS = bShow;
	}
	
	public boolean isSkipLevel() {
		return m_bSkipLevel;
	}
	
	public void enableSkipLevel(final boolean bEnable) {
		m_bSkipLevel = bEnable;
	}

	public boolean hasMissionFailed() {
		return m_bMissionFailed;
	}
	
	public void enableMissionFailed(final boolean bEnable) {
		m_bMissionFailed = bEnable;
	}

	
	public boolean isFogEnabled() {
		return m_bFogEnabled;
	}
	
	public void enableFog(final boolean bEnable) {
		m_bFogEnabled = bEnable;
	}
	
	public int getFogStart() {
		return m_FogStart;
	}
	
	public void setFogStart(final int start) {
		m_FogStart = start;
	}
	
	public int getFogEnd() {
		return m_FogEnd;
	}
	
	public void setFogEnd(final int end) {
		m_FogEnd = end;
	}
	
	public boolean isTurbo() {
		return m_bTurbo;
	}

	public void enableTurbo(final boolean bEnable) {
		m_bTurbo = bEnable;
	}

	public boolean isRenderWorld() {
		return m_bRenderWorld;
	}
	
	public void enableRenderWorld(final boolean bEnable) {
		m_bRenderWorld = bEnable;
	}
	
	public boolean isRenderWorldAlpha() {
		return m_bRenderWorldAlpha;
	}
	
	public void enableRenderWorldAlpha(final boolean bEnable) {
		m_bRenderWorldAlpha = bEnable;
	}
	
	public boolean isRenderEntities() {
		return m_bRenderEntities;
	}

	public void enableRenderEntities(final boolean bEnable) {
		m_bRenderEntities = bEnable;
	}
	
	public boolean isRenderEffects() {
		return m_bRenderEffects;
	}

	public void enableRenderEffects(final boolean bEnable) {
		m_bRenderEffects = bEnable;
	}
	
	public boolean isRenderRadar() {
		return m_bRenderRadar;
	}

	public void enableRenderRadar(final boolean bEnable) {
		m_bRenderRadar = bEnable;
	}
	
	public boolean showGeomSpheres() {
		return m_bShowGeomSpheres;
	}
	
	public void enableShowGeomSpheres(final boolean bEnable) {
		m_bShowGeomSpheres = bEnable;
	}
	
	public boolean showGeomBoxes() {
		return m_bShowGeomBoxes;
	}

	public void enableShowGeomBoxes(final boolean bEnable) {
		m_bShowGeomBoxes = bEnable;
	}
	
	public boolean isRenderGridCells() {
		return m_bRenderGridCells;
	}
	
	public void enableRenderGridCells(final boolean bEnable) {
		m_bRenderGridCells = bEnable;
	}

	/**
	 * Reports only the stored flag; pauseWorld is the sole writer.
	 */
	public boolean isWorldPaused() {
		return m_bWorldPause;
	}

	public void pauseWorld(final boolean bPause) {
		m_bWorldPause = bPause;
	}
	
	public boolean hasSteppedWorld() {
		return m_bWorldStepped;
	}

	/**
	 * Only stores the flag; nothing here clears it after a step, so it stays true until stepWorld
	 * is called with false.
	 */
	public void stepWorld(final boolean bStep) {
		m_bWorldStepped = bStep;
	}

	public boolean isVerbose() {
		return m_bVerbose;
	}
	
	public void enableVerbose(final boolean bEnable) {
		m_bVerbose = bEnable;
	}

	/**
	 * Starts true in the constructor, matching the default in Options.
	 */
	public boolean isDetailTextureEnabled() {
		return m_bDetailTexture;
	}
	
	public void enableDetailTexture(final boolean bEnable) {
		m_bDetailTexture = bEnable;
	}
	
}
