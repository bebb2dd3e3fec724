/*
 * Builds and pages through the in-game help screen, a fixed array of hidden windows shown one at a
 * time. onStart lays out the page buttons and then appends pages in order: the Controls text
 * pages, the Moga controller page, the Radar legend page, the Playlists text pages, and then one
 * UnitInfoPage per flagged pickup, tower, tank, plane and helicopter define. Each builder writes
 * into m_Pages at the inherited m_NumPages index and then increments it. onChangePage hides the
 * old page and shows the new one. onFinish disposes every page, which despawns the entities the
 * unit pages spawned, then frees the shared scene texture.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.EntityWindow;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Pickup;

import java.io.FileNotFoundException;

/**
 * Help screen mode whose pages are plain Window trees added as children of the screen window
 * inherited from ControlRoomMode.
 */
public final class HelpMode extends ControlRoomMode {
	private static final float BOTTOM_MARGIN = 5.0f;
	private static final float LINE_SPACING = 1.6f;
	/**
	 * Capacity of m_Pages; every text, Moga, radar and unit page consumes one slot.
	 */
	private static final int MAX_PAGES = 24;
	private static final float PANEL_MARGIN = 4.0f;
	private static final float PARAGRAPH_SPACING = 4.0f;
	private static final String TITLE_FONT = "ethnocentric20";
	private static final float TOP_MARGIN = 5.0f;
	
	/**
	 * Shared by the title of every text page and the radar page, so changing it restyles all page
	 * headings together.
	 */
	private static final Color TITLE_COLOR = new Color(141, 151, 117, 255);
	
	private static final String[] BODY_CONTROLS = {
		"  Touch the green virtual game pad and drag to move your tank left, right, forward and backward.",
		"  Touch the big red fire button to fire a regular shell.",
		"  Fire a missile using the smaller blue button. The number on the missile button indicates how many missiles you have left.",
		"  In the Options screen there is support to change the size of the game pad as well as switch the handiness.",
        "  Hit the BACK key to pause the game and bring up the mission screen. View the mission map or the briefing.  You can also quit the game from here, at which point your game will be saved.  The next time you play the game you will have the option to resume."
	};
	
	private static final String[] BODY_RADAR = {
		"  Your radar covers the whole screen.  Objects of interest will appear as different color dots.  Use your radar to gauge just how far an enemy unit is."
	};
	
	/**
	 * Legend labels; entry i is drawn beside the swatch coloured by row i of RADAR_COLORS, so both
	 * arrays must keep the same length and order.
	 */
	private static final String[] RADAR_NAMES = {
		"Buildings",
		"Pickups",
		"Guns",
		"Vehicles",
		"Aircraft",
		"Bullets",
		"Player Bullets"
	};
	
	/**
	 * Each row is passed as four components to setColor for one legend swatch.
	 */
	private static final byte RADAR_COLORS[][] = {
		{ -1, -1, -1, -1 },
		{ -1, -1, 0, -1 },
		{ -1, 0, -1, -1 },
		{ 0, 0, -1, -1 },
		{ 0, -1, -1, -1 },
		{ -1, 0, 0, -1 },
		{ -1, 127, 0, -1 },
	};
	
	private static final String[] BODY_PLAYLIST = {
		"  Enabling Playlists allows the game to use your own music while the game is playing.  This means that when you pause the game, the music will pause.",
		"  Create a Playlist using the Music Player for your device. Next when you run the game you will see a list of all your Playlists in the Options screen."
	};
	
	/**
	 * Filled from index 0 upward during onStart; slots past m_NumPages stay null, which
	 * onChangePage tolerates.
	 */
	private Window[] m_Pages;
	/**
	 * One render texture shared by every UnitInfoPage's EntityWindow, created in onStart and
	 * unloaded in onFinish.
	 */
	private Texture2D m_SceneTexture;
	
	public HelpMode(TankRecon game) {
		super(game, "HelpMode", "camera_help", false);
	}
	
