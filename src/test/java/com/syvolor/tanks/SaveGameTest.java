/*
 * Plays Survival through the menus with a Host and checks pausing, saving to numbered slot files,
 * loading, deleting with confirmation, and the autosave kept in the file named "42" that Quit and
 * going to the background write. Helpers find tiles and buttons by walking the visible window
 * tree: collect gathers visible windows of one type, and slots, slot, texts, deleteButton and
 * tapConfirm build on it. until polls every 0.1 s for at most 600 steps and reports the screen and
 * crashes if it times out. tap either waits for an id to be fully on screen or taps a window's
 * centre. Slot files are found through the activity's getFileStreamPath, named by slot number.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.PausedMode;
import com.syvolor.tanks.modes.SavedGamesMode;
import com.syvolor.tanks.ui.SaveGameSlotWindow;
import com.syvolor.tanks.world.entities.Player;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pause, save slots, load, delete, the autosave on Quit and on going to the background, and its
 * restore after the activity is rebuilt. Each test plays Survival,
 * reached through the menus.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {

    @Test
    public void pauseShowsMapAndObjectivesAndResumes() {
        try (Host host = new Host().start()) {
            startSurvival(host);
            host.run("key BACK");
            // BACK during a running mission must put the pause mode on top.
            until(host, "BACK pauses", () -> host.top() instanceof PausedMode);
            assertOnScreen(host, "PausedMap");
            assertOnScreen(host, "Pointer");
            tap(host, "Objectives");
            // Tapping Objectives reveals the Briefing text, which holds the Survival mission's
            // goal.
            until(host, "the objectives tab", () -> onScreen(host.findVisible("Briefing")));
            assertEquals("Survive for as long as you can.", ((TextWindow) host.findVisible("Briefing")).getText());
            host.run("key BACK");
            until(host, "BACK resumes", () -> host.top() instanceof GameMode && host.top().getModeState() == Mode.MODESTATE_RUNNING);

            // The on-screen pause button is the second way in; a connected gamepad's START, tried
            // next, is the third.
            tap(host, "pause");
            until(host, "the pause button pauses", () -> host.top() instanceof PausedMode);
            host.run("key BACK");
            until(host, "BACK resumes", () -> host.top() instanceof GameMode);
            host.run("pad connect");
            try {
                host.run("pad START");
                until(host, "the pad's START pauses", () -> host.top() instanceof PausedMode);
            } finally {
                host.run("pad disconnect"); // the pad stand-in's state outlives the host
            }
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void saveWritesAnEmptySlotAtOnceAndAsksBeforeOverwriting() throws IOException {
        try (Host host = new Host().start()) {
            startSurvival(host);
            openSaveScreen(host);
            // Each slot is a file named by its number in the activity's files directory, so slot 1
            // is the file "1".
            File file = host.activity().getFileStreamPath("1");
            assertFalse(file.exists());

            // Slot tiles are laid out in pages. Slot 1 is brought to the centre first, because
            // tap(Window) asserts that the whole tile is on screen.
            showSlot(host, 1);
            tap(host, slot(host, 1));
            until(host, "slot 1 filled", () -> !slot(host, 1).isEmpty());
            // Saving to an empty slot writes the file at once and opens no modal dialog.
            assertNull("an empty slot saves without asking", host.game().getUI().getModalWindow());
            assertTrue(file.exists());
            assertTrue(texts(slot(host, 1)).contains("Survival"));
            SaveGameHeader header = game(host).getSavedGameSlotHeader(1);
            assertNotNull(header);
            assertEquals("Survival", header.missionName);
            // Dates have the form year/month/day followed by hours, minutes and seconds, with one-
            // or two-digit month and day.
            assertTrue(header.dateString, header.dateString.matches("\\d{4}/\\d{1,2}/\\d{1,2} \\d\\d:\\d\\d:\\d\\d"));
            // 256 * 256 * 4 = 262144 bytes.
            assertEquals("the 256x256 RGBA picture", 256 * 256 * 4, header.imageBuffer.length);
            byte[] first = Files.readAllBytes(file.toPath());

            // Changing the score makes an overwrite produce different bytes, so the Yes answer
            // below can be detected by comparing files.
            player(host).setScore(777);
            tap(host, slot(host, 1));
            assertEquals(List.of("Overwrite save\ngame?"), texts(host.game().getUI().getModalWindow()));
            // tapConfirm takes the first button in tree order as Yes and the second as No.
            tapConfirm(host, false);
            assertArrayEquals("No keeps the old save", first, Files.readAllBytes(file.toPath()));

            tap(host, slot(host, 1));
            tapConfirm(host, true);
            assertFalse("Yes overwrites", java.util.Arrays.equals(first, Files.readAllBytes(file.toPath())));
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void loadGameResumesSlotWithItsScoreAndPosition() {
        try (Host host = new Host().start()) {
            startSurvival(host);
            // Holding the pad at offset (0, -60) for one second moves the player, so the saved
            // position differs from the start; the assert on e[13] checks this.
            host.run("press GamePad 0 -60");
            host.step(1.0);
            host.run("release");
            openSaveScreen(host);
            player(host).setScore(1234);
            // Cloned so that later movement cannot change the values compared after loading.
            float[] saved = player(host).getLocal().e.clone();
            showSlot(host, 1);
            tap(host, slot(host, 1));
            until(host, "slot 1 filled", () -> !slot(host, 1).isEmpty());

            host.run("key BACK");
            until(host, "back to pause", () -> host.top() instanceof PausedMode);
            // Quit from the pause screen returns to the main menu, where Play and then Resume open
            // the load screen.
            tap(host, "quit");
            openLoadScreen(host);
            showSlot(host, 1);
            tap(host, slot(host, 1));
            until(host, "the game resumes", () -> host.top() instanceof GameMode && host.top().getModeState() == Mode.MODESTATE_RUNNING);
            assertEquals("Survival", game(host).getWorld().getLevel().getClass().getSimpleName());
            assertEquals(1234, player(host).getScore());
            until(host, "the HUD shows the score", () -> host.screen().contains("Score \"1234\""));
            float[] now = player(host).getLocal().e;
            // Entries 12 and 13 of the player's matrix must be restored to within 5 units.
            assertEquals(saved[12], now[12], 5f);
            assertEquals(saved[13], now[13], 5f);
            assertTrue("the player moved before saving", Math.abs(saved[13] - 1024) > 10);
            assertFalse("resuming deletes the autosave", host.activity().getFileStreamPath("42").exists());
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void deleteAsksAndEmptiesTheSlot() {
        try (Host host = new Host().start()) {
            startSurvival(host);
            openSaveScreen(host);
            // Slot 0 is tapped without paging, and tap(Window) would fail if its tile were off
            // screen.
            tap(host, slot(host, 0));
            until(host, "slot 0 filled", () -> !slot(host, 0).isEmpty());

            // deleteButton expects exactly one SpriteButton inside a filled tile.
            tap(host, deleteButton(slot(host, 0)));
            assertEquals(List.of("Delete save\ngame?"), texts(host.game().getUI().getModalWindow()));
            tapConfirm(host, false);
            assertFalse("No keeps the save", slot(host, 0).isEmpty());
            assertTrue(host.activity().getFileStreamPath("0").exists());

            tap(host, deleteButton(slot(host, 0)));
            tapConfirm(host, true);
            assertTrue(slot(host, 0).isEmpty());
            // An emptied tile shows only the text EMPTY, and its file and header are gone.
            assertEquals(List.of("EMPTY"), texts(slot(host, 0)));
            assertFalse(host.activity().getFileStreamPath("0").exists());
            assertNull(game(host).getSavedGameSlotHeader(0));
            host.run("pad connect");
            try {
                host.run("pad X"); // X deletes a filled slot only
                assertNull(host.game().getUI().getModalWindow());
            } finally {
                host.run("pad disconnect");
            }
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void quitAutosavesAndLoadListsTheAutosaveFirst() {
        try (Host host = new Host().start()) {
            startSurvival(host);
            tap(host, "pause");
            until(host, "paused", () -> host.top() instanceof PausedMode);
            player(host).setScore(555);
            tap(host, "quit");
            // A mode list of size 1 means the menu is the only mode left, not stacked over the
            // game.
            until(host, "the main menu", () -> host.top() instanceof MainMenuMode && host.modes().size() == 1);
            assertTrue(host.activity().getFileStreamPath("42").exists());

            openLoadScreen(host);
            // slots lists tiles in window-tree order, and the autosave's tile must come first.
            SaveGameSlotWindow first = slots(host).get(0);
            assertEquals(42, first.getSlotNumber());
            assertTrue(texts(first).contains("Autosave"));
            assertTrue(onScreen(first));
            tap(host, first);
            until(host, "the autosave resumes", () -> host.top() instanceof GameMode && host.top().getModeState() == Mode.MODESTATE_RUNNING);
            assertEquals(555, player(host).getScore());
            assertFalse("the started game deletes the autosave", host.activity().getFileStreamPath("42").exists());
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void backgroundAutosavesAndPausesAndRecreateKeepsTheGame() {
        try (Host host = new Host().start()) {
            startSurvival(host);
            player(host).setScore(4321);
            // The autosave file is checked straight after "background" without stepping, so it
            // must already be written by then.
            host.run("background");
            assertTrue(host.activity().getFileStreamPath("42").exists());
            // The tick counter shows whether the game is updating; one extra tick is allowed after
            // going to the background.
            int tick = game(host).getTick();
            host.step(1.0);
            // (the update that took the pause may still finish its tick)
            assertTrue("the game is paused in the background", game(host).getTick() - tick <= 1);

            host.run("foreground");
            until(host, "the game runs again", () -> game(host).getTick() > tick);
            assertTrue(host.top() instanceof GameMode);

            // The rebuilt activity returns to the main menu, but the autosave file and its header
            // must still be readable.
            host.run("recreate");
            until(host, "the rebuilt app reaches the main menu", () -> host.top() instanceof MainMenuMode);
            File autosave = host.activity().getFileStreamPath("42");
            assertTrue("the autosave survives the rebuild", autosave.length() > 0);
            assertNotNull(game(host).getSavedGameSlotHeader(42));

            openLoadScreen(host);
            assertEquals(42, slots(host).get(0).getSlotNumber());
            tap(host, slots(host).get(0));
            until(host, "the autosave resumes", () -> host.top() instanceof GameMode && host.top().getModeState() == Mode.MODESTATE_RUNNING);
            assertEquals(4321, player(host).getScore());
            assertEquals(List.of(), host.crashes());
        }
    }

    // ---- the rules under them

    @Test
    public void unreadableSavesShowAsEmptyAndAnEmptySlotDoesNotLoad() throws IOException {
        try (Host host = new Host().start()) {
            until(host, "the main menu", () -> host.top() instanceof MainMenuMode && onScreen(host.findVisible("play")));
            // A slot whose digest fails (a damaged file) and an autosave of a few stray bytes.
            Files.write(host.activity().getFileStreamPath("1").toPath(), new byte[64]);
            // The 64 zero bytes in slot 1 and the stray text in 42 must both count as unreadable.
            Files.write(host.activity().getFileStreamPath("42").toPath(), "not a save".getBytes());
            openLoadScreen(host);
            List<Integer> listed = new ArrayList<>();
            for (SaveGameSlotWindow w : slots(host)) {
                listed.add(w.getSlotNumber());
            }
            // Slots 0 to 3 are always listed, but the autosave is listed only when it reads, so
            // here there are four tiles.
            assertEquals("an unreadable autosave is not listed", List.of(0, 1, 2, 3), listed);
            assertEquals(List.of("EMPTY"), texts(slot(host, 1)));

            // Slot 0 is empty here, so after half a second the load screen must still be on top.
            tap(host, slot(host, 0));
            host.step(0.5);
            assertTrue("an empty slot starts nothing", host.top() instanceof SavedGamesMode);
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void backgroundOutsideAMissionWritesNoAutosave() {
        try (Host host = new Host().start()) {
            until(host, "the main menu", () -> host.top() instanceof MainMenuMode && onScreen(host.findVisible("play")));
            // Going to the background from the menu must write no autosave, so the load screen's
            // first tile is slot 0.
            host.run("background");
            host.run("foreground");
            assertFalse(host.activity().getFileStreamPath("42").exists());
            openLoadScreen(host);
            assertEquals(0, slots(host).get(0).getSlotNumber());
            assertEquals(List.of(), host.crashes());
        }
    }

    // ==========================================================================================

    private static void startSurvival(Host host) {
        // Each tap(Host, String) first waits for its id to be fully on screen.
        tap(host, "play");
        tap(host, "new");
        tap(host, "survival");
        // Steps up to 600 times, tapping skip whenever it is on screen, until GameMode is on top.
        // until then waits for that mode to be running.
        for (int i = 0; i < 600 && !(host.top() instanceof GameMode); i++) {
            if (onScreen(host.findVisible("skip"))) {
                host.run("tap skip");
            }
            host.step(0.1);
        }
        until(host, "the mission starts", () -> host.top() instanceof GameMode && host.top().getModeState() == Mode.MODESTATE_RUNNING);
    }

    /**
     * Goes from the running mission through the pause screen to the save screen, and returns once
     * at least one slot tile exists.
     */
    private static void openSaveScreen(Host host) {
        tap(host, "pause");
        until(host, "paused", () -> host.top() instanceof PausedMode);
        tap(host, "save");
        until(host, "the save screen", () -> host.top() instanceof SavedGamesMode && !slots(host).isEmpty());
    }

    /**
     * Starts from the main menu and opens the load screen through Play and then Resume.
     */
    private static void openLoadScreen(Host host) {
        tap(host, "play");
        tap(host, "resume");
        until(host, "the load screen", () -> host.top() instanceof SavedGamesMode && !slots(host).isEmpty());
    }

    /** Pages on until slot n's tile stands centred on the screen. */
    private static void showSlot(Host host, int n) {
        // Tries at most six pages. last holds {x, polls unchanged}, and Integer.MIN_VALUE makes
        // the first poll reset the count. For example, x = 300, 250, 200, 200, 200, 200, 200, 200
        // gives counts 0, 0, 0, 1, 2, 3, 4, 5, and the page counts as settled.
        for (int i = 0; i < 6; i++) {
            int[] last = {Integer.MIN_VALUE, 0}; // x, steps it has stayed there
            until(host, "the page settles", () -> {
                int x = slot(host, n).getPos().x;
                last[1] = x == last[0] ? last[1] + 1 : 0;
                last[0] = x;
                return last[1] >= 5;
            });
            int centre = slot(host, n).getPos().x + slot(host, n).getWidth() / 2;
            // A tile centre within 20 px of the screen's centre counts as shown. Otherwise next is
            // tapped for a tile right of centre and prev for one left of it.
            if (Math.abs(centre - Host.WIDTH / 2) < 20) {
                return;
            }
            tap(host, centre > Host.WIDTH / 2 ? "next" : "prev");
        }
        throw new AssertionError("slot " + n + " not shown\n" + host.screen());
    }

    /** Taps the middle of Yes or No on the modal confirm. */
    private static void tapConfirm(Host host, boolean yes) {
        Window modal = host.game().getUI().getModalWindow();
        assertNotNull("no confirm dialog\n" + host.screen(), modal);
        List<Window> buttons = new ArrayList<>();
        collect(modal, SpriteButton.class, buttons);
        // Exactly two buttons are expected; Yes comes first in tree order.
        assertEquals(2, buttons.size());
        Window b = buttons.get(yes ? 0 : 1);
        host.run("tap " + (b.getPos().x + b.getWidth() / 2) + " " + (b.getPos().y + b.getHeight() / 2));
        until(host, "the dialog closes", () -> host.game().getUI().getModalWindow() == null);
    }

    private static Window deleteButton(SaveGameSlotWindow slot) {
        List<Window> buttons = new ArrayList<>();
        collect(slot, SpriteButton.class, buttons);
        assertEquals(1, buttons.size());
        return buttons.get(0);
    }

    /**
     * Returns the first visible tile with that number, or fails and prints the screen.
     */
    private static SaveGameSlotWindow slot(Host host, int n) {
        for (SaveGameSlotWindow w : slots(host)) {
            if (w.getSlotNumber() == n) {
                return w;
            }
        }
        throw new AssertionError("no tile for slot " + n + "\n" + host.screen());
    }

    private static List<SaveGameSlotWindow> slots(Host host) {
        List<Window> found = new ArrayList<>();
        collect(host.game().getUI(), SaveGameSlotWindow.class, found);
        List<SaveGameSlotWindow> slots = new ArrayList<>();
        for (Window w : found) {
            slots.add((SaveGameSlotWindow) w);
        }
        return slots;
    }

    /**
     * Pre-order walk, so a parent is listed before its children. An invisible window is skipped
     * together with its whole subtree.
     */
    private static void collect(Window w, Class<?> type, List<Window> into) {
        if (!w.isVisible()) {
            return;
        }
        if (type.isInstance(w)) {
            into.add(w);
        }
        for (int i = 0; i < w.getNumChildren(); i++) {
            collect(w.getChild(i), type, into);
        }
    }

    /**
     * Drops null and empty texts, so an empty tile reads as just ["EMPTY"].
     */
    private static List<String> texts(Window w) {
        List<Window> found = new ArrayList<>();
        collect(w, TextWindow.class, found);
        List<String> texts = new ArrayList<>();
        for (Window t : found) {
            String s = ((TextWindow) t).getText();
            if (s != null && !s.isEmpty()) {
                texts.add(s);
            }
        }
        return texts;
    }

    private static void tap(Host host, String id) {
        until(host, "window " + id, () -> onScreen(host.findVisible(id)));
        host.run("tap " + id);
    }

    private static void tap(Host host, Window w) {
        assertTrue("off screen\n" + host.screen(), onScreen(w));
        host.run("tap " + (w.getPos().x + w.getWidth() / 2) + " " + (w.getPos().y + w.getHeight() / 2));
    }

    private static void assertOnScreen(Host host, String id) {
        assertTrue(id + " not shown\n" + host.screen(), onScreen(host.findVisible(id)));
    }

    /**
     * A null window counts as off screen. Otherwise the window's whole rectangle must fit inside
     * Host.WIDTH by Host.HEIGHT.
     */
    private static boolean onScreen(Window w) {
        return w != null && w.getPos().x >= 0 && w.getPos().y >= 0
                && w.getPos().x + w.getWidth() <= Host.WIDTH && w.getPos().y + w.getHeight() <= Host.HEIGHT;
    }

    private static TankRecon game(Host host) {
        return (TankRecon) host.game();
    }

    private static Player player(Host host) {
        return game(host).getWorld().getPlayer();
    }

    /** Steps the host until the condition holds, for at most 60 s. */
    private static void until(Host host, String what, BooleanSupplier condition) {
        // The condition is tested before any step, so a condition that already holds returns
        // without advancing the game.
        boolean holds = condition.getAsBoolean();
        for (int i = 0; i < 600 && !holds; i++) {
            host.step(0.1);
            holds = condition.getAsBoolean();
        }
        // On failure the message includes the screen and any recorded crashes.
        assertTrue(what + "\n" + host.screen() + "crashes: " + host.crashes(), holds);
    }
}
