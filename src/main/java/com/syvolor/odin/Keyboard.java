package com.syvolor.odin;

/**
 * This is the interface for a keyboard.
 */
public interface Keyboard
{	
	/**
	 * Returns true if the given key is currently pressed.
	 * 
	 * @param keyCode The key code to look up.
	 * @return true if the given key is pressed.
	 */
	public boolean isKeyPressed(int keyCode);
}
