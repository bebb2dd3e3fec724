/*
 * Plays sound effects through a SoundPool and background music through a MediaPlayer fed from a
 * playlist. Effects are loaded from assets as buffers and played as streams. Looping streams are
 * recorded in a fixed table so that pauseAll, resumeAll and stopAll can reach them. Music plays
 * one track at a time: each track's completion starts the next track from the active playlist,
 * which wraps around, so music loops until stopped. Every volume is scaled by the current system
 * music volume. Playlists can also be read from the device's media store.
 */
package com.syvolor.odin.android.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.audio.AudioTrack;
import com.syvolor.odin.audio.BaseAudioDevice;

import java.io.IOException;
import java.util.Vector;

public class AndroidAudioDevice extends BaseAudioDevice {

    /**
     * Projection that requests every column.
     */
    static final String[] QUERY_STAR = {"*"};
    
    private AndroidAudioPlaylist m_ActivePlaylist;
    private MediaPlayer m_MusicPlayer;
    private SoundPool m_SoundPool;
    /**
     * Stream IDs of looping sounds, one slot per pool source; a slot holding a value below 1 is
     * free.
     */
    private int[] m_LoopingStreams;
    private AndroidApp m_AndroidApp;
    
    public AndroidAudioDevice(AndroidApp app) {
	super(app);
	
	m_AndroidApp  = app;
	
	// The same count sizes both the pool and the looping-stream table.
	int numSources = m_AndroidApp.getGame().getConfig().getInteger("audio.maxsources");
	m_SoundPool    = new SoundPool(
		numSources, 
		AudioManager.STREAM_MUSIC, 
		0);
	m_LoopingStreams = new int[numSources];
    }
    
    /**
     * Stores the ID in the first free slot; when every slot is taken, the stream is not recorded
     * and the *All methods miss it.
     */
    private void addLoopingStream(int streamID) {
	for(int index=0; index < m_LoopingStreams.length; index++) {
	    if(m_LoopingStreams[index] < 1) {
		m_LoopingStreams[index] = streamID;
		break;
	    }
	}
    }
    
    /**
     * Example: a system music volume of 5 out of a maximum of 15 and a requested 0.9 give 5/15 ×
     * 0.9 = 0.3.
     */
    private float makeVolume(float fVolume) {
	AudioManager audioManager = (AudioManager) m_AndroidApp.getActivity().getSystemService(
		Context.AUDIO_SERVICE);
	
	int masterVolume    = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	int masterVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	
	float vol       = (float) masterVolume / masterVolumeMax;
	
	return vol * fVolume;
    }

