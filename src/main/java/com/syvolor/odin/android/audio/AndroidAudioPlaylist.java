/*
 * Holds an ordered list of tracks for the music player, along with a playback position, an ID, a
 * name and a volume. getNextTrack advances the position and wraps to the start, reshuffling on the
 * wrap when shuffle is on. Adding a track moves the position past the end, so the next call starts
 * from the first track.
 */
package com.syvolor.odin.android.audio;

import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.audio.AudioTrack;

import java.util.Random;
import java.util.Vector;

public class AndroidAudioPlaylist implements AudioPlaylist {
	
	/**
	 * On each pass, every position is swapped with a random one.
	 */
	static final int PLAYLIST_SHUFFLE_PASSES = 4;
	
	private String m_Name;
	private String m_ID;
	private Vector<AndroidAudioTrack> m_AudioTracks;
	private boolean m_bShuffle;
	private Random m_Rand;
	private float m_fVolume;
	
	private int m_NextTrack;
	
	public AndroidAudioPlaylist(String name, String id) {
		m_Name        = name;
		m_ID          = id;
		m_AudioTracks = new Vector<AndroidAudioTrack>();
		m_Rand        = new Random();
		// Volume stays 0 until setVolume is called.
		m_fVolume     = 0;
		m_NextTrack   = 0;
	}
	
	private void shuffle() {
		int numTracks = m_AudioTracks.size();
		if(numTracks > 1) {
			for(int pass=0; pass < PLAYLIST_SHUFFLE_PASSES; pass++) {
				for(int index=0; index < numTracks; index++) {
					// swap can equal index, in which case the track stays put for that step.
					int swap = m_Rand.nextInt(numTracks);
				
					AndroidAudioTrack tmp = m_AudioTracks.elementAt(index);
					m_AudioTracks.setElementAt(m_AudioTracks.elementAt(swap), index);
					m_AudioTracks.setElementAt(tmp, swap);
				}
			}
		}
	}
	
	public void addTrack(AndroidAudioTrack track) {
		m_AudioTracks.addElement(track);
		// Example: after two tracks are added, the position is 2. The next getNextTrack increments
		// it to 3, which is past the end, so it wraps and returns track 0.
		m_NextTrack = m_AudioTracks.size();
	}
	
	@Override
	public void enableShuffle(boolean bShuffle) {
		m_bShuffle = bShuffle;
	}
	
	@Override
	public String getID() {
	    return m_ID;
	}
	
	@Override
	public String getName() {
		return m_Name;
	}
	
	@Override
	public AudioTrack getNextTrack() {
		AudioTrack result = null;
		
		int numTacks = m_AudioTracks.size();
		if(numTacks > 0) {
			// The position is advanced before reading, so afterwards it names the track just
			// returned.
			m_NextTrack++;
			if(m_NextTrack >= numTacks) {
				// Shuffling only at the wrap keeps the order fixed within one pass through the
				// list.
				if(m_bShuffle) shuffle();
				m_NextTrack = 0;
			}
			
			result = m_AudioTracks.elementAt(m_NextTrack);
		}
		
		return result;
	}
	
	@Override
	public int getNumTracks() {
		return m_AudioTracks.size();
	}
	
	@Override
	public float getVolume() {
		return m_fVolume;
	}
	
	@Override
	public void setVolume(float fVolume) {
		m_fVolume = fVolume;
	}
}