	/**
	 * Stacks paragraphs first up to but excluding last in one unpositioned panel; the caller sets
	 * its offset.
	 */
	private Window makeTextPanel(
		String[] text,
		int first,
		int last,
		Font font,
		int lineBreak,
		int verticalSpacing,
		int paragraphSpacing)
	{
		Window wPanel = new Window(null, 0);
		
		// A quarter dip, truncated to whole pixels, so on low-density screens the shadow offset
		// can be 0.
		int shadowOffset = (int)m_Game.getUI().hDipToPixels(0.25f);

		int posY = 0;
		int maxWidth = 0;
		for (int index = first; index < last; index++) {
			TextWindow wParagraph = new TextWindow(null, 0);
			wParagraph.setText(text[index]);
			wParagraph.setFont(font);
			wParagraph.setColor(0, 0, 0, 255);
			wParagraph.setLineBreak(lineBreak);
			wParagraph.setVerticalSpacing(verticalSpacing);
			// posY is the running bottom of the previous paragraph plus spacing; with heights 40
			// and 60 and spacing 6, offsets are 0 and 46.
			wParagraph.setOffset(0, posY);
			wParagraph.enableShadow(true);
			wParagraph.setShadowOffset(shadowOffset, shadowOffset);
			wParagraph.setShadowColor(128, 128, 128, 128);
			wPanel.addChild(wParagraph);
			maxWidth = Math.max(maxWidth, wParagraph.getSize().x);
			// Size is read after setText, setFont and setLineBreak, so it reflects the wrapped
			// text height.
			posY += wParagraph.getSize().y + paragraphSpacing;
		}
		// Makes the panel's own size enclose all paragraphs, which callers rely on when placing
		// content below it.
		wPanel.sizeToChildren();

		return wPanel;
	}
	
	/**
	 * Splits one body text over as many pages as needed, measuring with the same font, width and
	 * line spacing that makeTextPanel later uses so the split matches the drawn layout.
	 */
	private void buildTextPages(
		String title,
		String[] bodyText)
	{
		// Get everything we need to create our pages		
		UI ui = m_Game.getUI();
		Window wScreen = getScreen();
		
		Font fontTitle = ui.createFont("ethnocentric20");
		Font fontBody = ui.createFont("arialbd16");
		
		int shadowOffset = (int)ui.hDipToPixels(0.25f);
		int topMargin = (int)ui.vDipToPixels(TOP_MARGIN);
		int panelMargin = (int)ui.vDipToPixels(PANEL_MARGIN);
		int botMargin = (int)ui.vDipToPixels(BOTTOM_MARGIN);
		int leftMargin = (int)ui.hDipToPixels(8.0f);
		int rightMargin = leftMargin;
		int lineSpace = (int)ui.vDipToPixels(LINE_SPACING);
		int paraSpace = (int)ui.vDipToPixels(PARAGRAPH_SPACING);
		
		Vector2i vScreenSize = wScreen.getSize();
		Vector2i vDimensions = new Vector2i();
	
		// Work out how many paragraphs go on each page
		int panelWidth = vScreenSize.x - leftMargin - rightMargin;
		// Space left for body text, e.g. 480 screen height minus 10 top, 30 title, 8 and 8 panel
		// margins and 10 bottom gives 414.
		int panelHeight = vScreenSize.y - topMargin - fontTitle.getHeight() - panelMargin - panelMargin - botMargin;
		
		// Each page takes at least one paragraph, even one taller than panelHeight, so
		// nextParagraph always advances. For example, with panelHeight 300, paraSpace
		// 10 and paragraphs 120 high, the running totals are 130, 260 and 390, so page one takes
		// two paragraphs and page two takes the third.
		int nextParagraph = 0;
		while (nextParagraph < bodyText.length) {
			int totalHeight = 0;
			int numParagraphs = 0;
			for (int index = nextParagraph; index < bodyText.length; index++) {
				// measure fills vDimensions with the wrapped size of the paragraph at panelWidth,
				// reusing one vector across calls.
				fontBody.measure(bodyText[index], panelWidth, lineSpace, vDimensions);
				totalHeight += vDimensions.y + paraSpace;
				// The running total includes the trailing paraSpace, so a paragraph other than
				// the first on the page is rejected once the total reaches panelHeight.
				if (totalHeight >= panelHeight && numParagraphs > 0)
					break;
				numParagraphs++;
			}
			
			// Create a page for the paragraphs that fit on
			if (numParagraphs > 0) {
				// Naming by title plus the current page count gives each split page of the same
				// title a distinct window name.
				Window wPage = new Window(title + m_NumPages, 0);
				wPage.hide();
				wPage.setSize(vScreenSize);
			
				// Create title
				TextWindow wTitle = new TextWindow(null, 0);
				wTitle.setText(title);
				wTitle.setFont(fontTitle);
				wTitle.setColor(TITLE_COLOR);
				wTitle.enableShadow(true);
				wTitle.setShadowOffset(shadowOffset, shadowOffset);
				// Centred horizontally at topMargin from the page top; the body panel offset below
				// depends on this final title position.
				wTitle.centerTo(wPage, topMargin);
				wPage.addChild(wTitle);
				
				// Add main body
				Window wPanel = makeTextPanel(
					bodyText,
					nextParagraph,
					nextParagraph + numParagraphs,
					fontBody,
					panelWidth, lineSpace, paraSpace);
				// Body starts panelMargin below the title's bottom edge, matching the panelMargin
				// subtracted in panelHeight.
				wPanel.setOffset(leftMargin, wTitle.getOffset().y + wTitle.getSize().y + panelMargin);
				wPage.addChild(wPanel);
				
				// Advances by the count just placed, so the next outer iteration starts at the
				// first paragraph that did not fit.
				nextParagraph += numParagraphs;
				m_Pages[m_NumPages++] = wPage;
			}
		}
	}
	
