/*
 * Describes one selectable mission: display and short names, a preview sprite ID, the first level
 * name and a bit set of feature flags tested with isFlagEnabled.
 */
package com.syvolor.tanks.missions;

public class Mission {
	public static final int MISSION_ID_INVALID = -1;
	public static final int MISSION_ID_SURVIVAL = 1;
	public static final int MISSION_ID_OPERATION_BETA = 100;
	public static final int MISSION_ID_POCKET_RESISTANCE = 200;
	public static final int MISSION_ID_OPERATION_OFFWORLD = 300;
	public static final int MISSION_ID_TESTS = 1000;
	
	/**
	 * Each flag is a separate bit, so several combine with | into one flags argument.
	 */
	public static final int FLAG_FULL_VERSION_ONLY = 2;
	public static final int FLAG_USES_DIFFICULTIES = 4;
	public static final int FLAG_HAS_LEVELS = 8;
	public static final int FLAG_DEV_VERSION_ONLY = 16;
	
	private String m_Name;
	private String m_ShortName;
	private String m_SpriteID;
	private String m_FirstLevelName;
	private int m_Flags;
	
	public Mission(String name, String shortName, String spriteID, String startingLevel, int flags) {
		m_Name = name;
		m_ShortName = shortName;
		m_SpriteID = spriteID;
		m_FirstLevelName = startingLevel;
		m_Flags = flags;
	}
	
	public String getName() {
		return m_Name;
	}
	
	public String getShortName() {
		return m_ShortName;
	}
	
	public String getSpriteID() {
		return m_SpriteID;
	}
	
	public String getFirstLevelName() {
		return m_FirstLevelName;
	}
	
	/**
	 * True when any of the given bits is set: with flags 8, isFlagEnabled(4 | 8) returns true and
	 * isFlagEnabled(4) returns false.
	 */
	public final boolean isFlagEnabled(int flags) {
		return ((m_Flags & flags) != 0);
	}
	
	@Override
	public String toString() {
		return "id: " + m_FirstLevelName;
	}
}
