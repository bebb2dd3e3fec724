package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.World;

import java.io.FileNotFoundException;

/**
 * Implements a mode for entering a new high score.
 */
public final class EnterHighScoreMode extends BaseMode implements InputDialogBuilder.Listener {

	private String m_MissionName;	
	private int    m_Difficulty;
	private int    m_Score;
	private boolean m_bExit;
	private boolean m_bShowHighscores;
	private InputDialogBuilder m_Builder;	
	
	/**
	 * Constructor.
	 */
	public EnterHighScoreMode(TankRecon theGame) {
		super(theGame,"EnterHighScoreMode");
	}
	
	/** 
	 * @see Mode#onStart
	 */
	@Override
	protected void onStart() throws InterruptedException,FileNotFoundException {
		super.onStart();
		
		// Get level information
		World world = m_Game.getWorld();
		Level level = world.getLevel();
		m_MissionName = level.getMissionName();
		m_Difficulty = level.getDifficulty();
		
		// Get player score
		m_Score = world.getPlayer().getScore();		

		// Is this a high score?
		HighScoreData highScore = m_Game.getHighScoreData();
		// Only a qualifying score opens the name dialog; otherwise the mode exits without showing
		// scores.
		if (highScore.isHighScore(m_MissionName,m_Difficulty,m_Score)) {
			// Display enter name dialog
			m_Builder = m_Game.getApp().createInputDialogBuilder();
			m_Builder.setTitle("New High Score");
			m_Builder.setMessage("Enter name:");
			m_Builder.setDefaultInput(highScore.getDefaultName());
			m_Builder.addButton("Enter");
			m_Builder.enableAutoText(true);
			m_Builder.enableNewLine(false);
			m_Builder.show(this);
		}
		else {
			m_bExit          = true;
			m_bShowHighscores = false;
		}
		
		// Stop all sounds
		m_Game.getApp().getAudioDevice().stopAll();			
	}
	
	/** 
	 * @see Mode#onFinish
	 */
	@Override
	protected void onFinish() {		
		super.onFinish();
		
		// Remove builder
		m_Builder = null;
		
		// Pop until main menu
		while (m_Game.popMode() != null && (m_Game.getCurrentMode() instanceof MainMenuMode) == false) {
		}

		// Display high scores?
		if (m_bShowHighscores) {
			// Pushed after popping, so the high score list sits above the main menu.
			m_Game.pushMode(new HighScoreMode(m_Game,m_MissionName,m_Difficulty,true));
		}
	}

	/** 
	 * @see Mode#onUpdate
	 */
	@Override
	protected boolean onUpdate() throws InterruptedException {		
		// Stays true while the name dialog is open.
		return !m_bExit;
	}		
	
	/**
	 * @see Mode#onEscape
	 */
	@Override
	protected boolean onEscape() {
		// Always prevent the user from escaping from this
		return true;
	}
	
	/**
	 * @see InputDialogBuilder.Listener#onDismissed
	 */
	@Override
	public boolean onDismissed(String inputText,String buttonName) {
		
		// Get full name
		if (inputText != null && inputText.length()>0) {
			// Trimmed, so a whitespace-only name is rejected like an empty one.
			inputText = inputText.trim();
			if (inputText.length()>0) {
				HighScoreData highScore = m_Game.getHighScoreData();
				highScore.addNewScore(m_MissionName,m_Difficulty,inputText,m_Score);
				m_bExit = true;
				m_bShowHighscores = true;
				return true;
			}
		}		
		
		// Empty or blank input records nothing and leaves m_bExit unset.
		return false;
	}      	    
}
