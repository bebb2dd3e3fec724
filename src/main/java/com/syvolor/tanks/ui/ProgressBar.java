/*
 * Shows a framed bar that fills in proportion to a tick count, with a text sprite centred over it.
 * An unseen template copy of the bar keeps the full texture coordinates and size, and progress
 * crops the visible bar from them on every call, so calls can come in any order.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;

public final class ProgressBar extends SpriteWindow
{
	private SpriteWindow m_wBarTemplate;
	private SpriteWindow m_wBar;
	private SpriteWindow m_wLoading;
	
	public ProgressBar(TankRecon game, String name, String frameSprite, String barSprite, String textSprite)
	{
		super(name, 0);
		final UI ui = game.getUI();

		initFromSprite(game.getSprite(frameSprite));
		scale(ui.getReferenceScale());
		
		m_wBarTemplate = ui.createSpriteWindow("TemplateBar", barSprite, 0);
		m_wBar = ui.createSpriteWindow("Bar", barSprite, 0);
		m_wBar.centerTo(this);
		addChild(m_wBar);
		
		m_wLoading = ui.createSpriteWindow("Text", textSprite, 0);
		m_wLoading.centerTo(this);
		addChild(m_wLoading);
	}
	
	public void progress(int tick)
	{
		// Ten ticks mean a full bar: tick 4 gives 0.4, so the bar shows the left 40% of its
		// texture at 40% of the template width.
		final float fProgress = (float)tick/10;
		final float fS0 = m_wBarTemplate.getS0();
		final float fS1 = m_wBarTemplate.getS1();
		m_wBar.setTexCoords(
			fS0,
			m_wBarTemplate.getT0(),
			fS0 + (fS1-fS0)*fProgress,
			m_wBarTemplate.getT1());
		m_wBar.setSize(
			(int)(m_wBarTemplate.getSize().x*fProgress),
			m_wBarTemplate.getSize().y);
	}
}
