package com.syvolor.odin.logger;

/**
 * The SystemLogger simply prints all log messages to the local System output.
 */
public class SystemLogger extends Logger 
{
	public SystemLogger( String tag ) 
	{
		super(tag);
	}

	/**
	 * The level is ignored. Message must be non-null because toString is called on it. A throwable
	 * prints only its toString, not its stack trace.
	 */
	@Override
	public void print( Level level, Object message, Throwable throwable ) 
	{	
		System.out.println( message.toString() );	
		
		if ( throwable != null )
		{
			System.out.println( throwable.toString() );
		}
	}

	/**
	 * Properties are discarded by this logger.
	 */
	@Override
	public void logProperty( String name, String value ) 
	{
		// Unused.
	}

}
