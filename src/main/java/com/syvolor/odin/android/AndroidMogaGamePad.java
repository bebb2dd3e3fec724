/*
 * Polls a MOGA controller and turns its state into engine gamepad events. The controller is
 * created only on Gingerbread or later; without it, the pad reports disconnected and every axis
 * reads 0. onUpdate must be called regularly. It posts a connected or disconnected event when the
 * link state changes. While connected, it also compares each of the 12 buttons with its last seen
 * state and posts press or release events. onResume and onPause forward the activity lifecycle to
 * the controller, and destroy shuts it down.
 */
package com.syvolor.odin.android;

import android.os.Build;

import com.bda.controller.Controller;
import com.syvolor.odin.GamePad;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

public class AndroidMogaGamePad implements GamePad {
    
    private AndroidApp m_App;
    
    private final static int MAX_BUTTONS = 12;

    private boolean m_bEnabled;
    /**
     * Last reported link state: -1 unknown, 0 disconnected, 1 connected; starting at -1 guarantees
     * one event on the first update.
     */
    private int     m_Connected;
    /**
     * Last seen state per engine button: 1 pressed, 0 released, -1 unknown. An unknown entry is
     * filled in silently, without posting an event.
     */
    private int[]   m_AllButtons;
    
    private FreeList m_FreeEvents;
    
    private Controller m_Controller;
    
    public AndroidMogaGamePad(AndroidApp app) {
	m_App        = app;
	m_bEnabled   = true;
	m_Connected  = -1;
	m_AllButtons = new int[MAX_BUTTONS];
	
	// Pool of 25 events shared by connection and button events; alloc returns null when it is
	// empty.
	m_FreeEvents = new FreeList(25, new FreeList.Creator() {
	    @Override
	    public Object create(Allocator allocator) {
		return new GamePadEvent(allocator);
	    }
	});
	
	for(int index=0; index < m_AllButtons.length; index++) {
	    m_AllButtons[index] = -1;
	}
	
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    m_App.getLogger().verbose("AndroidMogaGamePad: API is ok (" + Build.VERSION.SDK_INT + ")");
	    
	    m_Controller = Controller.getInstance(m_App);
	    m_Controller.init();
	} else {
	    m_App.getLogger().verbose("AndroidMogaGamePad: API is to low (" + Build.VERSION.SDK_INT + ")");
	    
	    m_Controller = null;
	}
    }
    
    public void onResume() {
	if(m_Controller != null) {
	    // Resetting to unknown makes the first poll after resume record current states without
	    // firing events for changes that happened while paused.
	    for(int index=0; index < m_AllButtons.length; index++) {
		m_AllButtons[index] = -1;
	    }
	    
	    m_Controller.onResume();
	}
    }
    
    public void onPause() {
	if(m_Controller != null) {
	    m_Controller.onPause();
	}
    }
    
    public void onUpdate() {
	if(isConnected()) {
	    // m_Connected changes only when an event was allocated, so if the pool is empty the
	    // connected event is retried on the next update.
	    if(m_Connected != 1) {
		GamePadEvent e = (GamePadEvent) m_FreeEvents.alloc();
		if(e != null) {
                    e.action = 2; // connected
                    
                    m_App.getGame().postUIEvent(e);
                    m_Connected = 1;
		}
	    }
	    
	    for(int button=0; button < MAX_BUTTONS; button++) {
		int buttonMoga = ToMogaButton(button);
		// Any nonzero key code from the controller counts as pressed.
		int state      = 0;
		if(m_Controller.getKeyCode(buttonMoga) != 0) {
		    state = 1;
		}

		if(m_AllButtons[button] != state) {
		    // Example: a button first seen pressed goes from -1 to 1 with no event; a later
		    // release posts action 0 for that button and stores 0.
		    if(m_AllButtons[button] != -1) {
			GamePadEvent e = (GamePadEvent) m_FreeEvents.alloc();
			if(e != null) {
			    // Button events put the state in the action field, 1 for pressed and 0 for
			    // released, apart from codes 2 and 3 used for connection changes.
			    e.action = state;
			    e.button = button;
			    
			    m_App.getGame().postUIEvent(e);
			}
		    }
		    m_AllButtons[button] = state;
		}
	    }
	} else {
	    // Also reached when the pad is disabled or the controller is absent, so the first update
	    // posts a disconnected event in those cases too.
	    if(m_Connected != 0) {
		GamePadEvent e = (GamePadEvent) m_FreeEvents.alloc();
		if(e != null) {
		    e.action = 3; // disconnected
                    
                    m_App.getGame().postUIEvent(e);
                    m_Connected = 0;
		}
	    }
	}
    }
    
    public void destroy() {
	if(m_Controller != null) {
	    m_Controller.exit();
	}
    }

    @Override
    public void enable(boolean bEnabled) {
	m_bEnabled = bEnabled;
    }

    @Override
    public boolean isConnected() {
	boolean connected = true;
	
	// Calling enable(false) makes the pad read as disconnected without touching the controller.
	if((m_bEnabled == false) || (m_Controller == null)) {
	    connected = false;
	} else {
	    // Query the connection state; 1 means connected
	    int state = m_Controller.getState(1);
	    
	    if(state != 1) {
		connected = false;
	    }
	}
	
	return connected;
    }

    @Override
    public boolean isButtonDown(int button) {
	return (m_AllButtons[button] == 0);
    }
    
    @Override
    public float getAxis(int axis) {
	// Axes outside 0 to 3 keep mogaAxis 0 and so read the same as axis 0.
	float value = 0;
	
	if(m_Controller != null) {
	    int mogaAxis = 0;
	    
	    switch(axis) {
	    case 0: {
		mogaAxis = 0;
	        break;
	    }
	    case 1: {
		mogaAxis = 1;
	        break;
	    }
	    case 2:
		mogaAxis = 11;
		break;
	    case 3:
		mogaAxis = 14;
		break;
	    }
	    
	    value = m_Controller.getAxisValue(mogaAxis);
	}
	
	return value;
    }
    
    private static int ToMogaButton(int button) {
	// Engine buttons 0 to 11 map to Android key codes; any other value yields -1.
	int mogaButton = -1;
	
	// Values are Android key codes
	switch(button) {
	case 0:
	    mogaButton = 108; // start
	    break;
	case 1:
	    mogaButton = 109; // select
	    break;
	case 2:
	    mogaButton = 96;  // A
	    break;
	case 3:
	    mogaButton = 97;  // B
	    break;
	case 4:
	    mogaButton = 99;  // X
	    break;
	case 5:
	    mogaButton = 100; // Y
	    break;
	case 6:
	    mogaButton = 102; // L1
	    break;
	case 7:
	    mogaButton = 103; // R1
	    break;
	case 8:
	    mogaButton = 19;  // dpad up
	    break;
	case 9:
	    mogaButton = 20;  // dpad down
	    break;
	case 10:
	    mogaButton = 21;  // dpad left
	    break;
	case 11:
	    mogaButton = 22;  // dpad right
	    break;
	}
	
	return mogaButton;
    }
}
