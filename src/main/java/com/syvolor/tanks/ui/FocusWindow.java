/*
 * Frames a target window with four corner sprites and forwards gamepad confirm presses to it. The
 * constructor loads each corner from a sprite named by the prefix plus a corner suffix.
 * setTargetWindow then sizes the frame around the target and attaches it as the target's child.
 * onGamePadEvent turns an A press into a click on whichever target is current.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

public class FocusWindow extends Window {
	private Window m_wTarget;
	
	protected TankRecon m_Game;
	private SpriteWindow m_wTopLeft;
	private SpriteWindow m_wTopRight;
	private SpriteWindow m_wBottomLeft;
	private SpriteWindow m_wBottomRight;
	
	public FocusWindow(TankRecon game, String prefix, String id) {
		super(id, 67);
		
		m_Game = game;
		
		m_wTopLeft = new SpriteWindow(null, 36);
		m_wTopLeft.initFromSprite(game.getSprite(prefix+"_tl"));
		addChild(m_wTopLeft);
		
		m_wTopRight = new SpriteWindow(null, 40);
		m_wTopRight.initFromSprite(game.getSprite(prefix+"_tr"));
		addChild(m_wTopRight);
		
		m_wBottomLeft = new SpriteWindow(null, 20);
		m_wBottomLeft.initFromSprite(game.getSprite(prefix+"_bl"));
		addChild(m_wBottomLeft);
		
		m_wBottomRight = new SpriteWindow(null, 24);
		m_wBottomRight.initFromSprite(game.getSprite(prefix+"_br"));
		addChild(m_wBottomRight);
		
	}
	
	public void setTargetWindow(Window wTarget) {
		// Reassigning the same target skips the resize and reattach but still reaches activate()
		// below.
		if(wTarget != m_wTarget) {
			m_wTarget = wTarget;
			
			// Size the window to place the focus elements around the target
			int widthSprite = m_wTopLeft.getSize().x;
			int heightSprite = m_wTopLeft.getSize().y;
			int widthWindow = widthSprite * 2 + wTarget.getSize().x;
			int heightWindow = heightSprite * 2 + wTarget.getSize().y;
			setSize(widthWindow, heightWindow);
			
			m_wTarget.addChild(this);
		}
		activate();
	}
	
	@Override
	public boolean onGamePadEvent(GamePadEvent e) {
		if(e.action == GamePadEvent.ACTION_PRESSED) {
			switch(e.button) {
			case GamePadEvent.BUTTON_A:
				// The press is consumed even when no target is set, so it never reaches super.
				if(m_wTarget != null) {
					m_wTarget.onClick(e);
				}
				return true;
			}
		}

		return super.onGamePadEvent(e);
	}
	
}
