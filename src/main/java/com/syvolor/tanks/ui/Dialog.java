/*
 * A resizable dialog frame built from nine sprite pieces, each named by the prefix plus a corner,
 * edge or centre suffix. The centre piece doubles as the content window. Every resize goes through
 * layout, which stretches the edges and centre to the requested size while the corners keep their
 * sprite sizes. pack sizes the centre to its children and then fits the frame around it. An escape
 * key-down is offered to onEscape, which declines here.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

public class Dialog extends Window {
	protected TankRecon m_Game;
	private SpriteWindow m_wTopLeft;
	private SpriteWindow m_wTop;
	private SpriteWindow m_wTopRight;
	private SpriteWindow m_wLeft;
	private SpriteWindow m_wRight;
	private SpriteWindow m_wBottomLeft;
	private SpriteWindow m_wBottom;
	private SpriteWindow m_wBottomRight;
	private SpriteWindow m_wCenter;

	public Dialog(TankRecon game, String prefix, String id, int flags) {
		super(id, flags);
		
		m_Game = game;
		
		//
		// Make border and center windows
		//
		
		m_wTopLeft = new SpriteWindow(null, 0);
		m_wTopLeft.initFromSprite(game.getSprite(prefix + "_tl"));
		addChild(m_wTopLeft);
		
		m_wTop = new SpriteWindow(null, 0);
		m_wTop.initFromSprite(game.getSprite(prefix + "_t"));
		addChild(m_wTop);
		
		m_wTopRight = new SpriteWindow(null, 0);
		m_wTopRight.initFromSprite(game.getSprite(prefix + "_tr"));
		addChild(m_wTopRight);
		
		m_wLeft = new SpriteWindow(null, 0);
		m_wLeft.initFromSprite(game.getSprite(prefix + "_l"));
		addChild(m_wLeft);
		
		m_wRight = new SpriteWindow(null, 0);
		m_wRight.initFromSprite(game.getSprite(prefix + "_r"));
		addChild(m_wRight);
		
		m_wBottomLeft = new SpriteWindow(null, 0);
		m_wBottomLeft.initFromSprite(game.getSprite(prefix + "_bl"));
		addChild(m_wBottomLeft);
		
		m_wBottom = new SpriteWindow(null, 0);
		m_wBottom.initFromSprite(game.getSprite(prefix + "_b"));
		addChild(m_wBottom);
		
		m_wBottomRight = new SpriteWindow(null, 0);
		m_wBottomRight.initFromSprite(game.getSprite(prefix + "_br"));
		addChild(m_wBottomRight);
		
		m_wCenter = new SpriteWindow(null, 0);
		m_wCenter.initFromSprite(game.getSprite(prefix + "_c"));
		addChild(m_wCenter);
	}

	@Override
	public void setColor(int r, int g, int b, int a) {
		// The colour is applied to the frame itself and to each of the nine pieces.
		super.setColor(r, g, b, a);
		
		m_wTopLeft.setColor(r, g, b, a);
		m_wTop.setColor(r, g, b, a);
		m_wTopRight.setColor(r, g, b, a);
		m_wLeft.setColor(r, g, b, a);
		m_wCenter.setColor(r, g, b, a);
		m_wRight.setColor(r, g, b, a);
		m_wBottomLeft.setColor(r, g, b, a);
		m_wBottom.setColor(r, g, b, a);
		m_wBottomRight.setColor(r, g, b, a);
	}

	private void layout(int width, int height) {
		// The border totals come from the edge pieces, while each corner is placed using its own
		// size.
		int widthBorder = m_wLeft.getSize().x + m_wRight.getSize().x;
		int heightBorder = m_wTop.getSize().y + m_wBottom.getSize().y;
		// The centre is at least 1 pixel. For example, asking for 10x10 with 16-pixel left and
		// right edges gives a centre width of 1 and a total width of 33, so the frame can end up
		// larger than requested.
		int widthCenter = Math.max(1, width - widthBorder);
		int heightCenter = Math.max(1, height - heightBorder);
		int totalWidth = widthCenter + widthBorder;
		int totalHeight = heightCenter + heightBorder;
		
		// This calls the superclass setSize directly, because this class's own setSize calls
		// layout.
		super.setSize(totalWidth, totalHeight);
		
		m_wTop.setSize(widthCenter, m_wTop.getSize().y);
		m_wBottom.setSize(widthCenter, m_wBottom.getSize().y);
		m_wLeft.setSize(m_wLeft.getSize().x, heightCenter);
		m_wCenter.setSize(widthCenter, heightCenter);
		m_wRight.setSize(m_wRight.getSize().x, heightCenter);
		
		m_wTopLeft.setOffset(0, 0);
		m_wTop.setOffset(m_wTopLeft.getSize().x, 0);
		// Right-side pieces are anchored to the total width minus their own width.
		m_wTopRight.setOffset(totalWidth - m_wTopRight.getSize().x, 0);
		m_wLeft.setOffset(0, m_wTopLeft.getSize().y);
		m_wCenter.setOffset(m_wLeft.getSize().x, m_wTop.getSize().y);
		m_wRight.setOffset(totalWidth - m_wRight.getSize().x, m_wTopRight.getSize().y);
		m_wBottomLeft.setOffset(0, totalHeight - m_wBottomLeft.getSize().y);
		m_wBottom.setOffset(m_wBottomLeft.getSize().x, totalHeight - m_wBottom.getSize().y);
		m_wBottomRight.setOffset(
			totalWidth - m_wBottomRight.getSize().x, 
			totalHeight - m_wBottomLeft.getSize().y);
	}
	
	@Override
	public void setSize(int w, int h) {
		// Every outside resize is routed through layout, so the sizes always follow the border
		// rules.
		layout(w, h);
	}
	
	public Window getContentWindow() {
		return m_wCenter;
	}
	
	public void pack() {
		// This runs the inherited no-argument layout, a different method from the private
		// two-argument one, before the centre is measured.
		layout();
		m_wCenter.sizeToChildren();
		
		int widthBorder = m_wLeft.getSize().x + m_wRight.getSize().x;
		int heightBorder = m_wTop.getSize().y + m_wBottom.getSize().y;
		
		// Example: a 200x100 centre with 16-pixel side edges and 12-pixel top and bottom edges
		// gives a 232x124 frame.
		layout(m_wCenter.getSize().x + widthBorder, m_wCenter.getSize().y + heightBorder);
	}
	
	/**
	 * Subclasses return true to consume escape.
	 */
	public boolean onEscape() {
		return false;
	}

	@Override
	public boolean onKeyEvent(KeyEvent e) {
		// type 0 = key down, key code 1 = escape
		if (e.type == 0) {
			switch (e.keyCode) {
			case 1:
				if (onEscape()) {
					return true;
				}
				
				break;
			}
		}
		
		// Any other key, or an escape that onEscape declines, is reported as unhandled.
		return false;
	}
}
