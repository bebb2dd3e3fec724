package com.syvolor.odin.android.logger;

import android.util.Log;

import com.syvolor.odin.logger.Level;
import com.syvolor.odin.logger.Logger;

/**
 * Prints through android.util.Log under the logger's tag, or "odin" when the tag is null.
 */
public class AndroidLogger extends Logger 
{
	private static final String DEFAULT_TAG = "odin";
	
	public AndroidLogger( String tag ) 
	{
		super( tag != null ? tag : DEFAULT_TAG );
	}

	/**
	 * Level.OFF prints nothing. A null message prints as "null".
	 */
	@Override
	public void print( Level level, Object message, Throwable throwable ) 
	{
		String msg = String.valueOf( message );
		
		switch ( level.toInt() )
		{
		case Level.VERBOSE_INT:
			Log.v( m_Tag, msg, throwable );
			break;
		case Level.DEBUG_INT:
			Log.d( m_Tag, msg, throwable );
			break;
		case Level.INFO_INT:
			Log.i( m_Tag, msg, throwable );
			break;
		case Level.WARN_INT:
			Log.w( m_Tag, msg, throwable );
			break;
		case Level.ERROR_INT:
			Log.e( m_Tag, msg, throwable );
			break;
		default:
			break;
		}
	}

	/**
	 * Properties are logged at info level as "name = value".
	 */
	@Override
	public void logProperty( String name, String value ) 
	{
		Log.i( m_Tag, name + " = " + value );
	}
}
