/*
 * Drives the game's menu screens under Robolectric through Host, using one Host per test that
 * close() shuts after the test. Each test sends script commands such as "tap", "key" and "dialog"
 * to the host, then polls with waitFor, which steps the game 0.1 s at a time for up to CAP_S
 * seconds and fails if the app's process dies. The tests read what is shown by matching regular
 * expressions against the text dump from host.screen(). Every helper except host() expects the
 * host field to be set. The first test installs a LineStream so it can read the screen at the
 * exact moment the loading thread logs a given line.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.PackageInfo;

import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.modes.AboutMode;
import com.syvolor.tanks.modes.HelpMode;
import com.syvolor.tanks.modes.HighScoreMode;
import com.syvolor.tanks.modes.LicenseMode;
import com.syvolor.tanks.modes.LoadingMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.MessageOverlayMode;
import com.syvolor.tanks.modes.OptionsMode;
import com.syvolor.tanks.modes.PlayGameMode;
import com.syvolor.tanks.modes.SelectDifficultyMode;
import com.syvolor.tanks.modes.SelectMissionMode;
import com.syvolor.tanks.modes.SplashScreenMode;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Pickup;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menu screens, as a user reaches them: the start, the main menu and each screen it opens,
 * the quit screen, and the licence check when the config turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Generous cap for anything the game does by itself (loading, a mode change). */
    private static final double CAP_S = 60;

    /**
     * Null until a test or host() creates it; close() shuts it after every test.
     */
    private Host host;

    @After
    public void close() {
        // A test can fail before it creates a host, so the null check keeps close() from throwing
        // on top of that failure.
        if (host != null) {
            host.close();
        }
    }

    // ==========================================================================================
    // The start and the main menu

    @Test
    public void theStartShowsTheSplashThenTheLoadingScreenWithItsBarThenTheMainMenu() {
        // The update thread logs while it loads: the screen is read right then, on that thread,
        // so what it shows between two log lines is seen whatever the machine's speed.
        List<String> seen = new ArrayList<>();
        // The lambda can only capture the Host through this one-element array. h[0] is still null
        // while the constructor runs, so lines logged during construction are skipped by the null
        // check below.
        Host[] h = new Host[1];
        host = h[0] = new Host(new LineStream(line -> {
            // Only these two log lines trigger a read. If either is logged twice, or not at all,
            // the size check after the start fails.
            if (h[0] != null && (line.endsWith("Game.loadAtlas: ui1.atlas") || line.endsWith("TankRecon.load: models loaded"))) {
                // LineStream calls the listener on the writing thread before the write returns, so
                // this snapshot shows the screen at that point of loading.
                seen.add(h[0].screen());
            }
        }));
        host.start();
        toMainMenu();
        assertEquals("screens read during the start", 2, seen.size());

        String splash = seen.get(0);
        // topOf gives the last mode listed in the dump's "modes " section, which is the mode on
        // top.
        assertEquals(splash, SplashScreenMode.class.getSimpleName(), topOf(splash));
        assertTrue(splash, splash.contains("SpriteWindow spash 0 0 800 480"));

        String loading = seen.get(1);
        assertEquals(loading, LoadingMode.class.getSimpleName(), topOf(loading));
        assertTrue(loading, loading.contains("SpriteWindow Title "));
        assertTrue(loading, loading.contains("ProgressBar ProgressBar "));

        // Once the start is done, only MainMenuMode is left on the mode stack.
        assertEquals(List.of(MainMenuMode.class), classes(host.modes()));
        assertNotNull(host.findVisible("play"));
        assertNotNull(host.findVisible("next"));
        assertNotNull(host.findVisible("prev"));
        assertEquals(List.of(), host.crashes());
    }

    @Test
    public void theArrowsCycleTheMainMenuItemsBothWays() {
        start();
        String[] items = {"play", "options", "highscore", "help", "about"};
        // i runs from 1 to 5, so items[i % 5] checks options, highscore, help and about, and then
        // play again at i = 5, where the list wraps.
        for (int i = 1; i <= items.length; i++) {
            host.run("tap next");
            assertEquals(items[i % items.length], shownMenuItem());
        }
        // Back from the first item wraps to the last.
        host.run("tap prev");
        assertEquals("about", shownMenuItem());
        host.run("tap prev");
        assertEquals("help", shownMenuItem());
    }

    // ==========================================================================================
    // Play

    @Test
    public void playShowsNewAndLoadGameAndBackReturns() {
        start();
        host.run("tap play");
        waitTop(PlayGameMode.class);
        assertNotNull("new game", host.findVisible("new"));
        assertNotNull("load game", host.findVisible("resume"));
        back(MainMenuMode.class);
        assertEquals("play", shownMenuItem());
    }

    @Test
    public void newGamePagesThroughTheFiveMissionsAndBetaAndResistanceAskForADifficulty() {
        start();
        host.run("tap play");
        waitTop(PlayGameMode.class);
        host.run("tap new");
        waitTop(SelectMissionMode.class);

        // The mission pages in the order the next arrow reaches them. The first page has no prev
        // arrow and the last has no next arrow.
        String[] missions = {"survival", "ambush", "hold_fort", "beta", "resistance"};
        for (int i = 0; i < missions.length; i++) {
            if (i > 0) {
                host.run("tap next");
            }
            String mission = missions[i];
            // A page counts as reached only once its button sits at the screen's centre, not as
            // soon as it is visible.
            waitFor(() -> centred(mission), "mission page " + mission);
            assertEquals("prev arrow on page " + i, i > 0, host.findVisible("prev") != null);
            assertEquals("next arrow on page " + i, i < missions.length - 1, host.findVisible("next") != null);
        }
        // Resistance, then Beta, ask for a difficulty: Normal, Hard, Mental.
        for (String mission : new String[] {"resistance", "beta"}) {
            // The loop begins on resistance, the last page, so beta is one prev tap back.
            if (mission.equals("beta")) {
                host.run("tap prev");
                waitFor(() -> centred("beta"), "mission page beta");
            }
            host.run("tap " + mission);
            waitTop(SelectDifficultyMode.class);
            // The count starts at the SelectDifficultyMode window, so unnamed buttons listed
            // earlier in the dump are not counted.
            String screen = host.screen();
            // Normal, Hard and Mental.
            assertEquals(screen, 3, count(screen.substring(screen.indexOf("SpriteWindow SelectDifficultyMode")), "SpriteButton - "));
            back(SelectMissionMode.class);
        }
        back(PlayGameMode.class);
        back(MainMenuMode.class);
        assertEquals(List.of(), host.crashes());
    }

    // ==========================================================================================
    // Options, Highscore, Help, About

    @Test
    public void optionsShowsItsSixPagesAndBackReturns() {
        // Options is one next tap after play.
        openFromMenu(1, "options", OptionsMode.class);
        List<String> titles = pageThrough(i -> pageTitle());
        assertEquals(titles.toString(), 6, titles.size());
        assertEquals("GamePlay", titles.get(0));
        assertEquals("Playlists", titles.get(5));
        back(MainMenuMode.class);
        assertEquals("options", shownMenuItem());
    }

    @Test
    public void highscoreShowsItsNinePagesAndBackReturns() {
        openFromMenu(2, "highscore", HighScoreMode.class);
        List<String> pages = pageThrough(i -> scorePage());
        assertEquals(pages.toString(), 9, pages.size());
        // A set as large as the list means each next tap showed a different mission and difficulty
        // pair: three missions with one page each plus two with three make 9.
        assertEquals(pages.toString(), 9, new LinkedHashSet<>(pages).size());
        assertEquals("Survival Normal", pages.get(0));
        // Beta and Resistance have a page per difficulty.
        assertEquals(pages.toString(), 2, pages.stream().filter(p -> p.endsWith(" Hard")).count());
        assertEquals(pages.toString(), 2, pages.stream().filter(p -> p.endsWith(" Mental")).count());
        back(MainMenuMode.class);
        assertEquals("highscore", shownMenuItem());
    }

    @Test
    public void helpShowsItsTextPagesAndOnePagePerUnitAndBackReturns() {
        openFromMenu(3, "help", HelpMode.class);
        List<String> pages = pageThrough(i -> helpPage());
        // helpPage marks unit pages with the "unit " prefix, which is what separates them here.
        List<String> units = new ArrayList<>();
        for (String p : pages) {
            if (p.startsWith("unit ")) {
                units.add(p);
            }
        }
        assertEquals(pages.toString(), "Controls", pages.get(0));
        assertTrue(pages.toString(), pages.contains("Moga GamePad"));
        assertTrue(pages.toString(), pages.contains("Radar"));
        assertTrue(pages.toString(), pages.contains("Playlists"));
        // The expected count of unit pages comes from the game's own defines, not from a fixed
        // number.
        assertEquals(pages.toString(), unitsWithHelpPage(), units.size());
        // No unit page shows up twice.
        assertEquals(pages.toString(), units.size(), new LinkedHashSet<>(units).size());
        back(MainMenuMode.class);
        assertEquals("help", shownMenuItem());
    }

    @Test
    public void aboutShowsTheVersionStringBuiltFromTheManifestVersionCode() throws Exception {
        // Robolectric's PackageManager reads versionCode from the manifest, so this ties the About
        // text to it.
        PackageInfo info = host().activity().getPackageManager().getPackageInfo(host.activity().getPackageName(), 0);
        assertEquals("the manifest's versionCode", 12, info.versionCode);
        openFromMenu(4, "about", AboutMode.class);
        String screen = host.screen();
        // 12 is build 12 of version 0.0 (major * 1000000 + minor * 1000 + build).
        assertTrue(screen, screen.contains("TextWindow - \"v0.0.12\""));
        assertTrue(screen, screen.contains("\"Copyright 2011 Sample Studio\""));
        back(MainMenuMode.class);
        assertEquals("about", shownMenuItem());
    }

    // ==========================================================================================
    // Quit

    @Test
    public void backOnTheMainMenuAsksToQuitNoStaysAndYesEndsTheApp() {
        start();
        // Back on the main menu shows the quit_screen window, while the mode stack stays as it
        // was.
        host.run("key BACK");
        assertNotNull("quit screen", host.findVisible("quit_screen"));
        // A second Back hides it again.
        host.run("key BACK");
        assertNull(host.findVisible("quit_screen"));

        host.run("key BACK");
        // The Yes and No buttons have no id, so the tap position is worked out from their bounds
        // in the dump.
        host.run(tapAt(quitButton(1))); // No
        host.step(0.5);
        assertNull(host.findVisible("quit_screen"));
        assertEquals(List.of(MainMenuMode.class), classes(host.modes()));
        assertFalse(host.isFinished());

        host.run("key BACK");
        host.run(tapAt(quitButton(0))); // Yes
        // Yes finishes the activity, which leaves the mode stack empty without the process dying.
        waitFor(host::isFinished, "the activity finished");
        assertEquals(List.of(), host.modes());
        assertNull(host.processDeath());
        assertEquals(List.of(), host.crashes());
    }

    // ==========================================================================================
    // The licence check

    @Test
    public void withTheLicenceRequiredAWrongKeyIsInvalidAndTheGameStaysLocked() {
        // The hook given to beforeCreate sets tanks.license_required to true on the game's config.
        // With it set, the start lands on LicenseMode.
        host = new Host().beforeCreate(a -> a.getGame().getConfig().setBoolean("tanks.license_required", true)).start();
        waitTop(LicenseMode.class);
        // One more second of game time so the activation texts are on screen before they are read.
        host.step(1.0);
        String screen = host.screen();
        assertTrue(screen, screen.contains("\"Activation\""));
        assertTrue(screen, screen.contains("\"DEVICE ID:\""));
        assertTrue(screen, screen.contains("\"" + Host.DEVICE_ID + "\""));
        assertTrue(screen, screen.contains("\"LICENSE:\""));

        host.run("tap enter");
        // Tapping enter opens an Android Dialog, which may not exist straight away, so the test
        // polls until Host reports one showing.
        waitFor(() -> host.showingDialog() != null, "the licence input dialog");
        Dialog d = host.showingDialog();
        assertEquals("License", Host.dialogTitle(d));
        // The "dialog" command submits this text as the entered licence key.
        host.run("dialog ABCDEFGHIJ");

        waitTop(MessageOverlayMode.class);
        screen = host.screen();
        assertTrue(screen, screen.contains("\"INVALID KEY\""));
        // The overlay goes after 5 s, and the activation screen is still there.
        waitTop(LicenseMode.class);
        host.step(1.0);
        // Only LicenseMode is left: the game never went on to the menu.
        assertEquals(List.of(LicenseMode.class), classes(host.modes()));
        screen = host.screen();
        // The rejected key is still shown on the activation screen.
        assertTrue(screen, screen.contains("\"ABCDEFGHIJ\""));
        assertTrue(screen, screen.contains("\"Activation\""));
        assertEquals(List.of(), host.crashes());
    }

    @Test
    public void backOnTheActivationScreenEndsTheApp() {
        host = new Host().beforeCreate(a -> a.getGame().getConfig().setBoolean("tanks.license_required", true)).start();
        waitTop(LicenseMode.class);
        host.run("key BACK");
        waitFor(host::isFinished, "the activity finished");
        // The activity ends without MainMenuMode ever being pushed.
        assertFalse(classes(host.modes()).contains(MainMenuMode.class));
    }

    // ==========================================================================================
    // Helpers

    private Host host() {
        if (host == null) {
            // Created lazily, so a test that built its own Host with a setup hook keeps that host.
            host = new Host().start();
        }
        return host;
    }

    private void start() {
        host();
        toMainMenu();
    }

    private void toMainMenu() {
        waitTop(MainMenuMode.class);
        // Besides the mode being on top, its Play item must be visible before the menu counts as
        // ready.
        waitFor(() -> host.findVisible("play") != null, "the main menu's Play");
    }

    /** Cycles the main menu NEXT times from Play and taps the item, which opens MODE. */
    private void openFromMenu(int next, String item, Class<? extends Mode> mode) {
        start();
        for (int i = 0; i < next; i++) {
            host.run("tap next");
        }
        // Fails early if the menu order changes and NEXT taps no longer reach the item.
        assertEquals(item, shownMenuItem());
        host.run("tap " + item);
        waitTop(mode);
        // Half a second lets the opened screen settle before it is read.
        host.step(0.5);
    }

    /** Back on the top screen, then MODE is on top. */
    private void back(Class<? extends Mode> mode) {
        host.run("key BACK");
        waitTop(mode);
        // Lets the previous screen's transition finish before the next read.
        host.step(0.3);
    }

    /** Describes each page of the top paged screen, turning with the next arrow until it goes. */
    private List<String> pageThrough(IntFunction<String> describe) {
        List<String> pages = new ArrayList<>();
        // The first page must have no prev arrow. After every turn, the prev arrow must be
        // present.
        assertNull("a prev arrow on the first page", host.findVisible("prev"));
        // There are at most 40 pages, so a next arrow that never goes away ends in the
        // AssertionError below instead of an endless loop.
        for (int i = 0; i < 40; i++) {
            pages.add(describe.apply(i));
            if (host.findVisible("next") == null) {
                return pages;
            }
            host.run("tap next");
            host.step(0.2);
            assertNotNull("a prev arrow on page " + (i + 1), host.findVisible("prev"));
        }
        throw new AssertionError("no last page: " + pages);
    }

    private String shownMenuItem() {
        String screen = host.screen();
        // Takes the first indented SpriteButton line after the menu_items window line; its id is
        // the item shown.
        Matcher m = Pattern.compile("Window menu_items [^\\n]*\\n +SpriteButton (\\w+) ").matcher(screen);
        assertTrue(screen, m.find());
        return m.group(1);
    }

    /** The visible page title of OptionsMode: the TextWindow "Title". */
    private String pageTitle() {
        String screen = host.screen();
        Matcher m = Pattern.compile("TextWindow Title \"([^\"]*)\"").matcher(screen);
        assertTrue(screen, m.find());
        return m.group(1);
    }

    /** "Mission Difficulty" of the visible HighScoreMode page. */
    private String scorePage() {
        String screen = host.screen();
        // Matches the "Mission:" label, the mission name on the next line, then the first
        // TextWindow under DifficultyPanel. For example, "Survival" and "Normal" give "Survival
        // Normal".
        Matcher m = Pattern.compile("TextWindow - \"Mission:\"[^\\n]*\\n +TextWindow - \"([^\"]*)\"[^\\n]*\\n"
                + " +Window DifficultyPanel[^\\n]*\\n +TextWindow - \"([^\"]*)\"").matcher(screen);
        assertTrue(screen, m.find());
        String page = m.group(1) + " " + m.group(2);
        // A second match would mean two pages are laid out at once.
        assertFalse("two pages shown: " + screen, m.find());
        return page;
    }

    /** The title of the visible HelpMode page, or "unit NAME" for a unit's page. */
    private String helpPage() {
        String screen = host.screen();
        // The lazy group skips indented lines after UnitInfoPage up to the first TextWindow whose
        // text ends in a colon, and captures the name without that colon.
        Matcher unit = Pattern.compile("UnitInfoPage [^\\n]*\\n(?: [^\\n]*\\n)*? +TextWindow - \"([^\"]*):\"").matcher(screen);
        // Unit pages and text pages are laid out differently, so the unit pattern is tried only
        // when a UnitInfoPage is in the dump.
        if (screen.contains("UnitInfoPage ")) {
            assertTrue(screen, unit.find());
            return "unit " + unit.group(1);
        }
        // For a text page, the title is the first TextWindow inside the first Window under the
        // HelpMode sprite window.
        Matcher m = Pattern.compile("SpriteWindow HelpMode [^\\n]*\\n +Window [^\\n]*\\n +TextWindow - \"([^\"]*)\"").matcher(screen);
        assertTrue(screen, m.find());
        return m.group(1);
    }

    /** The units whose define asks for a help page (flag 0x2000000), as HelpMode lists them. */
    private static int unitsWithHelpPage() {
        int n = 0;
        n += flagged(Pickup.getNumDefines(), Pickup::getDefine);
        n += flagged(EnemyTower.getNumDefines(), EnemyTower::getDefine);
        n += flagged(EnemyTank.getNumDefines(), EnemyTank::getDefine);
        n += flagged(EnemyPlane.getNumDefines(), EnemyPlane::getDefine);
        n += flagged(EnemyHelicopter.getNumDefines(), EnemyHelicopter::getDefine);
        // Guards against a trivial 0 == 0 match with the help test's unit count.
        assertTrue("no unit has a help page", n > 0);
        return n;
    }

    private static int flagged(int count, IntFunction<Entity.Define> define) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            Entity.Define d = define.apply(i);
            // Null defines are skipped. Only defines with bit 0x2000000 set in their flags are
            // counted.
            if (d != null && (d.flags & 0x2000000) != 0) {
                n++;
            }
        }
        return n;
    }

    /** Whether the mission button ID is the centred page of SelectMissionMode. */
    private boolean centred(String id) {
        // A button that is not visible counts as not centred, even if centreOf would find it.
        Window w = host.findVisible(id);
        if (w == null) {
            return false;
        }
        float[] c = host.centreOf(id);
        // Within 4 pixels of the screen's horizontal centre, which tolerates rounding while a page
        // slides.
        return c != null && Math.abs(c[0] - Host.WIDTH / 2f) < 4;
    }

    /** The quit screen's buttons, Yes (0) and No (1), have no id: their centres from the screen. */
    private float[] quitButton(int index) {
        String screen = host.screen();
        // Captures x, y, width and height for each unnamed SpriteButton after the QuitScreen
        // entry. The centre is x + width / 2 and y + height / 2, so a button at 100 200 sized 160
        // 60 gives 180, 230.
        Matcher b = Pattern.compile("SpriteButton - (-?\\d+) (-?\\d+) (\\d+) (\\d+)").matcher(
                screen.substring(screen.indexOf("QuitScreen quit_screen")));
        // Finds index + 1 matches, so index 1 ends on the second button, No.
        for (int i = 0; i <= index; i++) {
            assertTrue(screen, b.find());
        }
        return new float[] {Integer.parseInt(b.group(1)) + Integer.parseInt(b.group(3)) / 2f,
                Integer.parseInt(b.group(2)) + Integer.parseInt(b.group(4)) / 2f};
    }

    private static String tapAt(float[] p) {
        // The "tap" command takes whole-pixel coordinates, so the centre is rounded.
        return "tap " + Math.round(p[0]) + " " + Math.round(p[1]);
    }

    /** Waits until MODE runs on top and shows its screen (a window named after the mode). */
    private void waitTop(Class<? extends Mode> mode) {
        // Two modes show windows named differently from their classes: MainMenuMode shows
        // MenuWindows and MessageOverlayMode shows MessageOverlay.
        String screen = mode == MainMenuMode.class ? "MenuWindows"
                : mode == MessageOverlayMode.class ? "MessageOverlay" : mode.getSimpleName();
        waitFor(() -> {
            List<Mode> modes = host.modes();
            // The last entry of modes() is the top mode. It must also be running, not just pushed,
            // and its window must be visible.
            return !modes.isEmpty() && modes.get(modes.size() - 1).getClass() == mode
                    && modes.get(modes.size() - 1).getModeState() == Mode.MODESTATE_RUNNING
                    && host.findVisible(screen) != null;
        }, mode.getSimpleName() + " on top");
    }

    private void waitFor(BooleanSupplier condition, String what) {
        // CAP_S * 10 steps of 0.1 s make 60 s of game time. The process check comes before each
        // step, so a death fails at once instead of timing out.
        for (int i = 0; i < CAP_S * 10; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            assertNull("the process died", host.processDeath());
            host.step(0.1);
        }
        // On timeout, the message adds the pause flag, the queued runnables and the screen dump.
        throw new AssertionError("timed out waiting for " + what + "\n" + gameState() + "\n" + host.screen());
    }

    private String gameState() {
        Object g = host.game();
        // The two fields are read reflectively by name, and host.game() can be null.
        return g == null ? "no game" : "paused " + Host.field(g, "m_bPause") + ", queued " + Host.field(g, "m_RunnableQueue");
    }

    private static List<Class<?>> classes(List<Mode> modes) {
        List<Class<?>> list = new ArrayList<>();
        for (Mode m : modes) {
            list.add(m.getClass());
        }
        return list;
    }

    private static String topOf(String screen) {
        String[] lines = screen.split("\n");
        String top = null;
        boolean inModes = false;
        for (String l : lines) {
            // The section starts at the line beginning "modes ". Each following line indented two
            // spaces overwrites top, so the last one wins. The first unindented line ends the
            // section, and top stays null if there is no section.
            if (l.startsWith("modes ")) {
                inModes = true;
            } else if (inModes && l.startsWith("  ")) {
                top = l.trim().split(" ")[0];
            } else if (inModes) {
                break;
            }
        }
        return top;
    }

    private static int count(String s, String what) {
        int n = 0;
        // The search restarts one character past each match, so overlapping matches are counted
        // too.
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) {
            n++;
        }
        return n;
    }

    /** A PrintStream that also hands each whole line to a listener, on the thread that wrote it. */
    private static final class LineStream extends PrintStream {
        LineStream(java.util.function.Consumer<String> listener) {
            super(new OutputStream() {
                // Holds the bytes of the current line until its newline arrives.
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    // Every byte is echoed to System.out, so the log still shows in full.
                    System.out.write(b);
                    if (b == '\n') {
                        // Decoding only at the newline keeps multi-byte UTF-8 characters whole.
                        // The newline is dropped, but a preceding '\r' would stay in the string.
                        String s = line.toString(StandardCharsets.UTF_8);
                        line.reset();
                        listener.accept(s);
                    } else {
                        line.write(b);
                    }
                }
            }, true);
        }
    }
}