	/**
	 * Single page showing the controller sprite scaled to fit between the title and the page
	 * buttons.
	 */
	private void makeMogaPage()
	{
		UI ui = m_Game.getUI();
		Vector2i vScreenSize = getScreen().getSize();
		
		Font fontTitle = ui.createFont("ethnocentric20");
		
		int shadowOffset = (int)ui.hDipToPixels(0.25f);
		int topMargin = (int)ui.vDipToPixels(TOP_MARGIN);
		
		Window wPage = new Window("Moga", 0);
		wPage.hide();
		wPage.setSize(vScreenSize);
		
		TextWindow wTitle = new TextWindow(null, 0);
		wTitle.setText("Moga GamePad");
		wTitle.setFont(fontTitle);
		wTitle.setColor(TITLE_COLOR);
		wTitle.enableShadow(true);
		wTitle.setShadowOffset(shadowOffset, shadowOffset);
		wTitle.centerTo(wPage, topMargin);
		wPage.addChild(wTitle);

		SpriteWindow wController = new SpriteWindow("moga_controller", 3);
		wController.initFromSprite(m_Game.getSprite("moga_controller"));
		// Vertical room between the title's bottom and the next-page button's top; it depends on
		// makePageButtons having run earlier in onStart.
		int controllerHeight = m_wNextPageButton.getOffset().y - (wTitle.getOffset().y + wTitle.getSize().y);
		float fScaleFactorX = (float)m_wScreen.getSize().x / (float)wController.getSize().x;
		float fScaleFactorY = (float)controllerHeight / (float)wController.getSize().y;
		// Uses the smaller of the width and height ratios so the sprite fits both ways, then keeps
		// 90% of that. For an 800-wide screen, a 400x300 sprite and 450 of height, the ratios are
		// 2.0 and 1.5, so the scale is 1.35.
		wController.scale(0.9f * (fScaleFactorX < fScaleFactorY ? fScaleFactorX : fScaleFactorY));
		wPage.addChild(wController);

		// The lite build overlays the full-version badge, centred on the page.
		if (m_Game.getConfig().getBoolean("tanks.lite")) {
			SpriteWindow wFullVersionSprite = new SpriteWindow(null, 0);
			wFullVersionSprite.initFromSprite(m_Game.getSprite("menu_full_version"));
			wFullVersionSprite.scale(ui.getReferenceScale() * 1.5f);
			wFullVersionSprite.centerTo(wPage);
			wPage.addChild(wFullVersionSprite);
		}
		
		m_Pages[m_NumPages++] = wPage;
	}
	
