/*
 * Extends the framework UI with this game's font names and a small table of click-sound buffers.
 * loadSounds fills the table from the app's audio device, and getSound then maps a SOUND_ constant
 * to its buffer. playSoundEffect forwards an id to the audio device unless it is -1.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.App;
import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.ui.UI;

public class TanksUI extends UI {
             
    /**
     * Font constants are resource names looked up elsewhere, not font objects.
     */
    public static final String  FONT_H0 = "ethnocentric48";
    public static final String  FONT_H1 = "ethnocentric24";
    public static final String 	FONT_H2 = "ethnocentric20";
    public static final String 	FONT_H3 = "ethnocentric18";
    public static final String	FONT_H4 = "ethnocentric14";
    public static final String 	FONT_BODY_LARGE = "arialbd20";
    public static final String 	FONT_BODY_MEDIUM = "arialbd18";
    public static final String	FONT_BODY_TEXT = "arialbd16";
    public static final String	FONT_MISSILE_AMMO = "arialbd16";
    public static final String	FONT_SCORE = "q005000m24";
    public static final String  FONT_COPYRIGHT = "ariali14";
    
    /**
     * Sound constants are indices into m_SoundBuffers; SOUND_TOTAL is its length.
     */
    public static final int SOUND_BUTTON_CLICK = 0;
    public static final int SOUND_NAV_CLICK = 1;
    public static final int SOUND_CHECKBOX_CLICK = 2;
    public static final int SOUND_LISTBOX_CLICK = 3;
    public static final int SOUND_TOTAL = 4;
    
    private int[]   m_SoundBuffers;
    
    //////////////////////////////////////////////////////////////
    public TanksUI(App app) {
    	super(app);
    }
    
    //////////////////////////////////////////////////////////////
    public int getSound(int id) {
    	// Needs loadSounds to have run first, else the array is null; ids outside 0 to 3 throw.
    	return m_SoundBuffers[id];
    }
    
    //////////////////////////////////////////////////////////////
    public void loadSounds() {
    	AudioDevice audioDevice = getApp().getAudioDevice();
    	m_SoundBuffers = new int[SOUND_TOTAL];
    	
    	m_SoundBuffers[SOUND_BUTTON_CLICK] = audioDevice.getBuffer("button_click0");
    	m_SoundBuffers[SOUND_NAV_CLICK] = audioDevice.getBuffer("button_click1");
    	// Checkbox and listbox reuse the button and nav click sounds.
    	m_SoundBuffers[SOUND_CHECKBOX_CLICK] = audioDevice.getBuffer("button_click0");
    	m_SoundBuffers[SOUND_LISTBOX_CLICK] = audioDevice.getBuffer("button_click1");
    }
    
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void playSoundEffect(int id) {
        // An id of -1 means no sound; any other id is played with the fixed arguments 0.2f, false
        // and 1.
        if (id != -1) {
            getApp().getAudioDevice().play(id, 0.2f, false, 1);
        }
    }    
}
