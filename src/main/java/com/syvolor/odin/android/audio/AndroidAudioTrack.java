/*
 * Fixed description of one music track: a file name, and whether it names an asset in the app or a
 * file path.
 */
package com.syvolor.odin.android.audio;

import com.syvolor.odin.audio.AudioTrack;

public class AndroidAudioTrack implements AudioTrack {
	private String m_FileName;
	private boolean m_bResource;
	
	public AndroidAudioTrack(String fileName, boolean bResource) {
		m_FileName = fileName;
		m_bResource = bResource;
	}
	
	@Override
	public boolean isResource() {
		return m_bResource;
	}
	
	@Override
	public String getFileName() {
		return m_FileName;
	}
}