	/**
	 * Single page with the radar text followed by a legend of coloured swatches and right-aligned
	 * names.
	 */
	private void makeRadarPage() {
		UI ui = m_Game.getUI();
		Vector2i vScreenSize = getScreen().getSize();
		
		Font fontTitle = ui.createFont("ethnocentric20");
		Font fontBody = ui.createFont("arialbd16");
		Font namesFont = ui.createFont("arialbd16");
		
		int shadowOffset = (int)ui.hDipToPixels(0.25f);
		int topMargin = (int)ui.vDipToPixels(TOP_MARGIN);
		int panelMargin = (int)ui.vDipToPixels(PANEL_MARGIN);
		int leftMargin = (int)ui.hDipToPixels(8.0f);
		int rightMargin = leftMargin;
		int lineSpace = (int)ui.vDipToPixels(LINE_SPACING);
		int paraSpace = (int)ui.vDipToPixels(PARAGRAPH_SPACING);
		
		int panelWidth = vScreenSize.x - leftMargin - rightMargin;
		
		Window wPage = new Window("RadarPage", 0);
		wPage.hide();
		wPage.setSize(vScreenSize);
		
		// Create title
		TextWindow wTitle = new TextWindow(null, 0);
		wTitle.setText("Radar");
		wTitle.setFont(fontTitle);
		wTitle.setColor(TITLE_COLOR);
		wTitle.enableShadow(true);
		wTitle.setShadowOffset(shadowOffset, shadowOffset);
		wTitle.centerTo(wPage, topMargin);
		wPage.addChild(wTitle);
		
		// Add main body
		Window wPanel = makeTextPanel(BODY_RADAR, 0, BODY_RADAR.length, fontBody, panelWidth, lineSpace, paraSpace);
		wPanel.setOffset(leftMargin, wTitle.getOffset().y + wTitle.getSize().y + panelMargin);
		wPage.addChild(wPanel);
		
		// Add color codes
		int ledgendMargin = (int)ui.hDipToPixels(25.0f);
		int colorSize = (int)ui.vDipToPixels(6.0f);
		int colorBorder = (int)ui.vDipToPixels(0.5f);
		int colorsSpacingY = (int)ui.vDipToPixels(7.0f);
		// The legend starts 5 dips below the body panel, so it moves down when the radar text
		// wraps to more lines.
		int yPos = wPanel.getOffset().y + wPanel.getSize().y + (int)ui.vDipToPixels(5.0f);
		for (int index = 0; index < RADAR_NAMES.length; index++) {
			byte[] entityColor = RADAR_COLORS[index];
			String entityName = RADAR_NAMES[index];
			
			SpriteWindow wColorFrame = new SpriteWindow(null, 0);
			wColorFrame.setSize(colorSize, colorSize);
			wColorFrame.setColor(0, 0, 0, 255);
			wColorFrame.setOffset(ledgendMargin, yPos);
			wPage.addChild(wColorFrame);
			
			SpriteWindow wColor = new SpriteWindow(null, 0);
			// The inner swatch is inset by colorBorder on every side, leaving a black frame;
			// colorSize 12 and border 1 give a 10x10 swatch at offset (1, 1).
			wColor.setSize(colorSize - (colorBorder << 1), colorSize - (colorBorder << 1));
			wColor.setColor(entityColor[0], entityColor[1], entityColor[2], entityColor[3]);
			wColor.setOffset(colorBorder, colorBorder);
			wColorFrame.addChild(wColor);
			
			TextWindow wName = new TextWindow(null, 0);
			wName.setFont(namesFont);
			wName.setText(entityName);
			wName.setColor(0, 0, 0, 255);
			// Text is set before this line so getSize returns the label width used to right-align
			// it ledgendMargin from the page edge.
			wName.setOffset(wPage.getSize().x - wName.getSize().x - ledgendMargin, yPos);
			wName.enableShadow(true);
			wName.setShadowOffset(shadowOffset, shadowOffset);
			wName.setShadowColor(128, 128, 128, 128);
			wPage.addChild(wName);
			
			// Rows advance by a fixed step rather than by label height, so swatches and names stay
			// evenly spaced.
			yPos += colorsSpacingY;
		}
		
		m_Pages[m_NumPages++] = wPage;
	}
	
	@Override
	protected void onChangePage(int oldPage, int newPage) {
		// Both indices are null-checked because the page array has empty slots beyond the pages
		// actually built.
		if (m_Pages[oldPage] != null)
			m_Pages[oldPage].setVisible(false);
		if (m_Pages[newPage] != null)
			m_Pages[newPage].setVisible(true);
	}
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		// The base start runs first so getScreen, the page buttons and the inherited fields used
		// by the builders are available.
		super.onStart();
		
		// Get everything we need to create our pages		
		World world = m_Game.getWorld();
		Window wScreen = getScreen();
		
		// A fresh array is built on each start, since onFinish drops it.
		m_Pages = new Window[MAX_PAGES];
		
		// Must precede makeMogaPage, which reads m_wNextPageButton's offset.
		makePageButtons(wScreen);
		
		// Build controls page
		buildTextPages(
			"Controls",
			BODY_CONTROLS);
		
		// Build the help on using moga control
		makeMogaPage();
		
		// Build radar page
		makeRadarPage();
		
		// Build help on playlists
		buildTextPages(
			"Playlists",
			BODY_PLAYLIST);
		
