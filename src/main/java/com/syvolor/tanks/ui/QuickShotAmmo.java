/*
 * Shows up to maxAmmo shell sprites in a row, each overlapping the next by half a sprite width.
 * setAmmo makes the first ammo shells visible.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;

public class QuickShotAmmo extends Window
{
	private int				m_Ammo;
	private SpriteWindow[]	m_Shells;
	
	public QuickShotAmmo(Sprite spSprite, int maxAmmo, float fScaleFactor)
	{
		super("QuickShotAmmo", 0);
		
		int spWidth = (int)(spSprite.getWidth()*fScaleFactor);
		int spHeight = (int)(spSprite.getHeight()*fScaleFactor);
		// With a 20-pixel-wide sprite and maxAmmo 5, the spacing is 10 and the width is 4*10+20 =
		// 60.
		final int xSpacing = spWidth>>1;
		setSize(
			(maxAmmo-1)*(xSpacing) + spWidth,
			spHeight);
		m_Shells = new SpriteWindow[maxAmmo];
		// The first shell goes at the right edge and each later one steps left, so in that example
		// they sit at x 40, 30, 20, 10 and 0, and ammo empties from the left.
		int posX = getSize().x - spWidth;
		for (int index = 0; index < maxAmmo; ++index)
		{
			SpriteWindow sp = new SpriteWindow(null, 0);
			sp.initFromSprite(spSprite);
			sp.scale(fScaleFactor);
			sp.setOffset(posX, 0);
			// Shells start hidden; since m_Ammo also starts at 0, the setAmmo(0) below changes
			// nothing.
			sp.setVisible(false);
			posX -= xSpacing;
			addChild(sp);
			m_Shells[index] = sp;
		}
		
		setAmmo(0);
	}
	
	public void setAmmo(int ammo)
	{
		if (ammo != m_Ammo)
		{
			for (int index = 0; index < m_Shells.length; ++index)
			{
				// A shell at index i shows only when ammo exceeds i: zero or negative ammo hides
				// all, and ammo of maxAmmo or more shows all.
				m_Shells[index].setVisible(ammo > index);
			}
			m_Ammo = ammo;
		}
	}
}
