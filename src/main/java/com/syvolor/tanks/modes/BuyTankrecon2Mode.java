/*
 * Shows a full-screen promotion with a buy button over the UI. It loads the atlas on start only if
 * the sprite is not already present, and unloads that texture on finish. The banner ad is hidden
 * while the mode runs and restored on finish. Finishing also saves an option so the promo is not
 * offered again. Buying opens the purchase flow and pops the mode, as escape does.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

/**
 * Promo mode for tankrecon2.
 */
public class BuyTankrecon2Mode extends BaseMode {

	private SpriteButton m_btBuy;	
	private SpriteWindow m_wScreen;
	
	/**
	 * Constructor.
	 */
	public BuyTankrecon2Mode(TankRecon game) {
		super(game,"BuyTankrecon2Mode",FLAG_USE_ESCAPE_BUTTON);
	}

	/** 
	 * @see Mode#onStart
	 */
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
								
		// Ensure texture is loaded into renderer
		if (m_Game.hasSprite("tankrecon2") == false) {			
			GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
			gd.loadObject(m_Game.loadAtlas(0,"tankrecon2.atlas"));
		}
				
		TanksUI ui = (TanksUI)m_Game.getUI();
		
		// Create background
		m_wScreen = new SpriteWindow(m_Name,0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(0xE0,0xE0,0xE0,0xFF);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);
		
		// Create sprite
		SpriteWindow wBanner = ui.createSpriteWindow(null,"tankrecon2",0);
		wBanner.scaleUniformToCover(m_wScreen);
		wBanner.centerTo(m_wScreen);
		m_wScreen.addChild(wBanner);
		
		// Create Buy button
		m_btBuy = ui.createSpriteButton("nunow","buynow_button",null,null,0);
		// Places the button one button-height in from the left and flush with the bottom of the
		// screen window.
		m_btBuy.setOffset(m_btBuy.getHeight(),m_wScreen.getHeight()-m_btBuy.getHeight());
		m_btBuy.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_btBuy.setOnClickListener(this);
		wBanner.addChild(m_btBuy);
		
		// Hide banner ad
		m_Game.showBannerAd(false);
	}
	
	/** 
	 * @see Mode#onFinish
	 */
	@Override
	protected void onFinish() {
		super.onFinish();
		
		m_Game.showBannerAd(true);
		
		// Unload texture
		Sprite sprite = m_Game.getSprite("tankrecon2");
		if (sprite != null) {	
				GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
				gd.unloadObject(sprite.getTexture());
		}

		if (m_wScreen != null) {		
		  m_wScreen.detatch();
		}		
		
		// Don't show this promo again
		Options options = m_Game.getOptions();
		options.enableShowBuyTankrecon2(false);
		// Saved right away so the choice persists beyond this session.
		options.save();
	}
	
	/** 
	 * @see Mode#onUpdate
	 */
	@Override
	protected boolean onUpdate() throws InterruptedException {		
		// Only the UI is drawn, and super.onUpdate is not called, so the base gamepad check for
		// the back button does not run here.
		renderUI();
		return true;	
	}		
	
	/**
	 * @see Mode#onEscape
	 */
	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}
	
	/**
	 * @see Window.OnClickListener#onClick
	 */
	@Override
	public void onClick(Window window,InputEvent event) {		
		// Buy?
		if (window == m_btBuy) {
			m_Game.openPurchaseTankrecon2();
			m_Game.popMode();
		}
		else {
			// Any other click, such as the back button, goes to the base handler.
			super.onClick(window,event);
		}
	} 
}
