/*
 * Drives the game under Robolectric through a Host that starts the activity, feeds it commands
 * such as taps, keys, pad buttons, stick axes, trackball and tilt, and advances time in steps.
 * Each test opens its own Host in try-with-resources and waits on conditions with waitFor. It then
 * checks which mode is on top and running, which windows are visible, and what the host printed
 * into the shared log. The helpers reach the missions by touch, and find the gamepad focus frame
 * by walking the visible window tree. The pad's connected flag is global, so it is cleared after
 * every test.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.LoadLevelMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.PausedMode;
import com.syvolor.tanks.modes.PlayGameMode;
import com.syvolor.tanks.modes.SelectMissionMode;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.world.entities.Player;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bda.controller.Controller;

/**
 * The phone's inputs and system events through the game's own code: the MOGA pad, hardware
 * keys, trackball and accelerometer, vibration on damage, window focus, and the quit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

    /**
     * Collects everything the host prints during one test; JUnit makes a new instance per test
     * method, so each test starts with an empty buffer and can mark offsets in it with log.size().
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /** The host's output, kept for the asserts and shown as the start shows it. */
    private final PrintStream out = Host.tee(log);

    /**
     * JUnit runs this after every test, failed ones included, so a pad left connected cannot hide
     * the touch controls that the next test looks for.
     */
    @After
    public void unplugThePad() {
        Controller.setConnected(false); // the stand-in pad is one device for the whole JVM
    }

    // ---- helpers

    private static void waitFor(Host host, String what, BooleanSupplier cond) {
        // At most 600 steps of 0.1 s, or 60 s of game time; the condition is checked before each
        // step, so one that already holds costs no time.
        for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
            // A process death stops the wait at once and reports its cause, instead of spending
            // the remaining steps.
            assertNull("the process died waiting for " + what, host.processDeath());
            host.step(0.1);
        }
        // The condition is evaluated one more time here, and the failure message carries the
        // host's screen dump.
        assertTrue("timed out waiting for " + what + "\n" + host.screen(), cond.getAsBoolean());
    }

    /**
     * Counts only the top mode, and only once it reports the running state, so a mode still
     * entering does not satisfy a wait.
     */
    private static boolean running(Host host, Class<? extends Mode> type) {
        Mode m = host.top();
        return type.isInstance(m) && m.getModeState() == Mode.MODESTATE_RUNNING;
    }

    private static Host toMainMenu(Host host) {
        waitFor(host, "the main menu", () -> running(host, MainMenuMode.class) && host.findVisible("play") != null);
        return host;
    }

    /** The window the visible gamepad focus frame sits on, or null. */
    private static Window focused(Host host) {
        // A one-slot array lets the recursion hand back a result; because find overwrites it, the
        // last visible FocusWindow in depth-first order wins.
        Window[] found = new Window[1];
        find(host.game().getUI(), found);
        // The frame is a child of the window it marks, so its parent is returned.
        return found[0] == null ? null : found[0].getParent();
    }

    private static String focusedId(Host host) {
        Window w = focused(host);
        return w == null ? null : w.getID();
    }

    private static void find(Window w, Window[] found) {
        // A hidden window cuts off its whole subtree, so a frame inside a hidden parent is never
        // reported.
        if (!w.isVisible()) {
            return;
        }
        if (w instanceof FocusWindow) {
            found[0] = w;
        }
        for (int i = 0; i < w.getNumChildren(); i++) {
            find(w.getChild(i), found);
        }
    }

    private static Player player(Host host) {
        return ((TankRecon) host.game()).getWorld().getPlayer();
    }

    /** Survival through the touch screen, the briefing skipped with BACK: GameMode runs. */
    private static void startSurvivalByTouch(Host host) {
        toMainMenu(host).run("tap play");
        waitFor(host, "new game", () -> host.findVisible("new") != null);
        host.run("tap new");
        waitFor(host, "the missions", () -> running(host, SelectMissionMode.class) && host.findVisible("survival") != null);
        host.run("tap survival");
        waitFor(host, "the level load", () -> running(host, LoadLevelMode.class));
        host.run("key BACK");
        // Waits for GameMode, a player in the world, and that player's flag 1, before any test
        // touches the player.
        waitFor(host, "the mission", () -> running(host, GameMode.class) && player(host) != null && player(host).isFlagEnabled(1));
    }

    private String printed() {
        return log.toString(StandardCharsets.UTF_8);
    }

    // ---- the MOGA pad

    @Test
    public void aMissionIsStartedAndPlayedWithThePadAlone() {
        try (Host host = new Host(out).start()) {
            toMainMenu(host);
            // Baseline: the touch escape arrow is shown, so the wait below proves that connecting
            // the pad is what hides it.
            assertNotNull("touch escape arrow before the pad", host.findVisible("back"));
            host.run("pad connect");
            waitFor(host, "the touch controls to hide", () -> host.findVisible("back") == null);

            // The main menu cycles with LEFT/RIGHT; A clicks the visible item.
            host.run("pad RIGHT");
            // The menu shows one item at a time: after RIGHT, Options is visible and Play is gone.
            waitFor(host, "Options in the menu", () -> host.findVisible("options") != null && host.findVisible("play") == null);
            host.run("pad LEFT");
            waitFor(host, "Play in the menu", () -> host.findVisible("play") != null);
            host.run("pad A");
            // Requires the focus frame as well as the mode, so the focusedId assertion below does
            // not read null.
            waitFor(host, "Play", () -> running(host, PlayGameMode.class) && focused(host) != null);

            // UP/DOWN move the focus frame, B goes back, A clicks the focused item.
            assertEquals("new", focusedId(host));
            host.run("pad DOWN");
            // DOWN moves the frame from the "new" window to the "resume" window.
            waitFor(host, "the frame on Load game", () -> "resume".equals(focusedId(host)));
            host.run("pad UP");
            waitFor(host, "the frame on New game", () -> "new".equals(focusedId(host)));
            host.run("pad B");
            waitFor(host, "the main menu again", () -> running(host, MainMenuMode.class));
            host.run("pad A");
            // Back on the main menu Play is the visible item again, so A reopens it.
            waitFor(host, "Play", () -> running(host, PlayGameMode.class) && focused(host) != null);
            host.run("pad A");
            waitFor(host, "the missions", () -> running(host, SelectMissionMode.class));
            host.run("pad A"); // the first page: Survival
            waitFor(host, "the level load", () -> running(host, LoadLevelMode.class));
            // A steps through the briefing; X skips once the level is loaded.
            waitFor(host, "the mission", () -> {
                // The condition presses X on every poll, so X is sent every 0.1 s until GameMode
                // runs, and once more at the final check.
                host.run("pad X");
                return running(host, GameMode.class);
            });

            // In the mission the touch controls stay hidden.
            waitFor(host, "the HUD", () -> host.findVisible("HUD") != null);
            // With the pad connected, neither the on-screen pad nor the pause button is shown
            // during the mission.
            assertNull(host.findVisible("GamePad"));
            assertNull(host.findVisible("pause"));
            Player p = player(host);

            // The left stick: axis 0 turns, axis 1 drives.
            float heading = p.getHeading();
            // Elements 12 and 13 of the local matrix are read as the tank's x and y position.
            float[] e = p.getLocal().e;
            float x = e[12], y = e[13];
            host.run("axis 0 0.5");
            host.run("axis 1 -1");
            // Half a second of input, then both axes go back to zero so the tank stops before the
            // checks.
            host.step(0.5);
            host.run("axis 0 0");
            host.run("axis 1 0");
            assertTrue("the stick did not turn the tank", p.getHeading() != heading);
            // Sum of the x and y distances: moving 0.3 and 0.3 gives 0.6, which passes the 0.5
            // threshold.
            float moved = Math.abs(p.getLocal().e[12] - x) + Math.abs(p.getLocal().e[13] - y);
            assertTrue("the stick did not move the tank", moved > 0.5f);

            // A fires a shell, B a missile; START pauses and resumes.
            int missiles = p.getAmmo(1);
            // Keeps the largest bullet count seen; a shell may leave the list between polls, and
            // the array lets the lambda update it.
            int[] shells = new int[1];
            host.run("pad A");
            waitFor(host, "a shell", () -> {
                shells[0] = Math.max(shells[0], ((TankRecon) host.game()).getWorld().getPlayerBullets().size());
                return shells[0] > 0;
            });
            host.run("pad B");
            // Ammo slot 1 must drop by exactly one, so a second missile would fail the wait until
            // it times out.
            waitFor(host, "a missile", () -> p.getAmmo(1) == missiles - 1);
            host.run("pad START");
            waitFor(host, "the pause screen", () -> running(host, PausedMode.class));
            host.run("pad START");
            waitFor(host, "the mission again", () -> running(host, GameMode.class));

            host.run("pad disconnect");
            waitFor(host, "the touch controls", () -> host.findVisible("GamePad") != null && host.findVisible("pause") != null);
            // The host records crashes; an empty list means none happened during the test.
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void thePadMovesTheQuitScreensFocusAndItsYesEndsTheActivity() {
        try (Host host = new Host(out).start()) {
            toMainMenu(host).run("pad connect");
            waitFor(host, "the touch controls to hide", () -> host.findVisible("back") == null);
            host.run("pad B");
            waitFor(host, "the quit screen", () -> host.findVisible("quit_screen") != null);
            Window quit = host.findVisible("quit_screen");
            // Reads the quit screen's yes and no windows, so focus can be compared by identity.
            Window yes = (Window) Host.field(quit, "wQuitYes");
            Window no = (Window) Host.field(quit, "wQuitNo");
            // When the quit screen opens, the frame starts on Yes.
            assertSame(yes, focused(host));
            host.run("pad DOWN");
            waitFor(host, "the frame on No", () -> focused(host) == no);
            host.run("pad B"); // No
            waitFor(host, "the quit screen to close", () -> host.findVisible("quit_screen") == null);
            host.run("pad B");
            waitFor(host, "the quit screen again", () -> host.findVisible("quit_screen") != null);
            assertSame("reopened, the frame is back on Yes", yes, focused(host));
            host.run("pad DOWN");
            waitFor(host, "the frame on No", () -> focused(host) == no);
            host.run("pad UP");
            waitFor(host, "the frame on Yes", () -> focused(host) == yes);
            // Ensures that the A press below is what finishes the activity.
            assertFalse(host.isFinished());
            host.run("pad A");
            waitFor(host, "the activity to finish", host::isFinished);
        }
    }

    // ---- keys

    @Test
    public void backActsPerScreenSpaceAndMFireAndUnmappedKeysGoToTheSystem() {
        try (Host host = new Host(out).start()) {
            // On the main menu BACK opens the quit screen, and a second BACK closes it.
            toMainMenu(host).run("key BACK");
            waitFor(host, "the quit screen", () -> host.findVisible("quit_screen") != null);
            host.run("key BACK");
            waitFor(host, "the quit screen to close", () -> host.findVisible("quit_screen") == null);
            host.run("key VOLUME_UP");
            // VOLUME_UP has no mapping, and the host prints that it is passed on; this checks the
            // whole log.
            assertTrue(printed().contains("(key VOLUME_UP not consumed by the app: it goes on to the system)"));
            host.run("tap play");
            waitFor(host, "Play", () -> running(host, PlayGameMode.class));
            // On the Play screen BACK returns to the main menu instead of opening the quit screen.
            host.run("key BACK");
            waitFor(host, "the main menu again", () -> running(host, MainMenuMode.class));

            startSurvivalByTouch(host);
            Player p = player(host);
            int missiles = p.getAmmo(1);
            int[] shells = new int[1];
            // In the mission SPACE fires a shell, M a missile, and BACK pauses and then resumes.
            host.run("key SPACE");
            waitFor(host, "a shell", () -> {
                shells[0] = Math.max(shells[0], ((TankRecon) host.game()).getWorld().getPlayerBullets().size());
                return shells[0] > 0;
            });
            host.run("key M");
            waitFor(host, "a missile", () -> p.getAmmo(1) == missiles - 1);
            host.run("key BACK");
            waitFor(host, "the pause screen", () -> running(host, PausedMode.class));
            host.run("key BACK");
            waitFor(host, "the mission again", () -> running(host, GameMode.class));
            assertEquals(List.of(), host.crashes());
        }
    }

    // ---- trackball and accelerometer

    @Test
    public void theTrackballIsConsumedAndTheAccelerometerPostsOnlyOnceEnabled() {
        try (Host host = new Host(out).start()) {
            toMainMenu(host).run("trackball");
            // The log itself is the failure message, so a miss shows what was printed.
            assertTrue(printed(), printed().contains("(trackball moved 1 0)"));
            // The game never enables the accelerometer: no listener is registered.
            host.run("tilt 1 2 9.8");
            assertTrue(printed().contains("(tilt: no accelerometer listener is registered)"));
            // Enabled through the app's own object, a reading reaches the game's event queue.
            host.activity().getAccelerometer().enable(true);
            int before = log.size();
            host.run("tilt 1 2 9.8");
            assertFalse(printed().substring(before).contains("no accelerometer listener"));
            // Lets the reading be processed, then checks that no crash occurred and the main menu
            // still runs.
            host.step(0.5);
            assertEquals(List.of(), host.crashes());
            assertTrue(running(host, MainMenuMode.class));
        }
    }

    // ---- vibration

    @Test
    public void damageVibratesOnlyWithTheVibrateOption() {
        try (Host host = new Host(out).start()) {
            startSurvivalByTouch(host);
            TankRecon game = (TankRecon) host.game();
            Player p = player(host);

            game.getOptions().enableVibrate(false);
            int before = log.size();
            damage(host, p);
            // Only output after the offset is searched, so earlier lines cannot count.
            assertFalse("vibrated with the option off", printed().substring(before).contains("vibrate "));

            game.getOptions().enableVibrate(true);
            before = log.size();
            damage(host, p);
            // With the option on, a 20-point hit prints a 200 ms vibration.
            assertTrue("no vibration with the option on", printed().substring(before).contains("vibrate 200 ms"));
        }
    }

    /** 20 damage to the player on the game's update thread, then a little time. */
    private static void damage(Host host, Player p) {
        try {
            // Runs onDamage on the game's update thread rather than the test thread.
            host.game().invoke(() -> p.onDamage(20), false);
        } catch (InterruptedException e) {
            // An interrupt while handing the call over becomes a test failure.
            throw new AssertionError(e);
        }
        // 0.3 s of steps gives the hit time to reach the vibration output.
        host.step(0.3);
    }

    // ---- window focus

    @Test
    public void losingWindowFocusPausesTheGameAndItsMusicUntilItReturns() {
        try (Host host = new Host(out).start()) {
            TankRecon game = (TankRecon) toMainMenu(host).game();
            // Music in the mission: the first playlist of the phone's media library.
            game.getOptions().enablePlaylist(true);
            game.getOptions().setPlaylistID("1");
            startSurvivalByTouch(host);
            // host.music() stays null until any track is started, hence the null check.
            waitFor(host, "the music", () -> host.music() != null && host.music().startsWith("playing"));
            int t0 = game.getTick();
            host.step(0.5);
            // Baseline: the tick counter advances while the window has focus.
            assertTrue("the game does not tick", game.getTick() > t0);

            host.windowFocus(false);
            // Losing focus reaches the game's own focus handler, which logs this line.
            assertTrue(printed().contains("Game.onAppLooseFocus:"));
            waitFor(host, "the music to pause", () -> host.music() != null && host.music().startsWith("paused"));
            int t1 = game.getTick();
            host.step(1.0);
            // A full second of steps without focus must leave the tick count unchanged.
            assertEquals("ticked without focus", t1, game.getTick());

            host.windowFocus(true);
            waitFor(host, "the ticks to resume", () -> game.getTick() > t1);
            // The null check is not needed here, since the music was seen before focus was lost.
            waitFor(host, "the music to resume", () -> host.music().startsWith("playing"));
            // Regaining focus returns straight to the mission, not to the pause screen.
            assertTrue(running(host, GameMode.class));
        }
    }
}
