/*
 * Turns Android key callbacks into engine key events. Each key down or key up is first mapped to
 * an engine key code, and keys that map to 0 are left unhandled. A mapped key updates a
 * pressed-state table read by isKeyPressed. When the pool has a free event, it also posts a pooled
 * KeyEvent to the game's UI queue.
 */
package com.syvolor.odin.android;

import com.syvolor.odin.Keyboard;
import com.syvolor.odin.android.ui.AndroidKeys;
import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

public class AndroidKeyboard implements Keyboard {

    private AndroidApp m_App;
    /**
     * Pressed flags indexed by engine key code, 1 for down and 0 for up; codes must stay below
     * 110.
     */
    private int[] m_AllKeys;
    
    private FreeList m_KeyEvents;
    
    public AndroidKeyboard(AndroidApp app) {
	m_App     = app;
	m_AllKeys = new int[110];
	
	// Holds up to 50 reusable events; alloc yields null when none is free.
	m_KeyEvents = new FreeList(50, new FreeList.Creator() {
	    @Override
	    public Object create(Allocator allocator) {
		return new KeyEvent(allocator);
	    }
	});
    }
    
    @Override
    public boolean isKeyPressed(int key) {
	// There is no bounds check, so key must be a valid engine code from 0 to 109.
	return (m_AllKeys[key] != 0);
    }
    
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	boolean handled = true;
	
	int odinKeyCode = AndroidKeys.toOdinKeyCode(event);
	if(odinKeyCode != 0) {
	    // State is recorded before allocating, so a key still reads as pressed even if its event
	    // is dropped for lack of a free pooled event.
	    m_AllKeys[odinKeyCode] = 1;
	    
	    KeyEvent ke = (KeyEvent) m_KeyEvents.alloc();
	    if(ke != null) {
		ke.type      = 0; // key down
		ke.keyCode   = odinKeyCode;
		ke.keyChar   = (char) event.getUnicodeChar();
		ke.modifiers = AndroidKeys.toOdinModifiers(event);

		m_App.getGame().postUIEvent(ke);
	    }
	} else {
	    // Returning false lets the caller treat keys with no engine mapping as unhandled.
	    handled = false;
	}
	
	return handled;
    }
    
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
	boolean handled = true;
	
	int odinKeyCode = AndroidKeys.toOdinKeyCode(event);
	if(odinKeyCode != 0) {
	    m_AllKeys[odinKeyCode] = 0;
	    
	    // As with key down, the state is cleared even when no event can be posted.
	    KeyEvent ke = (KeyEvent) m_KeyEvents.alloc();
	    if(ke != null) {
		ke.type      = 1; // key up
		ke.keyCode   = odinKeyCode;
		ke.keyChar   = (char) event.getUnicodeChar();
		ke.modifiers = AndroidKeys.toOdinModifiers(event);
		
		m_App.getGame().postUIEvent(ke);
	    }
	} else {
	    handled = false;
	}
	
	return handled;
    }
}
