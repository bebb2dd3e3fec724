/*
 * Drives the running game through its menus with a Host to check three things: option controls
 * survive a restart, a chosen playlist is named on the Options page and then plays and pauses with
 * a mission, and options set directly change a mission's controls, vibration and effects. The
 * helpers turn window ids and on-screen text into taps and drags. waitFor advances the host in 0.1
 * s steps until a condition holds. waitTop builds on it to wait for a mode that is on top and
 * running. shows searches the visible window tree for an exact text. Each test opens its Host in
 * try-with-resources and ends by asserting that no crashes were recorded.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.OptionsMode;
import com.syvolor.tanks.modes.PausedMode;
import com.syvolor.tanks.modes.SelectPlaylistMode;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Options, playlists and music. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Polls at most 300 times, 0.1 s of game time apart, so about 30 s in all. Before each step it
     * asserts that the process has not died. The final assert checks the condition once more and
     * prints the screen if it still fails.
     */
    private static void waitFor(Host host, String what, BooleanSupplier cond) {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            assertNull("the process died", host.processDeath());
            host.step(0.1);
        }
        assertTrue("timed out waiting for " + what + "\n" + host.screen(), cond.getAsBoolean());
    }

    /**
     * isInstance also accepts a subclass of c. Requiring MODESTATE_RUNNING keeps the tests from
     * acting on a mode that is on top but not yet in its running state.
     */
    private static void waitTop(Host host, Class<? extends Mode> c) {
        waitFor(host, c.getSimpleName(), () -> {
            Mode m = host.top();
            return c.isInstance(m) && m.getModeState() == Mode.MODESTATE_RUNNING;
        });
    }

    /** Main menu → Play → New game → Survival; waits for the game. */
    private static void startSurvival(Host host) {
        host.run("tap play");
        // Each tap is sent only after its target is visible, because the next menu's windows
        // appear only as the host steps after the previous tap.
        waitFor(host, "new game", () -> host.findVisible("new") != null);
        host.run("tap new");
        waitFor(host, "survival", () -> host.findVisible("survival") != null);
        host.run("tap survival");
        waitTop(host, GameMode.class);
    }

    /** From the main menu (showing Play), steps to the item and opens it. */
    private static void openMenuItem(Host host, String item, Class<? extends Mode> c) {
        waitTop(host, MainMenuMode.class);
        // Taps next at most six times, half a second apart, until the item is visible. If six
        // pages do not reach it, the waitFor below fails and prints the screen.
        for (int i = 0; i < 6 && host.findVisible(item) == null; i++) {
            host.run("tap next");
            host.step(0.5);
        }
        waitFor(host, "menu item " + item, () -> host.findVisible(item) != null);
        host.run("tap " + item);
        waitTop(host, c);
        // The extra second lets the page settle, because the tests then tap its windows by
        // position.
        host.step(1.0);
    }

    /** Turns to the next page and lets its windows settle. */
    private static void nextPage(Host host, String title) {
        host.run("tap next");
        // Each page is recognised by a text it shows, for example "Shadows:" for the shadow
        // settings page.
        waitFor(host, "page " + title, () -> shows(host, title));
        host.step(1.0);
    }

    /** Taps a point of a window, dx dy from its top-left corner. */
    private static void tapIn(Host host, String id, int dx, int dy) {
        Window w = host.findVisible(id);
        assertNotNull("no window " + id + "\n" + host.screen(), w);
        // Coordinates are absolute. A window at (200, 120) tapped with dx = dy = 16 sends "tap 216
        // 136".
        host.run("tap " + (w.getPos().x + dx) + " " + (w.getPos().y + dy));
    }

    /** Drags the tab of the slider in the row with this id by dx pixels. */
    private static void drag(Host host, String rowId, int dx) {
        Window row = host.findVisible(rowId);
        assertNotNull("no row " + rowId, row);
        // The slider is taken to be the row's last child.
        Window slider = row.getChild(row.getNumChildren() - 1);
        Window tab = slider.getChild(2); // back, bar, tab (then the focus frame, on a page's first control)
        float value = ((com.syvolor.tanks.ui.Slider) slider).getValue();
        // Finds the tab's current centre from the slider's value. Example: a slider at x 100,
        // width 300, with a 40-wide tab and value 0.5 gives 100 + (260 * 0.5) + 20 = 250. The
        // press then starts at mid height and moves dx horizontally and 0 vertically.
        int x = slider.getPos().x + (int) ((slider.getWidth() - tab.getWidth()) * value) + tab.getWidth() / 2;
        host.run("press " + x + " " + (slider.getPos().y + slider.getHeight() / 2) + " " + dx + " 0");
        host.run("release");
    }

    /**
     * Depth-first search for a TextWindow whose text matches exactly. An invisible window hides
     * its whole subtree, because its children are never visited.
     */
    private static boolean showsText(Window w, String text) {
        if (!w.isVisible()) {
            return false;
        }
        if (w instanceof TextWindow && text.equals(((TextWindow) w).getText())) {
            return true;
        }
        for (int i = 0; i < w.getNumChildren(); i++) {
            if (showsText(w.getChild(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(Host host, String text) {
        // Returns false while the game or its UI is still null, so it can be polled from the first
        // step.
        return host.game() != null && host.game().getUI() != null && showsText(host.game().getUI(), text);
    }

    /**
     * Casts to TankRecon to reach the live Options object, which the tests both read and change.
     */
    private static Options options(Host host) {
        return ((TankRecon) host.game()).getOptions();
    }

    // Every page's controls, saved to file b on leaving, read back by the next start.
    @Test
    public void optionsAreSavedWhenLeftAndReadBackAfterARestart() {
        try (Host host = new Host().start()) {
            openMenuItem(host, "options", OptionsMode.class);
            tapIn(host, "Vibrate", 16, 16);                 // GamePlay: vibrate off
            nextPage(host, "Controls");
            tapIn(host, "Southpaw", 16, 16);                // Controls: southpaw on
            // Dragging right raises the control scale. The check after the restart only asks for a
            // value above 0.7, not an exact one.
            drag(host, "ControlSize", 100);                 // scale up
            nextPage(host, "Shadows:");
            tapIn(host, "ShadowsOff", 16, 16);              // Graphics: shadows off
            nextPage(host, "Dynamic lighting");
            tapIn(host, "Lighting", 16, 16);                // lighting off
            tapIn(host, "GroundDetail", 16, 16);            // ground detail off
            nextPage(host, "Sound Effects");
            // The assertions below expect 300-pixel drags to end at the slider's limits: 0 here
            // and 100 for music volume.
            drag(host, "EffectsVolume", -300);              // effects volume 0
            tapIn(host, "EngineSound", 16, 16);             // engine sound off
            nextPage(host, "Playlists");
            tapIn(host, "Playlist", 16, 16);                // playlists on
            tapIn(host, "PlaylistShuffle", 16, 16);         // shuffle off
            drag(host, "MusicVolume", 300);                 // music volume 100
            // Leaving the options screen with BACK is what must write the values before the
            // rebuild.
            host.run("key BACK");
            waitTop(host, MainMenuMode.class);

            // "recreate" rebuilds the activity, so the Options read next are the ones the new
            // start loaded.
            host.run("recreate");
            waitTop(host, MainMenuMode.class);
            Options o = options(host);
            assertFalse(o.isVibrateEnabled());
            assertTrue(o.isSouthpawEnabled());
            assertTrue("scale " + o.getControlScale(), o.getControlScale() > 0.7f);
            assertEquals(Options.SHADOWS_OFF, o.getShadowDetail());
            assertFalse(o.isDynamicLightingEnabled());
            assertFalse(o.isDetailTextureEnabled());
            assertEquals(0, o.getEffectsVolume());
            assertFalse(o.isEngineSoundEnabled());
            assertTrue(o.isPlaylistEnabled());
            assertFalse(o.isShuffleEnabled());
            assertEquals(100, o.getMusicVolume());
            assertEquals(List.of(), host.crashes());
        }
    }

    // Select scans the media library, the chosen playlist is named on the Options page and
    // plays in a mission, pausing with the game.
    @Test
    public void aChosenPlaylistIsNamedAndPlaysInAMission() {
        try (Host host = new Host().start()) {
            openMenuItem(host, "options", OptionsMode.class);
            // These five titles mark the pages after the first, in order. The last page,
            // Playlists, shows EMPTY before any playlist is chosen.
            for (String title : new String[] {"Controls", "Shadows:", "Dynamic lighting", "Sound Effects", "Playlists"}) {
                nextPage(host, title);
            }
            assertTrue(shows(host, "EMPTY"));
            tapIn(host, "Playlist", 16, 16);                // enable
            host.run("tap select_playlist");
            waitTop(host, SelectPlaylistMode.class);
            // Checked as soon as the mode is on top, while the scan is still running; the wait
            // below then lasts until the scan has ended.
            assertTrue("no scanning message", shows(host, "Scanning for playlists..."));
            waitFor(host, "the playlists", () -> shows(host, "Night Raid") && !shows(host, "Scanning for playlists..."));
            assertTrue(shows(host, "Desert Drive"));
            // Descends by child index from the Content window to the list of entries. The tap hits
            // the centre of the second entry, which the later checks identify as Night Raid with
            // ID "2".
            Window list = host.findVisible("Content").getChild(1).getChild(0).getChild(0);
            Window second = list.getChild(1);
            host.run("tap " + (second.getPos().x + second.getWidth() / 2) + " " + (second.getPos().y + second.getHeight() / 2));
            host.run("key BACK");
            waitTop(host, OptionsMode.class);
            waitFor(host, "the playlist's name", () -> shows(host, "Night Raid"));
            host.run("key BACK");
            waitTop(host, MainMenuMode.class);
            // The playlist ID is kept as a string.
            assertEquals("2", options(host).getPlaylistID());

            // The menu is still on its Options item, so prev is tapped up to six times to bring
            // Play back into view.
            for (int i = 0; i < 6 && host.findVisible("play") == null; i++) {
                host.run("tap prev");
                host.step(0.5);
            }
            startSurvival(host);
            // host.music() stays null until playback starts. After that it is a status beginning
            // "playing " or "paused " followed by a path.
            waitFor(host, "music", () -> host.music() != null);
            assertTrue(host.music(), host.music().startsWith("playing /sdcard/Music/night_raid/"));

            // BACK during a mission pauses it, and the music status then has to follow.
            host.run("key BACK");
            waitTop(host, PausedMode.class);
            waitFor(host, "paused music", () -> host.music() != null && host.music().startsWith("paused "));
            assertEquals(List.of(), host.crashes());
        }
    }

    // The options' effects in a mission: southpaw mirrors the pad and fire button, the vibrate option
    // gates damage vibration, effects volume 0 mutes the game's effects.
    @Test
    public void optionsTakeEffectInAMission() {
        try (Host host = new Host().start()) {
            waitTop(host, MainMenuMode.class);
            Options o = options(host);
            // The options are set directly rather than through the screens, and before the mission
            // is started.
            o.enableSouthpaw(true);
            o.enableVibrate(false);
            o.setEffectsVolume(0);
            startSurvival(host);
            host.step(1.0);
            GameMode game = (GameMode) host.top();
            // Host.field reads the game mode's fields by name, so renaming those fields breaks
            // this test.
            Window pad = (Window) Host.field(game, "m_AnalogPad");
            Window fire = (Window) Host.field(game, "m_FireButton");
            // With southpaw on, the pad must lie right of the screen's centre and the fire button
            // left of it.
            assertTrue("pad not on the right: " + pad.getPos().x, pad.getPos().x > Host.WIDTH / 2);
            assertTrue("fire button not on the left: " + fire.getPos().x, fire.getPos().x < Host.WIDTH / 2);

            TankRecon tr = (TankRecon) host.game();
            // Robolectric's shadow of the system vibrator reports whether a vibration is running.
            android.os.Vibrator vibrator = (android.os.Vibrator) host.activity().getSystemService(android.content.Context.VIBRATOR_SERVICE);
            tr.startVibrate(300);
            host.step(0.1);
            assertFalse("vibrated with the option off", org.robolectric.Shadows.shadowOf(vibrator).isVibrating());
            o.enableVibrate(true);
            tr.startVibrate(300);
            host.step(0.1);
            assertTrue("no vibration with the option on", org.robolectric.Shadows.shadowOf(vibrator).isVibrating());

            // With effects volume 0, playEffect returns -1. After the volume is raised to 50, the
            // same call must return something else.
            assertEquals(-1, tr.playEffect(1, 1f, false, 0));
            o.setEffectsVolume(50);
            assertTrue(tr.playEffect(1, 1f, false, 0) != -1);
            assertEquals(List.of(), host.crashes());
        }
    }
}