		// GL_RGB, GL_LINEAR, GL_CLAMP_TO_EDGE
		m_SceneTexture = new Texture2D();
		// Texture parameters are set before any UnitInfoPage is built, since every unit page
		// receives this same texture object.
		m_SceneTexture.setInternalFormat(6407);
        m_SceneTexture.setMinFilter(9729);
        m_SceneTexture.setMagFilter(9729);
        m_SceneTexture.setWrapS(33071);
        m_SceneTexture.setWrapT(33071);
        
        // Create info pages for flagged pickups and enemy units
        for (int type = 0; type < Pickup.getNumDefines(); type++)
        {
        	// Only defines that exist and have the 0x2000000 flag bit set get a page; the same
        	// filter repeats for each entity class below.
        	Entity.Define def = Pickup.getDefine(type);
        	if (def == null || (def.flags & 0x2000000) == 0)
        		continue;
        	// The spawned entity lives in the world while the page exists and is despawned by
        	// UnitInfoPage.dispose during onFinish.
        	Entity unit = world.spawnEntity(12, type);
        	UnitInfoPage wUnitPage = new UnitInfoPage(unit, m_SceneTexture);
        	m_Pages[m_NumPages++] = wUnitPage;
        	// Unit pages start hidden like the other pages; only onChangePage makes one visible.
        	wUnitPage.hide();
        }
        for (int type = 0; type < EnemyTower.getNumDefines(); type++)
        {
        	Entity.Define def = EnemyTower.getDefine(type);
        	if (def == null || (def.flags & 0x2000000) == 0)
        		continue;
        	Entity unit = world.spawnEntity(6, type);
        	UnitInfoPage wUnitPage = new UnitInfoPage(unit, m_SceneTexture);
        	m_Pages[m_NumPages++] = wUnitPage;
        	wUnitPage.hide();
        }
        for (int type = 0; type < EnemyTank.getNumDefines(); type++)
        {
        	Entity.Define def = EnemyTank.getDefine(type);
        	if (def == null || (def.flags & 0x2000000) == 0)
        		continue;
        	Entity unit = world.spawnEntity(3, type);
        	UnitInfoPage wUnitPage = new UnitInfoPage(unit, m_SceneTexture);
        	m_Pages[m_NumPages++] = wUnitPage;
        	wUnitPage.hide();
        }
        for (int type = 0; type < EnemyPlane.getNumDefines(); type++)
        {
        	Entity.Define def = EnemyPlane.getDefine(type);
        	if (def == null || (def.flags & 0x2000000) == 0)
        		continue;
        	Entity unit = world.spawnEntity(4, type);
        	UnitInfoPage wUnitPage = new UnitInfoPage(unit, m_SceneTexture);
        	m_Pages[m_NumPages++] = wUnitPage;
        	wUnitPage.hide();
        }
        for (int type = 0; type < EnemyHelicopter.getNumDefines(); type++)
        {
        	Entity.Define def = EnemyHelicopter.getDefine(type);
        	if (def == null || (def.flags & 0x2000000) == 0)
        		continue;
        	Entity unit = world.spawnEntity(5, type);
        	UnitInfoPage wUnitPage = new UnitInfoPage(unit, m_SceneTexture);
        	m_Pages[m_NumPages++] = wUnitPage;
        	wUnitPage.hide();
        }
		
		// Add to parent
		for (int index = 0; index < m_NumPages; index++) {
			wScreen.addChild(m_Pages[index]);
		}
		
