package com.syvolor.odin.logger;

/**
 * Base logger. The convenience methods forward to print with the matching level; subclasses
 * decide where the output goes.
 */
public abstract class Logger 
{
	/** The tag the subclass logs under; may be null. */
	protected String m_Tag;
	
	public Logger( String tag ) 
	{
		m_Tag = tag;
	}

	public abstract void print( Level level, Object message, Throwable throwable );

	public abstract void logProperty( String name, String value );

	public void verbose( String msg ) 
	{
		print( Level.VERBOSE, msg, null );
	}

	public void debug( String msg ) 
	{
		print( Level.DEBUG, msg, null );
	}

	public void debug( String msg, Throwable t ) 
	{
		print( Level.DEBUG, msg, t );
	}

	public void info( String msg ) 
	{
		print( Level.INFO, msg, null );
	}
}
