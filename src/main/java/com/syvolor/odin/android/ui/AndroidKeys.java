/*
 * Converts Android key events into the framework's own integer key codes and modifier bit flags.
 * It uses a fixed switch table plus the event's shift and alt state, and both methods are static
 * and keep no state.
 */
package com.syvolor.odin.android.ui;

import android.view.KeyEvent;

public class AndroidKeys
{
	// Translate a key event to odin key code
	static public int toOdinKeyCode(KeyEvent e)
	{
		int keyCode = e.getKeyCode();
		// The result stays 0 for any key the switch does not list.
		int result = 0;
		// The table is keyed on the key code alone, so modifier state never changes the result;
		// for example, shifted A and plain A both give 43.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_HOME: result = 79; break;
			case KeyEvent.KEYCODE_BACK: result = 1; break;
			// Digits 1 to 9 map to consecutive codes 15 to 23, and 0 follows at 24, unlike
			// Android's order, where 0 comes first.
			case KeyEvent.KEYCODE_0: result = 24; break;
			case KeyEvent.KEYCODE_1: result = 15; break;
			case KeyEvent.KEYCODE_2: result = 16; break;
			case KeyEvent.KEYCODE_3: result = 17; break;
			case KeyEvent.KEYCODE_4: result = 18; break;
			case KeyEvent.KEYCODE_5: result = 19; break;
			case KeyEvent.KEYCODE_6: result = 20; break;
			case KeyEvent.KEYCODE_7: result = 21; break;
			case KeyEvent.KEYCODE_8: result = 22; break;
			case KeyEvent.KEYCODE_9: result = 23; break;
			case KeyEvent.KEYCODE_STAR: result = 90; break;
			case KeyEvent.KEYCODE_DPAD_UP: result = 109; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: result = 106; break;
			case KeyEvent.KEYCODE_DPAD_LEFT: result = 107; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: result = 108; break;
			case KeyEvent.KEYCODE_DPAD_CENTER: result = 105; break;
			// Letters are not in alphabetical order in the target codes (A is 43, B is 60), so
			// each letter needs its own case.
			case KeyEvent.KEYCODE_A: result = 43; break;
			case KeyEvent.KEYCODE_B: result = 60; break;
			case KeyEvent.KEYCODE_C: result = 58; break;
			case KeyEvent.KEYCODE_D: result = 45; break;
			case KeyEvent.KEYCODE_E: result = 31; break;
			case KeyEvent.KEYCODE_F: result = 46; break;
			case KeyEvent.KEYCODE_G: result = 47; break;
			case KeyEvent.KEYCODE_H: result = 48; break;
			case KeyEvent.KEYCODE_I: result = 36; break;
			case KeyEvent.KEYCODE_J: result = 49; break;
			case KeyEvent.KEYCODE_K: result = 50; break;
			case KeyEvent.KEYCODE_L: result = 51; break;
			case KeyEvent.KEYCODE_M: result = 62; break;
			case KeyEvent.KEYCODE_N: result = 61; break;
			case KeyEvent.KEYCODE_O: result = 37; break;
			case KeyEvent.KEYCODE_P: result = 38; break;
			case KeyEvent.KEYCODE_Q: result = 29; break;
			case KeyEvent.KEYCODE_R: result = 32; break;
			case KeyEvent.KEYCODE_S: result = 44; break;
			case KeyEvent.KEYCODE_T: result = 33; break;
			case KeyEvent.KEYCODE_U: result = 35; break;
			case KeyEvent.KEYCODE_V: result = 59; break;
			case KeyEvent.KEYCODE_W: result = 30; break;
			case KeyEvent.KEYCODE_X: result = 57; break;
			case KeyEvent.KEYCODE_Y: result = 34; break;
			case KeyEvent.KEYCODE_Z: result = 56; break;
			case KeyEvent.KEYCODE_COMMA: result = 63; break;
			case KeyEvent.KEYCODE_PERIOD: result = 64; break;
			// The left and right variants of alt and shift get distinct codes.
			case KeyEvent.KEYCODE_ALT_LEFT: result = 69; break;
			case KeyEvent.KEYCODE_ALT_RIGHT: result = 71; break;
			case KeyEvent.KEYCODE_SHIFT_LEFT: result = 55; break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT: result = 66; break;
			case KeyEvent.KEYCODE_TAB: result = 28; break;
			case KeyEvent.KEYCODE_SPACE: result = 70; break;
			case KeyEvent.KEYCODE_ENTER: result = 54; break;
			case KeyEvent.KEYCODE_DEL: result = 81; break;
			case KeyEvent.KEYCODE_MINUS: result = 25; break;
			case KeyEvent.KEYCODE_EQUALS: result = 26; break;
			case KeyEvent.KEYCODE_LEFT_BRACKET: result = 39; break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET: result = 40; break;
			case KeyEvent.KEYCODE_BACKSLASH: result = 41; break;
			case KeyEvent.KEYCODE_SEMICOLON: result = 52; break;
			case KeyEvent.KEYCODE_SLASH: result = 65; break;
			case KeyEvent.KEYCODE_NUM: result = 88; break;
			case KeyEvent.KEYCODE_PLUS: result = 95; break;
		}
		
		return result;
	}
	
	// Translate android key modifiers into odin
	static public int toOdinModifiers(KeyEvent event)
	{
		// The bits combine independently: shift sets 1 and alt sets 4, so shift with alt gives 5
		// and no modifier gives 0. Other modifiers, such as control, are not reported.
		int result = 0;
		
		if (event.isShiftPressed())
		{
			result |= 1;
		}
		if (event.isAltPressed())
		{
			result |= 4;
		}
		
		return result;
	}
}
