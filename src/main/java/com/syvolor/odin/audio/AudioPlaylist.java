/*
 * Playlist contract: volume, shuffle, identity, track count and fetching tracks one by one.
 */
package com.syvolor.odin.audio;

public interface AudioPlaylist
{
	public float getVolume();
	public void setVolume(float volume);

	public void enableShuffle(boolean bEnable);
	
	public String getID();
	public String getName();
	public int getNumTracks();
		
	public AudioTrack getNextTrack();
}
