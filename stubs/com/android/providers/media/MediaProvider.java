package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's media library: the MediaStore content provider (authority "media")
 * that AndroidAudioDevice.queryPlaylists reads. It answers the two queries the game makes from a
 * small fixed library of two playlists, and nothing else:
 * <ul>
 * <li>content://media/external/audio/playlists: one row per playlist (_id, name);</li>
 * <li>content://media/external/audio/playlists/ID/members: one row per track (_id, audio_id,
 * play_order, title, _data = the track's file path, duration in ms).</li>
 * </ul>
 * The start registers it for "media" and gives MediaPlayer media info for each track path.
 */
public final class MediaProvider extends ContentProvider {

    private static final String[] PLAYLIST_COLUMNS = {"_id", "name"};
    private static final String[] MEMBER_COLUMNS = {"_id", "audio_id", "play_order", "title", "_data", "duration"};

    /** Playlists: {id, name}. */
    private static final Object[][] PLAYLISTS = {
            {1L, "Desert Drive"},
            {2L, "Night Raid"},
    };

    /** Tracks: {playlist id, audio id, title, path, duration ms}. */
    private static final Object[][] TRACKS = {
            {1L, 11L, "Dune Run", "/sdcard/Music/desert_drive/01_dune_run.mp3", 8000},
            {1L, 12L, "Sandstorm", "/sdcard/Music/desert_drive/02_sandstorm.mp3", 8000},
            {1L, 13L, "Oasis", "/sdcard/Music/desert_drive/03_oasis.mp3", 8000},
            {2L, 21L, "Searchlights", "/sdcard/Music/night_raid/01_searchlights.mp3", 8000},
            {2L, 22L, "Blackout", "/sdcard/Music/night_raid/02_blackout.mp3", 8000},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        // external/audio/playlists
        if (seg.size() == 3 && seg.get(1).equals("audio") && seg.get(2).equals("playlists")) {
            MatrixCursor c = new MatrixCursor(PLAYLIST_COLUMNS);
            for (Object[] p : PLAYLISTS) {
                c.addRow(p);
            }
            return c;
        }
        // external/audio/playlists/ID/members
        if (seg.size() == 5 && seg.get(1).equals("audio") && seg.get(2).equals("playlists")
                && seg.get(4).equals("members")) {
            long id = Long.parseLong(seg.get(3));
            MatrixCursor c = new MatrixCursor(MEMBER_COLUMNS);
            int order = 0;
            for (Object[] t : TRACKS) {
                if (((Long) t[0]) == id) {
                    c.addRow(new Object[] {t[1], t[1], order++, t[2], t[3], t[4]});
                }
            }
            return c;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
