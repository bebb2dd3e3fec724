/*
 * Defines a fixed set of logging severities, each pairing an int code with a display name. The
 * private constructor limits instances to the six constants, and equality and hashing use only the
 * int code.
 */
package com.syvolor.odin.logger;

/**
 * Represents the level of logging emitted from a logger.
 */
public class Level 
{
	/** Public "Int" constants are ordered in increasing severity **/
	public static final int VERBOSE_INT = 0;
	public static final int DEBUG_INT = 1;
	public static final int INFO_INT = 2;
	/**
	 * Codes are not consecutive: WARN and ERROR are 4 and 8, powers of two.
	 */
	public static final int WARN_INT = 4;
	public static final int ERROR_INT = 8;
	/**
	 * OFF uses -1, which is lower than every other code.
	 */
	public static final int OFF_INT = -1;
	
	public static final String VERBOSE_STRING = "VERBOSE";
	public static final String DEBUG_STRING = "DEBUG";
	public static final String INFO_STRING = "INFO";
	public static final String WARN_STRING = "WARN";
	public static final String ERROR_STRING = "ERROR";
	public static final String OFF_STRING = "OFF";	
	
	public static final Level ERROR = new Level( ERROR_INT, ERROR_STRING );
	public static final Level WARN = new Level( WARN_INT, WARN_STRING );
	public static final Level INFO = new Level( INFO_INT, INFO_STRING );
	public static final Level DEBUG = new Level( DEBUG_INT, DEBUG_STRING );
	public static final Level VERBOSE = new Level( VERBOSE_INT, VERBOSE_STRING );
	public static final Level OFF = new Level( OFF_INT, OFF_STRING );	

	private int m_IntValue;
	private String m_StringValue = "";
	
	private Level( int level, String levelString )
	{
		this.m_IntValue = level;
		this.m_StringValue = levelString;
	}
	
	public int toInt()
	{
		return m_IntValue;
	}
	
	@Override
	public String toString()
	{
		return m_StringValue;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof Level )
		{
			Level compareLevel = (Level)obj;
			
			// Names are ignored, and matching codes alone decide equality, which keeps equals
			// consistent with hashCode.
			if ( this.m_IntValue == compareLevel.m_IntValue)
			{
				return true;
			}
		}

		return false;
	}
	
	@Override
	public int hashCode() 
	{
		int hash = 7;
		
		// Only the int code feeds the hash; for example, WARN gives 31*7+4 = 221.
		hash = 31 * hash + m_IntValue;
		
		return hash;
	}
	
}