		// Shows the first page, the first Controls page.
		changePage(0);
	}
	
	@Override
	protected void onFinish() {
		// The base finish runs before the pages are disposed.
		super.onFinish();

		// Dispose all our pages
		for (int index = 0; index < m_NumPages; index++) {
			// For unit pages this calls the override that also despawns the page's entity.
			m_Pages[index].dispose();
		}

		m_Game.getApp().getGraphicsDevice().unloadObject(m_SceneTexture);
		
		// Clearing the array and count lets a later onStart rebuild from index 0.
		m_Pages = null;
		m_NumPages = 0;
	}
	
	/**
	 * One page per unit type: a framed 3D view of the entity on the right, with its name and
	 * wrapped description on the left.
	 */
	private class UnitInfoPage extends Window {
		private Entity m_Entity;
		private SpriteWindow m_wUnitFrame;
		private EntityWindow m_wEntity;
		private TextWindow m_wName;
		private TextWindow m_wDesc;
		
		UnitInfoPage(Entity entity, Texture2D texture)
		{
			super(null, 0);
			
			m_Entity = entity;
			
			UI ui = m_Game.getUI();
			// Sized from the UI size rather than the mode's screen window, unlike the other pages.
			Vector2i vScreen = ui.getSize();

			Font fontName = ui.createFont("ethnocentric20");
			Font fontDesc = ui.createFont("arialbd16");
			
			int shadowOffset = (int)ui.hDipToPixels(0.25f);
			int descPosY = (int)ui.vDipToPixels(3.0f);
			int textLeftMargin = (int)ui.hDipToPixels(5.0f);
			int textRightMargin = (int)ui.hDipToPixels(1.5f);
			int frameSize = (int)ui.vDipToPixels(55.0f);
			int frameBorder = (int)ui.vDipToPixels(0.5f);
			int frameRigthMargin = (int)ui.hDipToPixels(5.0f);
			int frameOffsetY = (int)ui.vDipToPixels(15.0f);
			int lineSpacing = (int)ui.vDipToPixels(LINE_SPACING);
			
			// Create unit frame
			m_wUnitFrame = new SpriteWindow("Frame", 0);
			m_wUnitFrame.initFromSprite(m_Game.getSprite("objective_frame"));
			m_wUnitFrame.setSize(frameSize, frameSize);
			// Right-aligned: the frame's right edge sits frameRigthMargin from the screen's right
			// edge, frameOffsetY from the top.
			m_wUnitFrame.setOffset(vScreen.x - frameRigthMargin - frameSize, frameOffsetY);
			addChild(m_wUnitFrame);
			
			// Add drawing area to unit frame
			m_wEntity = new EntityWindow(m_Game, texture, m_Entity.getUnitName());
			m_wEntity.setEntity(m_Entity);
			// The entity view is inset by frameBorder on each side so the frame sprite's border
			// stays visible around it.
			m_wEntity.setSize(m_wUnitFrame.getSize().x - (frameBorder << 1), m_wUnitFrame.getSize().y - (frameBorder << 1));
			m_wEntity.centerTo(m_wUnitFrame);
			m_wUnitFrame.addChild(m_wEntity);
			
			if (m_Game.getConfig().getBoolean("tanks.lite") && m_Entity.isFullVersionOnly()) {
				SpriteWindow wPaidOnly = new SpriteWindow("FullVersionOnly", 0);
				wPaidOnly.initFromSprite(m_Game.getSprite("menu_full_version"));
				// Scales the badge to 80% of the entity view width; a 100-pixel view and a
				// 200-pixel sprite give scale 0.4.
				wPaidOnly.scale(m_wEntity.getSize().x * 0.8f / wPaidOnly.getSize().x);
				wPaidOnly.centerTo(m_wUnitFrame);
				m_wUnitFrame.addChild(wPaidOnly);
			}
			
			// Create unit name text window
			int maxTextLength = vScreen.x - frameRigthMargin - frameSize - textRightMargin - textLeftMargin;
			m_wName = new TextWindow(null, 0);
			m_wName.setFont(fontName);
			m_wName.setColor(255, 50, 50, 255);
			m_wName.enableShadow(true);
			m_wName.setShadowOffset(shadowOffset, shadowOffset);
			m_wName.setLineBreak(maxTextLength);
			m_wName.setText(m_Entity.getUnitName() + ":");
			m_wName.setVerticalSpacing(lineSpacing);
			// The name's top lines up with the frame's top.
			m_wName.setOffset(textLeftMargin, m_wUnitFrame.getOffset().y);
			addChild(m_wName);
			
			// Create unit description text window
			m_wDesc = new TextWindow(null, 0);
			m_wDesc.setFont(fontDesc);
			m_wDesc.setColor(0, 0, 0, 255);
			m_wDesc.enableShadow(true);
			m_wDesc.setShadowOffset(shadowOffset, shadowOffset);
			m_wDesc.setShadowColor(128, 128, 128, 128);
			m_wDesc.setLineBreak(maxTextLength);
			m_wDesc.setText(m_Entity.getUnitDescription());
			m_wDesc.setVerticalSpacing(lineSpacing);
			// Placed below the name's wrapped height, so a name that wraps to two lines pushes the
			// description down.
			m_wDesc.setOffset(textLeftMargin, m_wName.getOffset().y + m_wName.getSize().y + descPosY);
			addChild(m_wDesc);
		}
		
		@Override
		public void dispose()
		{
			super.dispose();
			// Removes the entity spawned for this page in onStart so it does not stay in the world
			// after the help screen closes.
			m_Game.getWorld().despawnEntity(m_Entity);
			m_Entity = null;
		}
	}
}
