package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

import java.io.FileNotFoundException;

/**
 * About mode implementation.
 */
public final class AboutMode extends ControlRoomMode {
	
	/**
	 * Tester names laid out by onStart: the first five form a left column and the rest a right
	 * column, both starting at the same height.
	 */
	static final String[] Testers =
	{
		"Sam Porter",
		"Nina Castell",
		"Owen Marsh",
		"Paula Reyes",
		"Quinn Abbott",
		"Rita Lowell",
		"Tom Sayer",
		"Uma Hart",
		"Vic Norland"
	};
		
	/**
	 * Constructor.
	 */
	public AboutMode(TankRecon game) {		
		// Passing false makes the parent fly the camera to the about flag rather than jump there,
		// so the credits stay hidden until the flight ends.
		super(game, "AboutMode", "camera_about", false);
	}
	
	/** 
	 * @see Mode#onStart
	 */
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		// Must run first, because it creates the background window that getScreen returns and that
		// every widget below is added to.
		super.onStart();
	
		UI ui = m_Game.getUI();
		Window wScreen = getScreen();
		
		// Create fonts
		Font fontLeads     = ui.createFont("arialbd16");
		Font fontBody      = ui.createFont("arialbd16");
		Font fontCopyright = ui.createFont("ariali14");
		
		int shadowOffset = (int)ui.hDipToPixels(0.25f);

		// Compute reference scale
		float fScaleFactor    = ui.getReferenceScale();

		// Compute positions
		int versionPosX       = (int)ui.hDipToPixels(62.5f);
		int line0PosY         = (int)ui.vDipToPixels(30);
		int line1PosY         = (int)ui.vDipToPixels(38);
		int line2PosY         = (int)ui.vDipToPixels(46);
		int testersPosY       = (int)ui.vDipToPixels(55);
		int creditsSpacing    = (int)ui.vDipToPixels(5.5f);
		int leftMargin        = (int)ui.hDipToPixels(15);

		// Create title
		String titleSprite = "main_menu_title";
		
		// Use the lite title when configured
		if (m_Game.getConfig().getBoolean("tanks.lite")) {
			titleSprite += "_lite";
		}
		SpriteWindow wTitle = new SpriteWindow("Title",0);
		wTitle.initFromSprite(m_Game.getSprite(titleSprite));
		wTitle.scale(fScaleFactor);
		wTitle.centerTo(wScreen,(int)ui.vDipToPixels(TITLE_UNITS_POSY));
		wScreen.addChild(wTitle);
		
		// Create version
		String version = m_Game.getConfig().getProperty("app.version.string");
		TextWindow wVersion = new TextWindow(null,0);
		wVersion.setFont(fontBody);
		wVersion.setText(version);
		wVersion.setColor(0,0,0,255);
		wVersion.enableShadow(true);
		wVersion.setShadowOffset(shadowOffset,shadowOffset);
		wVersion.setShadowColor(128,128,128,128);
		// The version sits just under the title: its y is the title's top plus its height, less
		// two pixels of overlap.
		wVersion.setOffset(versionPosX,wTitle.getOffset().y+wTitle.getSize().y-2);
		wScreen.addChild(wVersion);

		// Author credit
		TextWindow wBy = new TextWindow(null,1);
		wBy.setFont(fontLeads);		
		wBy.setText("By Robin Tessler");
		wBy.setColor(0,0,0,255);
		wBy.enableShadow(true);
		wBy.setShadowOffset(shadowOffset,shadowOffset);
		wBy.setShadowColor(128,128,128,128);
		wBy.setOffset(0,line0PosY);
		wScreen.addChild(wBy);
		
		// Design credit
		TextWindow wDesign = new TextWindow(null,1);
		wDesign.setFont(fontLeads);
		wDesign.setText("UI Design & Art by pixelK");
		wDesign.setColor(0,0,0,255);
		wDesign.enableShadow(true);
		wDesign.setShadowOffset(shadowOffset,shadowOffset);
		wDesign.setShadowColor(128,128,128,128);
		wDesign.setOffset(0,line1PosY);
		wScreen.addChild(wDesign);
		
		// Testing heading
		TextWindow wTesting = new TextWindow(null,1);
		wTesting.setFont(fontLeads);
		wTesting.setText("Testing & Design");
		wTesting.setColor(0x8D,0x97,0x75,0xFF);
		wTesting.enableShadow(true);
		wTesting.setShadowOffset(shadowOffset,shadowOffset);
		wTesting.setOffset(0,line2PosY);
		wScreen.addChild(wTesting);
		
		// Create testers names
		int yPos = 0;
		for (int index=0;index < Testers.length;index++) {
		
			// Resets the row height at indices 0 and 5, so with nine names the left column fills
			// rows 0 to 4 and the right column rows 0 to 3.
			if ((index%5) == 0) {
				yPos = testersPosY;
			}
		
			TextWindow wTester = new TextWindow(null,0);
			wTester.setFont(fontLeads);
			wTester.setText(Testers[index]);
			wTester.setColor(0,0,0,255);
			wTester.enableShadow(true);
			wTester.setShadowOffset(shadowOffset,shadowOffset);
			wTester.setShadowColor(128,128,128,128);
			
			if (index < 5) {
				wTester.setOffset(leftMargin,yPos);
			}
			else {
				// Right-aligned: x is the screen width minus the text's width minus the margin, a
				// width that depends on the font and text set above.
				wTester.setOffset(wScreen.getSize().x-wTester.getSize().x-leftMargin,yPos);
			}
	
			wScreen.addChild(wTester);
			
			// Example: index 2 lands at testersPosY plus twice creditsSpacing, and index 7 does
			// the same after the reset at index 5.
			yPos += creditsSpacing;
		}
		
		// Copyright
		TextWindow wCopyright = new TextWindow(null,0);
		wCopyright.setFont(fontCopyright);		
		wCopyright.setText(m_Game.getConfig().getProperty("app.copyright"));
		wCopyright.setColor(0,0,0,255);
		wCopyright.enableShadow(true);
		wCopyright.setShadowOffset(shadowOffset,shadowOffset);
		wCopyright.setShadowColor(128,128,128,128);
		wCopyright.centerTo(wScreen,wScreen.getSize().y-wCopyright.getSize().y-creditsSpacing);
		wScreen.addChild(wCopyright);
	}
}