    private void playNextPlaylistTrack() {
	// Any current player is released before a new one is built, so only one music player exists at
	// a time.
	stopMusic();
	
	if(m_ActivePlaylist != null) {
	    AudioTrack nextTrack = m_ActivePlaylist.getNextTrack();
	    if(nextTrack != null) {    
		String fileName = nextTrack.getFileName();
		if(fileName != null) {
		    try {
			float fVolume = makeVolume(m_ActivePlaylist.getVolume());
			
			m_MusicPlayer = new MediaPlayer();
			m_MusicPlayer.setVolume(fVolume, fVolume);

			if(nextTrack.isResource()) {
			    // Resource tracks are asset files opened through a descriptor with an offset and a
			    // length; other tracks are plain paths, such as media store entries.
			    AssetFileDescriptor afd = m_AndroidApp.getActivity().getAssets().openFd(fileName);
			    try {
				m_MusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    } finally {
				// The descriptor is closed once setDataSource returns, whether or not it
				// succeeded.
				afd.close();
			    }
			} else {
			    m_MusicPlayer.setDataSource(fileName);
			}
			// Chaining on completion makes the playlist advance by itself; a one-track playlist
			// repeats the same track.
			m_MusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    @Override
			    public void onCompletion(MediaPlayer mediaPlayer) {
				playNextPlaylistTrack();
			    }
			});
			m_MusicPlayer.prepare();
			m_MusicPlayer.start();
		    } catch(IllegalArgumentException e) {
			e.printStackTrace();
			// On failure, the half-built player is released and music stays stopped until the next
			// playMusic call.
			stopMusic();
		    } catch(IllegalStateException e) {
			e.printStackTrace();
			stopMusic();
		    } catch(IOException e) {
			e.printStackTrace();
			stopMusic();
		    }
		}
	    }
	}
    }
    
    /**
     * Frees the first slot holding the ID; an ID that was never recorded leaves the table
     * unchanged.
     */
    private void removeLoopingStream(int streamID) {
	for(int index=0; index < m_LoopingStreams.length; index++) {
	    if(m_LoopingStreams[index] == streamID) {
		m_LoopingStreams[index] = 0;
		break;
	    }
	}
    }
    
    private void stopMusic() {
	if(m_MusicPlayer != null) {
	    m_MusicPlayer.reset();
	    m_MusicPlayer.release();
	    m_MusicPlayer = null;
	}
    }
    
    @Override
    public void destroy() {
	if(m_SoundPool != null) {
	    m_SoundPool.release();
	    m_SoundPool      = null;
	    // Nulling the table makes pauseAll, resumeAll and stopAll skip their stream loops after
	    // destroy.
	    m_LoopingStreams = null;
	}
	
	stopMusic();
    }

    @Override
    public AudioPlaylist findPlaylistID(String id) {
	if(id != null) {
	    // Rescans the media store on every lookup; IDs are the media store row IDs as strings.
	    AudioPlaylist[] allPlaylists = queryPlaylists(false);
	    if(allPlaylists != null) {
		for(int index=0; index < allPlaylists.length; index++) {
		    AudioPlaylist pl = allPlaylists[index];
		    if((pl != null) && (id.equals(pl.getID()))) return pl;
		}
	    }
	}
	
	return null;
    }
    
    @Override
    public int getMaxSimultaneousSources() {
	return 8;
    }
    
    @Override
    public int loadBuffer(String fileName) throws IOException {
	// The asset is opened under a lowercased name, but the buffer is mapped under the name as
	// given.
	AssetFileDescriptor afd = m_AndroidApp.getAssets().openFd(fileName.toLowerCase());
	
	int idBuffer;
	try {
	    // The returned ID identifies the sample in the pool and is what play expects as idBuffer.
	    idBuffer = m_SoundPool.load(afd, 1);
	} finally {
	    afd.close();
	}
	mapBuffer(fileName, idBuffer);

	return idBuffer;
    }

    @Override
    public void pause(int idSource) {
	m_SoundPool.pause(idSource);
    }

    @Override
    public void pauseAll() {
	if(m_LoopingStreams != null) {
	    for(int index=0; index < m_LoopingStreams.length; index++) {
		pause(m_LoopingStreams[index]);
	    }
	}
	
	if(m_MusicPlayer != null) {
	    m_MusicPlayer.pause();
	}
    }

    @Override
    public int play(int idBuffer, float fVolume, boolean bLoop, int priority) {
	// Returns -1 when no buffer was given, matching the -1 that stop ignores.
	int idSource = -1;
	
	if(idBuffer != -1) {
	    float fActualVolume = makeVolume(fVolume);
	    
	    // A loop count of -1 repeats forever and 0 plays once; a rate of 1 is normal speed.
	    idSource = m_SoundPool.play(
		    idBuffer, 
		    fActualVolume, fActualVolume, 
		    priority, 
		    (bLoop) ? -1 : 0, 
		    1);
	    
	    // Only looping streams are tracked; one-shot sounds cannot be reached by pauseAll or
	    // stopAll.
	    if(bLoop) addLoopingStream(idSource);
	}
	
	return idSource;
    }
    
    @Override
    public void playMusic(AudioPlaylist playlist) {
	// The playlist must be an AndroidAudioPlaylist, or the cast throws.
	m_ActivePlaylist = (AndroidAudioPlaylist) playlist;
	playNextPlaylistTrack();
    }
    
    @Override
    public void playMusic(String url, float fVolume) {
	// The URL serves as the name, the ID and the single asset track. The playlist's volume starts
	// at 0, so it is set before playNextPlaylistTrack reads it.
	m_ActivePlaylist = new AndroidAudioPlaylist(url, url);
	m_ActivePlaylist.addTrack(new AndroidAudioTrack(url, true));
	m_ActivePlaylist.setVolume(fVolume);
	playNextPlaylistTrack();
    }

    @Override
    public AudioPlaylist[] queryPlaylists(boolean bForceScan) {
	Vector allPlaylists = new Vector();
	
	try {
	    Activity activity = m_AndroidApp.getActivity();

	    String[] projection = {"*"};

	    Cursor cursorLists = activity.getContentResolver().
		    query(Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);
	    if(cursorLists != null) {
		// Each playlist row yields a playlist whose tracks come from a second query on its
		// members.
		for(cursorLists.moveToFirst(); cursorLists.isAfterLast() == false; cursorLists.moveToNext()) {
		    int id = cursorLists.getInt(cursorLists.getColumnIndex(Media._ID));

		    String name = cursorLists.getString(
			    cursorLists.getColumnIndex(Playlists.NAME));

		    AndroidAudioPlaylist playlist = new AndroidAudioPlaylist(name, Integer.toString(id));

		    Uri membersUri = Playlists.Members.getContentUri("external", id);
		    Cursor trackCursor = activity.getContentResolver().query(membersUri, QUERY_STAR, null, null, null);
		    for(trackCursor.moveToFirst(); trackCursor.isAfterLast() == false; trackCursor.moveToNext()) {
        		// The DATA column holds a file path, so these tracks are flagged as non-resource
        		// and played by path.
        		String fileName = trackCursor.getString(trackCursor.getColumnIndex(Media.DATA));
        		AndroidAudioTrack track = new AndroidAudioTrack(fileName, false);
        		playlist.addTrack(track);
		    }
		    trackCursor.close();

		    allPlaylists.addElement(playlist);
		}
		cursorLists.close();
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	}
	
        // Copies the untyped Vector into the typed array; the result is empty, not null, when
        // nothing was found.
        int numPlaylists = allPlaylists.size();
        AudioPlaylist[] playlists = new AudioPlaylist[numPlaylists];
        for(int index=0; index < numPlaylists; index++) {
            playlists[index] = (AudioPlaylist) allPlaylists.elementAt(index);
        }
        
        return playlists;
    }

    @Override
    public void resume(int idSource) {
	m_SoundPool.resume(idSource);
    }

    @Override
    public void resumeAll() {
	if(m_LoopingStreams != null) {
	    for(int index=0; index < m_LoopingStreams.length; index++) {
		resume(m_LoopingStreams[index]);
	    }
	}
	
	if(m_MusicPlayer != null) {
	    m_MusicPlayer.start();
	}
    }

    @Override
    public void setPitch(int idSource, float fPitch) {
	// The pitch value is passed as the SoundPool playback rate, which changes speed along with
	// pitch.
	m_SoundPool.setRate(idSource, fPitch);
    }

    @Override
    public void stop(int idSource) {
	if(idSource != -1) {
	    m_SoundPool.setLoop(idSource, 0);
	    m_SoundPool.setVolume(idSource, 0, 0);
	    m_SoundPool.stop(idSource);
	    
	    // Removing the ID frees its slot for a later looping sound.
	    removeLoopingStream(idSource);
	}
    }

    @Override
    public void stopAll() {
	if(m_LoopingStreams != null) {
	    for(int index=0; index < m_LoopingStreams.length; index++) {
		stop(m_LoopingStreams[index]);
	    }
	}
	
	// Music is released, not paused, so resumeAll cannot restart it afterwards.
	stopMusic();
    }
}
