/*
 * Shows a full-screen black window with the splash sprite scaled and centered, draws it once, and
 * then loads the remaining UI atlases and starts an interstitial ad load, all inside onStart. The
 * splash atlas is kept in a field so that onUpdate can unload it and wait on the graphics device.
 * onUpdate returns false on its first call, as SubmitHighScoreMode does when done, so the mode
 * lasts a single update. onFinish then shows the banner ad and removes the splash window, and
 * escape is swallowed.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;

import java.io.FileNotFoundException;

//////////////////////////////////////////////////////////////////////
// SplashScreenMode
//////////////////////////////////////////////////////////////////////
public final class SplashScreenMode extends BaseMode
{
	private Texture2D		m_SplashTexture;
	private SpriteWindow	m_wScreen;

	//////////////////////////////////////////////////////////////////////
	// SplashScreenMode::SplashScreenMode
	//////////////////////////////////////////////////////////////////////
	public SplashScreenMode(TankRecon theGame)
	{
		super(theGame, "SplashScreenMode", 0);
	}

	//////////////////////////////////////////////////////////////////////
	// SplashScreenMode::onStart
	//////////////////////////////////////////////////////////////////////
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();

		final GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		final UI ui				= m_Game.getUI();

		// Load the splash screen atlas
		m_SplashTexture = m_Game.loadAtlas(0, "splash.atlas");
		// The splash atlas is loaded onto the device before the splash sprite is used and renderUI
		// draws it.
		gd.loadObject(m_SplashTexture);

		// Initiate splash screen UI
		m_wScreen = new SpriteWindow("spash", 0);
		m_wScreen.setColor(0, 0, 0, 255);
		// Black full-screen backing fills any area the uniformly scaled image leaves uncovered.
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);
		
		// Initiate splash screen image
		final SpriteWindow wSplash = new SpriteWindow(null, 0);
		wSplash.initFromSprite(m_Game.getSprite("splash"));
		wSplash.scaleUniformTo(m_wScreen);
		wSplash.centerTo(m_wScreen);
		m_wScreen.addChild(wSplash);
		
		// Show the splash screen while the remaining atlases load
		renderUI();
		
		// Load menu textures
		gd.loadObject(m_Game.loadAtlas(0, "loading.atlas"));
		gd.loadObject(m_Game.loadAtlas(0, "ui1.atlas"));
		gd.loadObject(m_Game.loadAtlas(0, "ui2.atlas"));
		gd.loadObject(m_Game.loadAtlas(0, "ui3.atlas"));

		// Kick off the interstitial ad load
		m_Game.loadInterstitialAd();
	}

	//////////////////////////////////////////////////////////////////////
	// SplashScreenMode::onFinish
	//////////////////////////////////////////////////////////////////////
	protected void onFinish()
	{
		super.onFinish();
		m_Game.showBannerAd(true);
		m_Game.getUI().removeChild(m_wScreen);
	}

	//////////////////////////////////////////////////////////////////////
	// SplashScreenMode::onUpdate
	//////////////////////////////////////////////////////////////////////
	protected boolean onUpdate() throws InterruptedException
	{
		// Unload splash screen texture
		final GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		// The splash texture is only needed while loading, so it is released here; waitEmpty is
		// called before returning so the device has finished this work when the mode ends.
		gd.unloadObject(m_SplashTexture);
		gd.waitEmpty();

		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// SplashScreenMode::onEscape
	//////////////////////////////////////////////////////////////////////
	protected boolean onEscape()
	{
		// Don't allow backing out of this mode
		return true;
	}
}
