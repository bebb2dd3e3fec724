/*
 * Accelerometer input event that carries x, y and z readings plus an action code, all appended to
 * the inherited debug string.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class AccelerometerEvent extends InputEvent
{
	public int action;
	public static final int ACTION_SENSOR               	   		= 0;

	public float x;
	public float y;
	public float z;
	
	public AccelerometerEvent( Allocator allocator )
	{
		super( allocator );
	}
	
	@Override
	protected void toString( StringBuffer buf )
	{
		super.toString( buf );
		// Only ACTION_SENSOR gets a label; the coordinates are appended whatever the action is.
		switch( action )
		{
			case ACTION_SENSOR:
				buf.append( ", action=SENSOR" );
				break;
		}
		buf.append(", x=").append(x);
		buf.append(", y=").append(y);
		buf.append(", z=").append(z);
	}
}
