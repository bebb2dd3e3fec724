/*
 * Shows the stored high scores as pages on the control-room screen, one page per mission, or three
 * for missions with FLAG_HAS_LEVELS, one per difficulty. onStart builds every page hidden, adds
 * them to the screen in mission order, then opens the page matching the mission and difficulty
 * given to the constructor, or page 0. onChangePage hides the old page and shows the new one. Two
 * sprite buttons submit scores by pushing SubmitHighScoreMode or open an online score list for
 * this device, and gamepad up and down move a focus frame between them.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.DeviceInfo;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;
import java.util.Vector;

public final class HighScoreMode extends ControlRoomMode
{
	
	//
	// Constants
	//
	
	private static final Color TITLE_LABEL_COLOR = new Color(141,151, 117, 255);
	
	private static final Color TITLE_NAME_COLOR = new Color(255, 50, 50, 255);
	private static final Color SCORE_NAME_COLOR = new Color(0,0,0,255); // Black
	private static final Color SCORE_COLOR = new Color(0,0,0,255); // Black
	
	/**
	 * Base address for viewScores; the platform name and device ID are appended as query
	 * parameters.
	 */
	private static final String DISPLAY_URL = "http://scores.example/game/view_scores2.php";
	
	/**
	 * Given in dips and converted to pixels with vDipToPixels in makePage.
	 */
	private static final float TITLE_TOP_MARGIN = 5.0f;
	private static final float DIFFICULTY_HEIGHT = 15.0f;
	private static final float SCORE_PANEL_MARGIN = 10.0f;
	
	private static final String TITLE_LABEL_FONT = "ethnocentric20";
	private static final String TITLE_NAME_FONT = "ethnocentric20";
	private static final String DIFFICULTY_FONT = "ethnocentric20";
	private static final String SCORE_NAME_FONT = "ethnocentric18";
	private static final String SCORE_FONT = "ethnocentric18";
	
	
	//
	// Constructor
	//
	
	public HighScoreMode(TankRecon game, String missionName, int difficulty, boolean bStartShowing)
	{
		super(game, "HighScoreMode", "camera_highscore", bStartShowing);
		
		// Used only in onStart to choose the first page shown.
		m_InitialMissionName = missionName;
		m_InitialDifficulty = difficulty;
	}
	
	
	//
	// Scores
	//
	
	private void submitScores()
	{
		/// Push post high scores mode
		m_Game.pushMode(new SubmitHighScoreMode(m_Game));
	}
	
	/**
	 * Builds a query of the form ?os=platform&id=device, using the config's platform.name and the
	 * device ID, then opens it in a web page.
	 */
	private void viewScores()
	{
		// Create URL
		StringBuffer urlBuilder = new StringBuffer(512);
		
		DeviceInfo deviceInfo = m_Game.getApp().getDeviceInfo();
		Properties config = m_Game.getConfig();
		
		urlBuilder.append(DISPLAY_URL);
		urlBuilder.append("?os=");
		urlBuilder.append(config.getProperty("platform.name"));
		urlBuilder.append("&id=");
		urlBuilder.append(deviceInfo.getDeviceID());
		
		String url = urlBuilder.toString();
		
		m_Game.getApp().openWebpage(url);
	}
	
	private Window makePage(Mission mission, int difficulty)
	{
		/// Initialize
		UI ui = m_Game.getUI();
		
		Window wScreen = getScreen();
		
		Font fontTitleLabel = ui.createFont(TITLE_LABEL_FONT);
		Font fontTitleName = ui.createFont(TITLE_NAME_FONT);
		Font fontDifficulty = ui.createFont(DIFFICULTY_FONT);
		
		// The horizontal dip conversion is used for both shadow axes.
		int shadowOffset = (int)ui.hDipToPixels(0.3f);
		int titleTopMargin = (int)ui.vDipToPixels(TITLE_TOP_MARGIN);
		int difficultyHeight = (int)ui.vDipToPixels(DIFFICULTY_HEIGHT);
		int scorePanelMargin = (int)ui.vDipToPixels(SCORE_PANEL_MARGIN);
		
		// Named from the mission string and difficulty index, and hidden so that only the page
		// chosen through onChangePage becomes visible.
		VerticalManager wPage = new VerticalManager(mission.toString() + difficulty, 1);
		wPage.hide();
		
		// Init the title bar
		HorizontalManager wTitleBar = new HorizontalManager("TitleBar", 1);
		// Shifting right by one halves the label font height, giving a gap of half a line.
		wTitleBar.setHorizontalSpacing(fontTitleLabel.getHeight() >> 1);
		
		// First the mission title
		TextWindow wTitleLabel = new TextWindow(null, 0);
		wTitleLabel.setText("Mission:");
		wTitleLabel.setFont(fontTitleLabel);
		wTitleLabel.setColor(TITLE_LABEL_COLOR);
		wTitleLabel.enableShadow(true);
		wTitleLabel.setShadowOffset(shadowOffset, shadowOffset);
		wTitleBar.addChild(wTitleLabel);
		
		// The mission name
		TextWindow wTitleName = new TextWindow(null, 0);
		wTitleName.setText(mission.getShortName());
		wTitleName.setFont(fontTitleName);
		wTitleName.setColor(TITLE_NAME_COLOR);
		wTitleName.enableShadow(true);
		wTitleName.setShadowOffset(shadowOffset, shadowOffset);
		wTitleBar.addChild(wTitleName);
		
		// Add the bar to the screen
		wPage.addChild(new SpacerWindow(0, titleTopMargin));
		wPage.addChild(wTitleBar);

		// Difficulty
		Window wDifficultyPanel = new Window("DifficultyPanel", 0);
		wDifficultyPanel.setSize(0, difficultyHeight);
		
		TextWindow wDifficulty = new TextWindow(null, 2);
		// The difficulty index must be within DIFFICULTY_NAMES.
		wDifficulty.setText(GameMode.DIFFICULTY_NAMES[difficulty]);
		wDifficulty.setFont(fontDifficulty);
		wDifficulty.enableShadow(true);
		wDifficulty.setShadowOffset(shadowOffset, shadowOffset);
		wDifficultyPanel.addChild(wDifficulty);
		
		wPage.addChild(wDifficultyPanel);

		// Grab a reference to the scores for this mission
		HighScoreData.ScoreRecord[] missionScores = m_Game.getHighScoreData().findMission(mission.getName()).difficulties[difficulty].scores;

		/// Scores
		// Names
		Font fontName = ui.createFont(SCORE_NAME_FONT);
		
		// And Scores
		Font fontScore = ui.createFont(SCORE_FONT);
		
		VerticalManager wScoresPanel = new VerticalManager("ScoresPanel", 0);
		// Gaps between rows are one sixth of the name font height.
		wScoresPanel.setVerticalSpacing(fontName.getHeight() / 6);
		
		for (int i = 0; i < missionScores.length; i++)
		{
			HighScoreData.ScoreRecord scoreRecord = missionScores[i];
			
			// Unfilled slots produce no row, so a page lists only the stored entries.
			if (scoreRecord.name != null)
			{
				Window wRow = new Window("Row" + i, 0);
				
				TextWindow wName = new TextWindow(null, 0);
				wName.setText(scoreRecord.name);
				wName.setFont(fontName);
				wName.setColor(SCORE_NAME_COLOR);
				wName.enableShadow(true);
				wName.setShadowOffset(shadowOffset, shadowOffset);
				wName.setShadowColor(128,128,128, 128);
				wRow.addChild(wName);
				
				TextWindow wScore = new TextWindow(null, 0);
				wScore.setText(Integer.toString(scoreRecord.score));
				wScore.setFont(fontScore);
				wScore.setColor(SCORE_COLOR);
				wScore.enableShadow(true);
				wScore.setShadowOffset(shadowOffset, shadowOffset);
				// Right-aligns the score within the screen less a margin on each side; a 480-pixel
				// screen, 20-pixel margin and 60-pixel score text give an offset of 480 - 40 - 60
				// = 380.
				wScore.setOffset(wScreen.getSize().x - (scorePanelMargin << 1) - wScore.getSize().x, 0);
				wScore.setShadowColor(128,128,128, 128);
				wRow.addChild(wScore);
				
				wRow.sizeToChildren();
				
				wScoresPanel.addChild(wRow);
			}
		}
		
		wPage.addChild(wScoresPanel);
		
		return wPage;
	}
	
	
	//
	// Mode callbacks
	//
	
	@Override
	protected void onChangePage(int oldPage, int newPage)
	{
		// When old and new pages are the same, the hide runs first and the show last, so the page
		// ends up visible.
		if (m_Pages[oldPage] != null) m_Pages[oldPage].hide();
		if (m_Pages[newPage] != null) m_Pages[newPage].show();
	}
	
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		// Base setup runs first, then the page buttons are added to the screen before any page.
		super.onStart();
		
		Window wScreen = getScreen();
		
		makePageButtons(wScreen);
		
		int i, j;
		
		/*
		 * Fill the panels with our missions
		 */
		MissionManager missionManager = m_Game.getMissionManager();
		int numMissions = missionManager.getNumMissions(); 

		// Pages are added by mission, then difficulty; the page-search loop further down must walk
		// the same order so page numbers agree.
		Vector allPages = new Vector();
		for (i = 0; i < numMissions; i++)
		{
			Mission mission = missionManager.getMissionByIndex(i);
	
			int numDifficulties;
			
			/* Missions with flag 8 get one page per difficulty */
			if (mission.isFlagEnabled(Mission.FLAG_HAS_LEVELS))
			{
				// Three pages, matching the three difficulty tables each mission record holds.
				numDifficulties = 3;
			}
			else
			{
				numDifficulties = 1;
			}
	
			for (j = 0; j < numDifficulties; j++)
			{
				allPages.addElement(makePage(mission, j));
			}
		}

		/// Show pages
		m_Pages = new Window[allPages.size()];
		for (i = 0; i < m_Pages.length; i++)
		{
			Window wPage = (Window)allPages.elementAt(i);
			
			wScreen.addChild(wPage);

			m_Pages[i] = wPage;
		}
		// The page count used for paging equals the number of pages just built.
		m_NumPages = m_Pages.length;
		
		/// Show buttons
		TanksUI ui = (TanksUI)m_Game.getUI();
	
		int viewButtonMargin = (int)ui.vDipToPixels(18.0f);
		int submitButtonSpace = (int)ui.vDipToPixels(6.0f);
		
		/// Submit and View scores buttons
		m_btViewScores = ui.createSpriteButton("leader", "high_score_viewscore", null, null, 0);
		m_btViewScores.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		// The view button sits 18 dips above the screen's bottom edge, and the submit button is
		// placed 6 dips above it.
		m_btViewScores.centerTo(wScreen, wScreen.getSize().y - viewButtonMargin - m_btViewScores.getSize().y);
		m_btViewScores.setOnClickListener(this);
		wScreen.addChild(m_btViewScores);
		
		m_btSubmitScores = ui.createSpriteButton("submit", "high_score_submitscore", null, null, 0);
		m_btSubmitScores.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_btSubmitScores.centerTo(wScreen, m_btViewScores.getOffset().y - submitButtonSpace - m_btSubmitScores.getSize().y);
		m_btSubmitScores.setOnClickListener(this);
		wScreen.addChild(m_btSubmitScores);
		
		/// Prepare focus
		m_wTabs = new Window[2];
		// Focus order runs top to bottom, with submit at 0 and view at 1, so dpad up lowers the
		// index.
		m_wTabs[0] = m_btSubmitScores;
		m_wTabs[1] = m_btViewScores;
		
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		// The focus frame starts on the submit button, since the int index starts at 0, and is
		// shown only when a gamepad is connected.
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());		
		
		// Show banner.
		m_Game.showBannerAd(true);
		
		// Counts pages in the same order they were built; if mission A has levels and B does not,
		// A takes pages 0 to 2 and B page 3, so B at difficulty 0 opens page 3.
		int page = 0;
		
		// Find the page of the initial mission and difficulty
		for (i = 0; i < numMissions; i++)
		{
			Mission mission = missionManager.getMissionByIndex(i);
	
			int numDifficulties;
			
			/* Missions with flag 8 get one page per difficulty */
			if (mission.isFlagEnabled(Mission.FLAG_HAS_LEVELS))
			{
				numDifficulties = 3;
			}
			else
			{
				numDifficulties = 1;
			}
	
			for (j = 0; j < numDifficulties; j++)
			{
				if (mission.getName().equals(m_InitialMissionName) && j == m_InitialDifficulty)
				{
					changePage(page);
					return;
				}
				page++;
			}
		}

		// Reached when no page matches, such as a mission without levels asked for at difficulty
		// 1.
		changePage(0);
	}
	
	@Override
	protected void onLooseFocus()
	{
		super.onLooseFocus();
		
		// After the base handling, the screen is shown again if it exists.
		if (m_wScreen != null)
			m_wScreen.show();
	}
	
	@Override
	protected boolean onUIEvent(UIEvent e)
	{
		boolean result = true;
		
		/// Special handling for game pad
		if (e instanceof GamePadEvent)
		{
			GamePadEvent gpe = (GamePadEvent)e;
			boolean bHandled = false;
		
			/// Branch on action
			switch (gpe.action)
			{
				case GamePadEvent.ACTION_PRESSED: // Press
				{
					int oldFocus = m_idxFocus;
					
					// Branch on key code
					switch (gpe.button)
					{
						case GamePadEvent.BUTTON_DPAD_UP: 
						{ 
							// Move focus to left button
							m_idxFocus = Math.max(0, Math.min(m_idxFocus - 1, m_wTabs.length - 1));
							bHandled = true;
						} break;
			
						case GamePadEvent.BUTTON_DPAD_DOWN: 
						{ 
							// Move focus to right button
							m_idxFocus = Math.max(0, Math.min(m_idxFocus + 1, m_wTabs.length - 1));
							bHandled = true;
						} break;
		
						case GamePadEvent.BUTTON_DPAD_LEFT: 
						case GamePadEvent.BUTTON_DPAD_RIGHT: 
						{ 
							// Nothing to do, just eat the event
							bHandled = true;
						} break;
					}

					// The navigation sound plays only when the index actually changed, so pressing
					// up on the top button is silent.
					if (oldFocus != m_idxFocus)
					{
						TanksUI ui = (TanksUI)m_Game.getUI();
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
					}	
				} break;
			
				case GamePadEvent.ACTION_RELEASED: // Release
				{
					// Nothing to do, just eat the event
					bHandled = true;
				} break;

			}

			/// Update focus
			m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
			m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());		
			
			// Gamepad events not marked handled, such as other buttons or other actions, go on to
			// the base handler like any other event.
			if (bHandled)
				return result;
		}

		result = super.onUIEvent(e);
		
		return result;
	}
	
	@Override
	public void onClick(Window w, InputEvent e)
	{
		/// Handle message
		if (w == m_btViewScores)
		{
			viewScores();
		}
		else if (w == m_btSubmitScores)
		{
			submitScores();
		}
		else
		{
			super.onClick(w, e);
		}
	}
	
	
	//
	// Members
	//
	
	private int m_idxFocus;
	
	/**
	 * Focus targets in dpad order, indexed by m_idxFocus.
	 */
	private Window[] m_wTabs;
	
	/**
	 * Indexed by page number, the same numbers onChangePage receives.
	 */
	private Window[] m_Pages;

	private FocusWindow m_wFocus;

	private SpriteButton m_btSubmitScores;
	private SpriteButton m_btViewScores;
	
	private String m_InitialMissionName;
	private int m_InitialDifficulty;
}
