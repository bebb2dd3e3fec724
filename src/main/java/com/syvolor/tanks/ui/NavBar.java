/*
 * Draws a compass strip that scrolls horizontally with the heading. Two copies of the direction
 * sprite sit side by side so the strip wraps around. setHeading offsets them by the heading's
 * share of one sprite width. clipIndicator then hides or trims each copy to the bar's inner bounds
 * by shrinking its width and texture coordinates. The clip bounds are cached and recomputed lazily
 * after setOffset.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.tanks.TankRecon;

public final class NavBar extends SpriteWindow {
	private int m_ClipLeft;
	private int m_ClipRight;
	private Sprite m_spIndicator;
	private float m_fIndicatorWidth;
	private float m_fIndicatorHeight;
	private SpriteWindow m_wIndicator0;
	private SpriteWindow m_wIndicator1;
	private SpriteWindow m_wFrame;
	private boolean m_bDirtyClipper;
	private float m_fHeading;
	
	public NavBar(TankRecon game, float fScaleFactor) {
		super("NavBar", 0);
	
		initFromSprite(game.getSprite("ui_nav_bar_bg"));
		scale(fScaleFactor);

		m_spIndicator = game.getSprite("ui_nav_bar_directions");
		m_fIndicatorWidth = m_spIndicator.getWidth() * fScaleFactor;
		m_fIndicatorHeight = m_spIndicator.getHeight() * fScaleFactor;
		
		m_wIndicator0 = new SpriteWindow(null, 0);
		m_wIndicator0.initFromSprite(game.getSprite("ui_nav_bar_directions"));
		m_wIndicator0.scale(fScaleFactor);
		addChild(m_wIndicator0);

		m_wIndicator1 = new SpriteWindow(null, 0);
		m_wIndicator1.initFromSprite(game.getSprite("ui_nav_bar_directions"));
		m_wIndicator1.scale(fScaleFactor);
		addChild(m_wIndicator1);
		
		m_wFrame = new SpriteWindow(null, 0);
		m_wFrame.initFromSprite(game.getSprite("ui_nav_bar_frame"));
		m_wFrame.scale(fScaleFactor);
		m_wFrame.setColor(-128, -128, -128, -128);
		addChild(m_wFrame);

		m_bDirtyClipper = true;
		// This sentinel is far from any ordinary heading, so the first setHeading call positions
		// the indicators.
		m_fHeading = Float.MAX_VALUE;
	}
	
	private void cleanClipper() {
		if(m_bDirtyClipper) {
			// Insets the clip range two pixels from each side of the bar's absolute position.
			m_ClipLeft = getPos().x + 2;
			m_ClipRight = m_ClipLeft + getSize().x - 4;
			
			m_bDirtyClipper = false;
		}
	}
	
	private void clipIndicator(SpriteWindow w) {
		int x0 = w.getPos().x;
		int x1 = x0 + (int)m_fIndicatorWidth;
		
		// A copy lying entirely outside the clip range is hidden rather than trimmed.
		if(x0 > m_ClipRight || x1 < m_ClipLeft) {
			w.setVisible(false);
		}
		else {
			w.setVisible(true);

			Vector2i vOffset = w.getOffset();
			int width = (int)m_fIndicatorWidth;
			
			float[] vTexCoords = m_spIndicator.getTexCoords();
			float s0 = vTexCoords[0];
			// Trimming the left edge moves the window right by the cut and advances s0 by the same
			// fraction of the sprite: width 400, u from 0 to 1 and a 110-pixel cut give s0 0.275
			// and width 290.
			if(x0 < m_ClipLeft) {
				int diff = m_ClipLeft - x0;
				float fRatioDiff = (float)diff / m_fIndicatorWidth;
				s0 += (vTexCoords[2] - vTexCoords[0]) * fRatioDiff;
				vOffset.x += diff;
				width -= diff;
			}
			
			float s1 = vTexCoords[2];
			// Trimming the right edge only narrows the window and pulls s1 back; the offset stays.
			if(x1 > m_ClipRight) {
				int diff = x1 - m_ClipRight;
				float fRatioDiff = (float)diff / m_fIndicatorWidth;
				s1 -= (vTexCoords[2] - vTexCoords[0]) * fRatioDiff;
				width -= diff;
			}
			
			w.setOffset(vOffset.x, vOffset.y);
			w.setSize(width, (int)m_fIndicatorHeight);
			w.setTexCoords(s0, vTexCoords[1], s1, vTexCoords[3]);
		}
	}
	
	@Override
	public void setOffset(int x, int y) {
		super.setOffset(x, y);
		
		m_bDirtyClipper = true;
	}
	
	public void setHeading(float fHeading) {
		cleanClipper();

		float fDiff = fHeading - m_fHeading;
		// Headings within 0.001 of the last one skip the update.
		if(fDiff < -0.001f || fDiff > 0.001f) {
			// Heading 90 with a 400-pixel sprite gives x0 -100, which puts the second copy at 300
			// so it fills the gap the first one leaves.
			int x0 = (int)(m_fIndicatorWidth * fHeading / -360.0f);
			m_wIndicator0.setOffset(x0, 0);
			m_wIndicator1.setOffset((int)m_fIndicatorWidth + x0, 0);
			
			clipIndicator(m_wIndicator0);
			clipIndicator(m_wIndicator1);
			
			m_fHeading = fHeading;
		}
	}
}
