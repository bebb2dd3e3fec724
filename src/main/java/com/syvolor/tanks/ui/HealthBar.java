/*
 * Draws a scaled background sprite with a bar sprite nested inside it, and narrows the bar to a
 * percentage of the background's width.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;

public final class HealthBar extends Window {
	private SpriteWindow m_Back;
	private SpriteWindow m_Bar;
	private int m_Percent;
	
	public HealthBar(Sprite spBack, Sprite spBar, float fScaleFactor) {
		super("HealthBar", 0);
		
		m_Back = new SpriteWindow("HealthBar.Back", 0);
		m_Back.initFromSprite(spBack);
		m_Back.scale(fScaleFactor);
		addChild(m_Back);

		m_Bar = new SpriteWindow("HealthBar.Bar", 0);
		m_Bar.initFromSprite(spBar);
		m_Bar.scale(fScaleFactor);
		m_Back.addChild(m_Bar);
		
		super.setSize(m_Back.getSize());

		// Starting at 100 means setPercentage(100) changes nothing, and the bar keeps its full
		// sprite width.
		m_Percent = 100;
	}
	
	public void setPercentage(int value) {
		if(m_Percent != value) {
			// Clamped to 0..100 before scaling: with a 200-pixel background, 37 gives a 74-pixel
			// bar and 150 gives the full 200.
			m_Percent = Math.max(0, Math.min(value, 100));
			
			int width = (int)(m_Back.getSize().x * m_Percent/100.0f);
			m_Bar.setSize(width, m_Back.getSize().y);
		}
	}
}
