/*
 * Holds the user's game settings, seeding defaults from the game config and the audio device, and
 * keeps them in a versioned binary file in the app store. save writes the newest layout; load
 * reads the fields in the same order, skips those added after the stored version, counts a play
 * and clamps audio choices to the device. Call load after construction so stored values replace
 * the defaults.
 */
package com.syvolor.tanks;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileStream;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Options {

	/**
	 * Name of the file in FileRoot.TYPE_APP_STORE shared by load and save.
	 */
	private static final String OPTIONS_FILENAME = "b";

	/**
	 * Written first by save; load reads each later field only when the stored version is past the
	 * one that added it, so appending a field to save means raising this and adding a matching
	 * version check.
	 */
	private static final int VERSION = 17;
	
	public static final int CONTROLS_TOUCH		= 0;
	public static final int CONTROLS_KEYBOARD	= 1;

	public static final int SHADOWS_OFF			= 0;
	public static final int SHADOWS_LOW			= 1;
	public static final int SHADOWS_HIGH		= 2;

	/**
	 * Labels follow the same 0 to 2 order as the SHADOWS_ constants, so a shadow detail value can
	 * index this array.
	 */
	public static final String [] SHADOW_LABELS = {"Off", "Low", "High"};

	private int m_Controls;
	private boolean m_bVibrate;
	
	private int m_ShadowDetail;
	private boolean m_bDynamicLighting;
	
	private boolean m_bEngineSound;
	private boolean m_bEffects;
	private int m_EffectsVolume;
	
	private boolean m_bMusic;
	private int m_MusicVolume;
	private boolean m_bPlaylist;
	private String m_PlaylistID;
	private boolean m_bShuffle;

	private boolean m_bSouthpaw;

	private float m_fControlsScale;
	
	private boolean m_bAlphaMeshes;

	private boolean m_bDetailTexture;
	
	private boolean m_bShowBuyTankrecon2;
	private int m_NumTimesPlayed;
	
	protected TankRecon m_Game;
	
	public Options(final TankRecon theGame) {
		m_Game = theGame;
		
		// Low-res config lowers shadows and turns off dynamic lighting and alpha meshes.
		boolean bLowRes = m_Game.getConfig().getBoolean("tanks.lowres");
		
		m_Controls = CONTROLS_TOUCH;
		m_bVibrate = true;
		if (bLowRes) {
			m_ShadowDetail = SHADOWS_LOW;
			m_bDynamicLighting = false;
		} else {
			m_ShadowDetail = SHADOWS_HIGH;
			m_bDynamicLighting = true;
		}
		
		// Engine sound defaults on only when the device has more than two simultaneous sources.
		m_bEngineSound = canSupportLoopingEffects();
		
		m_bEffects = true;
		m_EffectsVolume = 70;
		// m_bMusic is not assigned here, so it stays false until load reads it.
		m_MusicVolume = 70;
		m_bPlaylist = false;
		m_PlaylistID = null;
		m_bShuffle = true;
		
		m_bSouthpaw = false;
		
		m_fControlsScale = 0.5f;
		
		m_bAlphaMeshes = !bLowRes;

		m_bDetailTexture = true;
		
		m_bShowBuyTankrecon2 = false;
		m_NumTimesPlayed = 15;
	}

	public void load() {
		FileStream fin = null;
		try {
			fin = m_Game.getApp().getFileSystem().openFileRead(FileRoot.TYPE_APP_STORE, OPTIONS_FILENAME);
			BinaryReader reader = new BinaryReader(fin);
			// Files older than version 10 keep every default; the stream is still closed in
			// finally.
			int version = reader.readS32();
			
			if (version >= 10) {
				m_Controls = reader.readS32();
				m_bVibrate = reader.readBoolean();
				m_ShadowDetail = reader.readS32();
				m_bDynamicLighting = reader.readBoolean();
				m_bEngineSound = reader.readBoolean();
				m_bEffects = reader.readBoolean();
				m_EffectsVolume = reader.readS32();
				m_bMusic = reader.readBoolean();
				m_MusicVolume = reader.readS32();
				m_bPlaylist = reader.readBoolean();
				m_PlaylistID = reader.readString();
				m_bShuffle = reader.readBoolean();
				
				// Each later field was appended in this order; an older file keeps the constructor
				// default for it.
				if (version > 10) {
					m_bSouthpaw = reader.readBoolean();
				}

				if (version > 12) {
					m_bAlphaMeshes = reader.readBoolean();
				}

				if (version > 13) {
					m_bDetailTexture = reader.readBoolean();
				}

				if (version > 14) {
					m_fControlsScale = reader.readFloat();
				}

				if (version > 15) {
					m_bShowBuyTankrecon2 = reader.readBoolean();
				}

				if (version > 16) {
					m_NumTimesPlayed = reader.readS32();
				}

				// Lite builds show the prompt every 10th play, others every 20th.
				int mod = 10;
				if (!(m_Game.getConfig().getBoolean("tanks.lite"))) {
					mod = 20;
				}
				
				// Uses the count before the increment and overwrites the flag just read; e.g. a
				// stored count of 20 with mod 20 gives true and becomes 21, kept in memory until
				// save. A missing file skips this, so the count does not advance.
				m_bShowBuyTankrecon2 = (m_NumTimesPlayed++ % mod == 0);
			}

			
		} catch (FileNotFoundException e) {
			// Use default options
		} catch (IOException e) {
			// Fields read before the failure keep their file values; the rest keep defaults.
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
		// These device checks run even when no file was read, so loaded choices are clamped to the
		// audio source count.
		if (!canSupportMusicWithEffects()) {
			if (m_bEffects) {
				// Effects take precendence over music if this device cannot support both
				m_bPlaylist = false;
			}
		}
		if (!canSupportLoopingEffects()) {
			// No engine sound if this device does not support any looping effects.
			m_bEngineSound = false;
		}
	}
	
	public void save() {
		FileStream fou = null;
		try {
			fou = m_Game.getApp().getFileSystem().openFileWrite(FileRoot.TYPE_APP_STORE, OPTIONS_FILENAME);
			BinaryWriter memFile = new BinaryWriter(fou);
			// Field order must match load's read order exactly, with new fields only appended at
			// the end.
			memFile.writeS32(VERSION);
			memFile.writeS32(m_Controls);
			memFile.writeBoolean(m_bVibrate);
			memFile.writeS32(m_ShadowDetail);
			memFile.writeBoolean(m_bDynamicLighting);
			memFile.writeBoolean(m_bEngineSound);
			memFile.writeBoolean(m_bEffects);
			memFile.writeS32(m_EffectsVolume);
			memFile.writeBoolean(m_bMusic);
			memFile.writeS32(m_MusicVolume);
			memFile.writeBoolean(m_bPlaylist);
			memFile.writeString(m_PlaylistID);
			memFile.writeBoolean(m_bShuffle);

			memFile.writeBoolean(m_bSouthpaw);

			memFile.writeBoolean(m_bAlphaMeshes);

			memFile.writeBoolean(m_bDetailTexture);

			memFile.writeFloat(m_fControlsScale);

			memFile.writeBoolean(m_bShowBuyTankrecon2);

			memFile.writeS32(m_NumTimesPlayed);
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fou != null) {
				try {
					fou.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Expected CONTROLS_TOUCH or CONTROLS_KEYBOARD; the value is stored without checking.
	 */
	public void setControls(final int controls) {
		m_Controls = controls;
	}
	
	public int getControls() {
		return m_Controls;
	}

	/**
	 * Defaults to 0.5f; load reads it only from files of version 15 or later.
	 */
	public void setControlScale(final float fScale) {
		m_fControlsScale = fScale;
	}
	
	public float getControlScale() {
		return m_fControlsScale;
	}

	public void enableSouthpaw(final boolean bSwap) {
		m_bSouthpaw = bSwap;
	}
	
	public boolean isSouthpawEnabled() {
		return m_bSouthpaw;
	}

	public void enableVibrate(final boolean bShow) {
		m_bVibrate = bShow;
	}
	
	public boolean isVibrateEnabled() {
		return m_bVibrate;
	}

	public void enableDynamicLighting(final boolean bEnable) {
		m_bDynamicLighting = bEnable;
	}
	
	public boolean isDynamicLightingEnabled() {
		return m_bDynamicLighting;
	}
	
	/**
	 * Expected one of the SHADOWS_ constants; no range check is made.
	 */
	public void setShadowDetail(final int detail) {
		m_ShadowDetail = detail;
	}
	
	public int getShadowDetail() {
		return m_ShadowDetail;
	}
	
	public void enableEngineSound(final boolean bEnable) {
		m_bEngineSound = bEnable;
	}
	
	public boolean isEngineSoundEnabled() {
		return m_bEngineSound;
	}
	
	public void enableEffects(final boolean bEnable) {
		m_bEffects = bEnable;
	}
	
	public boolean areEffectsEnabled() {
		return m_bEffects;
	}
	
	/**
	 * Stored as given; the default is 70, and no range is enforced here.
	 */
	public void setEffectsVolume(final int volume) {
		m_EffectsVolume = volume;
	}
	
	public int getEffectsVolume() {
		return m_EffectsVolume;
	}
	
	public void setMusicVolume(final int volume) {
		m_MusicVolume = volume;
	}
	
	public int getMusicVolume() {
		return m_MusicVolume;
	}
	
	public void enablePlaylist(final boolean bEnable) {
		m_bPlaylist = bEnable;
	}
	
	public boolean isPlaylistEnabled() {
		return m_bPlaylist;
	}
	
	/**
	 * load overwrites this from the play counter whenever a version 10 or later file is read, so a
	 * value set here lasts only until then.
	 */
	public void enableShowBuyTankrecon2(final boolean bEnable) {
		m_bShowBuyTankrecon2 = bEnable;
	}

	public boolean isShowBuyTankrecon2Enabled() {
		return m_bShowBuyTankrecon2;
	}

	/**
	 * Null means no playlist is chosen, as the constructor sets.
	 */
	public void setPlaylistID(final String id) {
		m_PlaylistID = id;
	}
	
	public String getPlaylistID() {
		return m_PlaylistID;
	}
	
	public void enableShuffle(final boolean bEnable) {
		m_bShuffle = bEnable;
	}
	
	public boolean isShuffleEnabled() {
		return m_bShuffle;
	}
	
	public boolean canSupportMusicWithEffects() {
		// More than one source lets music play alongside effects; otherwise load turns the
		// playlist off when effects are on.
		int maxSources = m_Game.getApp().getAudioDevice().getMaxSimultaneousSources(); 
		return maxSources > 1;
	}

	public boolean canSupportLoopingEffects() {
		// A looping engine sound needs a third source, so this requires more than two.
		return m_Game.getApp().getAudioDevice().getMaxSimultaneousSources() > 2;
	}

	/**
	 * No setter exists; only the constructor, from the low-res flag, and load set this.
	 */
	public boolean isAlphaMeshesEnabled() {
		return m_bAlphaMeshes;
	}
	
	public void enableDetailTexture(final boolean bEnable) {
		m_bDetailTexture = bEnable;
	}
	
	public boolean isDetailTextureEnabled() {
		return m_bDetailTexture;
	}

}
