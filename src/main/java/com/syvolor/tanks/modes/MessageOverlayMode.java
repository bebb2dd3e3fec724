/*
 * Shows a dimmed full-screen overlay with an optional title and message for a fixed time. The
 * constructor stores the fonts, texts and a duration in milliseconds. onStart builds the windows
 * and sets a wall-clock deadline. onUpdate draws the UI and returns false once that deadline has
 * passed, and escape pops the mode early.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.tanks.TankRecon;

import java.io.FileNotFoundException;

public class MessageOverlayMode extends BaseMode  {

	private SpriteWindow m_wScreen;
	private Font m_TitleFont;
	private String m_Title;
	private Font m_Font;
	private String m_Message;
	private int m_Duration;
	/**
	 * Wall-clock deadline in milliseconds: the current time in onStart plus m_Duration. A duration
	 * of 3000 started at time T expires after T + 3000.
	 */
	private long m_Timeout;

	public MessageOverlayMode( TankRecon game, Font titleFont, String title, Font font, String message, int duration  ) {
		super(game,"MessageOverlayMode");
		m_TitleFont = titleFont;
		m_Title = title;
		m_Font = font;
		m_Message = message;
		m_Duration = duration;
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		// Create screen
		UI ui = m_Game.getUI();
		m_wScreen = new SpriteWindow("MessageOverlay",0);
		m_wScreen.setColor(0,0,0,192);
		m_wScreen.setSize(ui.getSize());

		// Add title and message
		VerticalManager wContent = new VerticalManager(null,3);
		wContent.setVerticalSpacing((int)ui.vDipToPixels(4));
		if (m_Title != null) {
			TextWindow wTitle = new TextWindow(null,0);
			wTitle.setFont(m_TitleFont);
			wTitle.setText(m_Title);
			// Both texts wrap at half the screen width; a null title or message is simply left out
			// of the stack.
			wTitle.setLineBreak(m_wScreen.getSize().x>>1);
			wContent.addChild(wTitle);
		}
		if (m_Message != null) {
			TextWindow wMessage = new TextWindow(null,0);
			wMessage.setFont(m_Font);
			wMessage.setText(m_Message);
			wMessage.setLineBreak(m_wScreen.getSize().x>>1);
			wContent.addChild(wMessage);
		}
		m_wScreen.addChild(wContent);
		m_Game.getUI().addChild(m_wScreen);

		m_Timeout = System.currentTimeMillis() + m_Duration;
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		m_wScreen.detatch();
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {
		renderUI();
		return (m_Timeout >= System.currentTimeMillis());
	}

	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}
}
