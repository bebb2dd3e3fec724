/*
 * Keeps a top-score table for every mission known to the mission manager, three difficulty tables
 * per mission, each a fixed run of name and score slots ordered highest first, plus the name most
 * recently entered. The constructor builds empty records from the mission list, load() fills them
 * from the app-store file, and addNewScore inserts an entry and writes the whole table back at
 * once. The on-disk form is the binary stream from save(BinaryWriter), passed through TankRecon's
 * encoder with a fixed key, and load(BinaryReader) reads that same layout back.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;

import java.io.IOException;

public class HighScoreData
{
	//
	// Static members
	//
	
	public static final int MAX_NAME_LENGTH = 20;
	/**
	 * Each difficulty has exactly this many slots, and save and load both read and write this many
	 * name and score pairs per difficulty.
	 */
	public static final int NUM_ENTRIES = 5;
	
	/**
	 * Written first by save(BinaryWriter); load(BinaryReader) only reads the rest when the stored
	 * number matches a case it handles.
	 */
	private static final int VERSION = 5;
	
	private static final String ENCODING_KEY = "givemeabreakwillya?";
	private static final String FILENAME = "a";
	
	
	//
	// Member classes
	//
	
	public static class ScoreRecord
	{
		/**
		 * Stays null until a score is stored in or read into this slot; the score screen skips
		 * slots whose name is null.
		 */
		String		name;
		int			score;
	}
	
	public static class DifficultyRecord
	{
		ScoreRecord[] scores;
		
		DifficultyRecord()
		{
			scores = new ScoreRecord[NUM_ENTRIES];
			for (int i = 0; i < scores.length; i++)
				scores[i] = new ScoreRecord();
		}
	}
	
	public static class MissionRecord
	{
		String				name;
		DifficultyRecord[]	difficulties;
		
		MissionRecord(String missionName)
		{  
			name = missionName;
			// Three tables per mission; the stream holds no difficulty count, so load and save
			// both depend on this fixed length.
			difficulties = new DifficultyRecord[3];
			for (int i = 0; i < difficulties.length; i++)
			   difficulties[i] = new DifficultyRecord();
		}
	}
	
	
	//
	// Constructor
	//
	
	public HighScoreData(TankRecon theGame)
	{
		m_Game = theGame;
		
		MissionManager missionManager = m_Game.getMissionManager();
		
		int numMissions = missionManager.getNumMissions();
		m_Missions = new MissionRecord[numMissions];
		for (int i = 0; i < numMissions; i++)
		{
			Mission mission = missionManager.getMissionByIndex(i);
			
			m_Missions[i] = new MissionRecord(mission.getName());
		}
	}
	
	
	//
	// Load and save
	//
	
	private void loadVersion5(BinaryReader reader) throws IOException
	{
		// Reads in the same order save writes: default name, mission count, then each mission's
		// name followed by 3 times NUM_ENTRIES name and score pairs.
		m_DefaultName = reader.readString();
		
		int numMissions = reader.readInt();
		for (int i = 0; i < numMissions; i++)
		{
			String missionID = reader.readString();
			// Records are matched by name, not position, so missions stored in a different order
			// still land in the right record.
			MissionRecord missionRec = findMission(missionID);
			// A mission that no longer exists is still read through, into a record that is dropped.
			if (missionRec == null)
				missionRec = new MissionRecord(missionID);
			
			for (int j = 0; j < missionRec.difficulties.length; j++)
			{
				DifficultyRecord difficultyRec = missionRec.difficulties[j];
				for (int k = 0; k < difficultyRec.scores.length; k++)
				{
					ScoreRecord scoreRec = difficultyRec.scores[k];
							   
					scoreRec.name = reader.readString();
					scoreRec.score = reader.readInt();
					if (scoreRec.name != null && (scoreRec.name.length() > MAX_NAME_LENGTH))
					{
					   // Just cull the name back to the maximum size if it's too long.
						scoreRec.name = scoreRec.name.substring(0, MAX_NAME_LENGTH);
					}
				}
			}
		}
	}

	public void save(BinaryWriter writer) throws IOException
	{
		writer.writeInt(VERSION);
		
		writer.writeString(m_DefaultName);
		
		// The mission count is written so load can read back every stored mission, even ones the
		// current list no longer has.
		int numMissions = m_Missions.length;
		writer.writeInt(numMissions);
		for (int i = 0; i < numMissions; i++)
		{
			MissionRecord missionRec = m_Missions[i];
			
			writer.writeString(missionRec.name);
			for (int j = 0; j < missionRec.difficulties.length; j++)
			{
				DifficultyRecord difficultyRec = missionRec.difficulties[j];
				for (int k = 0; k < difficultyRec.scores.length; k++)
				{
					ScoreRecord scoreRec = difficultyRec.scores[k];
							   
					writer.writeString(scoreRec.name);
					writer.writeInt(scoreRec.score);
				}
			}
		}
	}

	
	public void load(BinaryReader memFile) throws IOException
	{
		/// Read the version
		int version = memFile.readInt();

		/// Branch on version
		switch (version)
		{
			case 5: loadVersion5(memFile); break;
		}
	}
	
	
	public String getDefaultName()
	{
		return m_DefaultName;
	}
	
	public MissionRecord findMission(String id)
	{
		for (int i = 0; i < m_Missions.length; i++)
		{
			MissionRecord record = m_Missions[i];
			// Exact string match on the mission name; the first match is returned and null when
			// none matches.
			if (record.name.equals(id))
				return record;
		}
    
		return null;
	}
	
	public boolean isHighScore(String missionName, int difficulty, int score)
	{
		// Zeros don't count
		if (score <= 0) return false;
		
		MissionRecord mission = findMission(missionName);
		
		if (mission == null) return false;
		
		// difficulty indexes the three-entry array, so it must be 0, 1 or 2.
		DifficultyRecord record = mission.difficulties[difficulty];
		
		// Check to see if the score is high enough to make the list
		ScoreRecord[] scores = record.scores;
		// Since slots are sorted highest first and unfilled slots score 0, any lower slot means
		// the score fits; with 500, 300, 0, 0, 0 a score of 100 hits slot 2 and returns true.
		for (int i = 0; i < scores.length; i++)
			if (scores[i].score < score)
				return true;
		
		return false;		
	}
	
	public void addNewScore(String missionName, int difficulty, String name, int score)
	{
		if (name.length() >  MAX_NAME_LENGTH)
			name = name.substring(0, MAX_NAME_LENGTH);
		
		// Remembered even when the score is not placed, and kept in the file by the save below.
		m_DefaultName = name;
		
		MissionRecord mission = findMission(missionName);
		
		if (mission != null)
		{
		   DifficultyRecord record = mission.difficulties[difficulty];
		 
		   // Insert the new score in the right place
		   ScoreRecord[] scores = record.scores;
		   int i = 0;
		   // Finds the first slot with a strictly lower score, so ties go after older entries;
		   // with 500, 300, 200, 0, 0 a new 300 stops at i = 2.
		   while ( i < scores.length && score <= scores[i].score)
		      i++;
		 
		   if (i < scores.length) 
		   {
		      // Move the scores down
		      for (int j = scores.length - 2; j >= i; j--)
		         scores[j + 1] = scores[j];
		    
		      // A fresh record is needed because the old one at i is now also referenced at i + 1.
		      scores[i] = new ScoreRecord();
		      scores[i].name = name;
		      scores[i].score = score;
		   
		   }
		}
		
		// Runs even when the mission is unknown or the score did not place, so the default name is
		// still written.
		save();
	}
	
	public void load()
	{
		FileSystem fileSystem = m_Game.getApp().getFileSystem();

		FileStream fileIn = null;
		try
		{
			/// Open the file
			fileIn = fileSystem.openFileRead(FileRoot.TYPE_APP_STORE, FILENAME);
			
			/// Convert to mem stream
			MemoryStream memFile = new MemoryStream(fileIn);
	
			/// Decode the mem stream
			MemoryStream memFileDecoded = TankRecon.decodeStream(memFile, ENCODING_KEY.getBytes());
			// A null result means the data could not be decoded; the file is removed and the
			// in-memory records keep their prior contents.
			if (memFileDecoded == null)
			{
				/// Remove the file. It could not be decoded.
				fileSystem.removeFile(FileRoot.TYPE_APP_STORE, FILENAME);
				return;
			}
			
			/// Read the file
			memFileDecoded.setPosition(0);
			load(new BinaryReader(memFileDecoded));
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (fileIn != null)
			{
				try
				{
					fileIn.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
	
	public void save()
	{
		FileStream fileOut = null;
		try
		{
			/// Create file data
			MemoryStream memFile = new MemoryStream(512);
	
			/// Write file data
			BinaryWriter writer = new BinaryWriter(memFile);
			save(writer);
	
			/// Encode file
			memFile.setPosition(0);
			// Rewinds so the encoder reads the whole buffer from the start.
			MemoryStream memFileEncoded = TankRecon.encodeStream(memFile, ENCODING_KEY.getBytes());
			// When encoding gives null, the file is not opened and the old file stays unchanged.
			if (memFileEncoded != null)
			{
				/// Write to file
    			fileOut = m_Game.getApp().getFileSystem().openFileWrite(FileRoot.TYPE_APP_STORE, FILENAME);
	
				memFileEncoded.setPosition(0);
				memFileEncoded.copyTo(fileOut);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (fileOut != null)
			{
				try
				{
					fileOut.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
	
	
	//
	// Members
	//
	
	private TankRecon m_Game;
	
	/**
	 * Written and read as the first string after the version number.
	 */
	private String    m_DefaultName; // The last high score name
	
	/**
	 * One record per mission, in the order the mission manager lists them.
	 */
	private MissionRecord[] m_Missions;
}
