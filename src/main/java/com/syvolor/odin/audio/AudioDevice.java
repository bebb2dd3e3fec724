/*
 * Declares what an audio backend offers: loading sound buffers by file name or manifest, choosing
 * and playing music playlists, and playing, pausing and stopping sound effects.
 */
package com.syvolor.odin.audio;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface AudioDevice
{
	/////////////
	// Members //
	/////////////
	
	public static int INVALID_ID = -1;
	

	public void destroy();

	
	////////////
	// Buffer // 
	////////////
	
	public void loadAudioManifest(int rootType, String manifestName);
	/**
	 * BaseAudioDevice returns -1, the INVALID_ID value, for a null or unknown name, and it keys
	 * names without their extension.
	 */
	public int getBuffer(String fileName);
	public int loadBuffer(String fileName) throws FileNotFoundException, IOException;
	
	
	//////////////////
	// Music Player //
	//////////////////
	
	public AudioPlaylist[] queryPlaylists(boolean refresh) throws InterruptedException;
	public AudioPlaylist findPlaylistID(String playlistID);
	public void playMusic(String id, float volume);
	public void playMusic(AudioPlaylist playlist);
		
	
	//////////
	// SFXs //
	//////////
	
	public int getMaxSimultaneousSources();
	public int play(int bufferNumber, float volume, boolean bLooping, int priority);
	public void setPitch(int sourceNumber, float pitch);
	public void pause(int source);
	public void pauseAll();
	public void resume(int source);
	public void resumeAll();
	public void stop(int source);
	public void stopAll();
}
