/*
 * Gamepad input event that holds an action code and a button code. Static helpers turn each code
 * into a readable name, and toString uses them to extend the inherited event description.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class GamePadEvent extends InputEvent
{
	public int action;
	public int button;
	
	/**
	 * Values for action; an event reports one action at a time.
	 */
	public static final int ACTION_PRESSED	= 0;
	public static final int ACTION_RELEASED	= 1;
	public static final int ACTION_CONNECTED	= 2;
	public static final int ACTION_DISCONNECTED	= 3;
	
	// List of possible buttons on a gamepad
	public static final int BUTTON_START		= 0;
	public static final int BUTTON_SELECT		= 1;
	public static final int BUTTON_A			= 2;
	public static final int BUTTON_B			= 3;
	public static final int BUTTON_X			= 4;
	public static final int BUTTON_Y			= 5;
	
	public static final int BUTTON_L1	        = 6;
	public static final int BUTTON_R1	        = 7;
	
	
	public static final int BUTTON_DPAD_UP		= 8;
	public static final int BUTTON_DPAD_DOWN	= 9;
	public static final int BUTTON_DPAD_LEFT	= 10;
	public static final int BUTTON_DPAD_RIGHT	= 11;
	
	/**
	 * Equals the count of button codes 0 through 11, so it can size an array indexed by button.
	 */
	public static final int BUTTON_TOTAL		= 12;
	
	public GamePadEvent( Allocator allocator )
	{
		super( allocator );
	}

	@Override
	protected void toString( StringBuffer buf )
	{
		super.toString( buf );
		// Both values go through the name helpers, so an unmatched code prints as "unknown" rather
		// than as a number.
		buf.append(", action=").append(ActionToString( action ));
		buf.append(", button=").append(ButtonToString( button ));
	}
	
	/**
	 * Only PRESSED and RELEASED have cases here; for example, action 2 (ACTION_CONNECTED) returns
	 * "unknown".
	 */
	public static String ActionToString( int action )
	{
		String s;
		switch( action )
		{
			case GamePadEvent.ACTION_PRESSED:
				s = "ACTION_PRESSED";
				break;
			case GamePadEvent.ACTION_RELEASED:
				s = "ACTION_RELEASED";
				break;
			default:
				s = "unknown";
		}
		return( s );
	}

	/**
	 * Each button code from 0 to 11 maps to its constant's name; BUTTON_TOTAL, negative values and
	 * anything larger return "unknown".
	 */
	public static String ButtonToString( int button )
	{
		String s;
		switch( button )
		{
			case GamePadEvent.BUTTON_START:
				s = "BUTTON_START";
				break;
			case GamePadEvent.BUTTON_SELECT:
				s = "BUTTON_SELECT";
				break;
			case GamePadEvent.BUTTON_A:
				s = "BUTTON_A";
				break;
			case GamePadEvent.BUTTON_B:
				s = "BUTTON_B";
				break;
			case GamePadEvent.BUTTON_X:
				s = "BUTTON_X";
				break;
			case GamePadEvent.BUTTON_Y:
				s = "BUTTON_Y";
				break;
			case GamePadEvent.BUTTON_L1:
				s = "BUTTON_L1";
				break;
			case GamePadEvent.BUTTON_R1:
				s = "BUTTON_R1";
				break;
			case GamePadEvent.BUTTON_DPAD_UP:
				s = "BUTTON_DPAD_UP";
				break;
			case GamePadEvent.BUTTON_DPAD_DOWN:
				s = "BUTTON_DPAD_DOWN";
				break;
			case GamePadEvent.BUTTON_DPAD_LEFT:
				s = "BUTTON_DPAD_LEFT";
				break;
			case GamePadEvent.BUTTON_DPAD_RIGHT:
				s = "BUTTON_DPAD_RIGHT";
				break;
			default:
				s = "unknown";
		}
		return( s );
	}

}
