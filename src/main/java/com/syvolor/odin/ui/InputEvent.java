/*
 * Base input event that adds a modifier bitmask; SHIFT, CTRL and ALT use separate bits, so they
 * can be combined.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class InputEvent extends UIEvent
{
	public int modifiers;

	public static final int SHIFT_DOWN_MASK             		=  1;
	public static final int CTRL_DOWN_MASK                		=  2;
	public static final int ALT_DOWN_MASK	               		=  4;

	public InputEvent( Allocator allocator )
	{
		super( allocator );
	}

	/**
	 * True if any bit of mask is set: passing SHIFT_DOWN_MASK | CTRL_DOWN_MASK (3) returns true
	 * when either key is down.
	 */
	public boolean isModifierDown( int mask )
	{
		return( (modifiers & mask) != 0 );
	}
	
	@Override
	protected void toString( StringBuffer buf )
	{
		super.toString( buf );
		buf.append(", modifiers=").append(modifiers);
	}
}
