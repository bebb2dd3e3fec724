/*
 * Drives the game through a Host to its high score screen and checks what a local ScoreServer
 * receives: a submitted score's fields, the failure message when nothing listens, the leaderboard
 * and store intents the host prints, the promotion once a stored play counter is raised, and that
 * ACRA's silent report sender ends. Each test's @Before starts the server on a free port and
 * points the proxy properties at it, and @After stops it and puts back the previous values. Tests
 * advance the game only by stepping the host, mostly through waitFor, which fails with the mode
 * stack, crashes and screen text when a condition never holds.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvolor.tanks.modes.BuyTankrecon2Mode;
import com.syvolor.tanks.modes.HighScoreMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.SubmitHighScoreMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scoreserver.ScoreServer;

/**
 * Online scores, the sequel promotion and crash reporting: the game's URLs
 * stay as they are and reach the score server stand-in through the JVM's HTTP proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    /**
     * The two properties overridden per test; savedProxy holds their earlier values at the same
     * indexes so stopServer can restore exactly what was there.
     */
    private static final String[] PROXY_KEYS = { "http.proxyHost", "http.proxyPort" };

    private final String[] savedProxy = new String[PROXY_KEYS.length];
    private ScoreServer server;
    /**
     * Shared by every Host this test creates, so in the promotion test the output of both launches
     * accumulates here; read only through printed(), which locks it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            // A null here means the property was unset before the test.
            savedProxy[i] = System.getProperty(PROXY_KEYS[i]);
        }
        // Port 0 lets the server choose a free port; getPort then reports it for the proxy
        // setting.
        server = new ScoreServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            // An unset property must be cleared, not set back, since System.setProperty throws
            // NullPointerException on a null value.
            if (savedProxy[i] == null) {
                System.clearProperty(PROXY_KEYS[i]);
            } else {
                System.setProperty(PROXY_KEYS[i], savedProxy[i]);
            }
        }
    }

    // ---- submit

    @Test
    public void aNewHighScoreSubmittedFromTheHighscoreScreenReachesTheServer() {
        try (Host host = host()) {
            TankRecon game = toMainMenu(host);
            // The score a finished survival game stores through EnterHighScoreMode (file a).
            game.getHighScoreData().addNewScore("survival", 0, "Tester", 1234);
            toHighScores(host);

            host.run("tap submit");
            // The server's reply, then the game's own success message.
            waitFor(host, () -> host.screen().contains("\"ok\""), "the server's reply");
            waitFor(host, () -> host.screen().contains("\"Scores submitted!\""), "Scores submitted!");

            // Exactly one entry shows the single stored score was sent once, not repeated.
            List<Map<String, String>> scores = server.getScores();
            assertEquals(1, scores.size());
            Map<String, String> s = scores.get(0);
            assertEquals("Android", s.get("os"));
            assertEquals(Host.DEVICE_ID, s.get("id"));
            assertEquals("12", s.get("ver"));
            assertEquals("Tester", s.get("name"));
            assertEquals("survival", s.get("mission"));
            assertEquals("0", s.get("difficulty"));
            assertEquals("1234", s.get("score"));
            // Only the hash's form is checked, 32 lowercase hex digits, not its value; the hash
            // itself is the failure message.
            assertTrue(s.get("hash"), s.get("hash").matches("[0-9a-f]{32}"));

            // The submit screen returns to HighScoreMode once the reply is handled.
            waitFor(host, () -> host.top() instanceof HighScoreMode, "back on the high scores");
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void withTheServerStoppedSubmitShowsFailedToConnect() {
        // Stopped before the host starts, so the proxy still names the server's port but nothing
        // listens on it.
        server.stop();
        try (Host host = host()) {
            TankRecon game = toMainMenu(host);
            game.getHighScoreData().addNewScore("survival", 0, "Tester", 1234);
            toHighScores(host);

            host.run("tap submit");
            waitFor(host, () -> host.screen().contains("\"Failed to connect!\""), "Failed to connect!");
            waitFor(host, () -> !(host.top() instanceof SubmitHighScoreMode), "the submit screen ends");
            // Checks all printed output, not the current screen, so a success message shown at any
            // moment during the run fails the test.
            assertFalse("a failure still said success", printed().contains("\"Scores submitted!\""));
            assertEquals(List.of(), host.crashes());
        }
    }

    // ---- view

    @Test
    public void viewOpensTheLeaderboardPageWithTheDeviceId() {
        try (Host host = host()) {
            toMainMenu(host);
            toHighScores(host);
            host.run("tap leader");
            // The leaderboard opens as a VIEW intent that the host prints; the query carries the
            // OS and the host's device id.
            waitFor(host, () -> printed().contains("intent: android.intent.action.VIEW "
                    + "http://scores.example/game/view_scores2.php?os=Android&id=" + Host.DEVICE_ID), "leaderboard intent");
        }
    }

    // ---- the sequel promotion

    @Test
    public void thePromotionShowsOnTheLaunchTheCounterSelectsAndBuyOpensTheStore() throws Exception {
        try (Host first = host()) {
            TankRecon game = toMainMenu(first);
            // The first launch showed no promotion; the stored counter is 15 after it. Stand in
            // for the launches in between by storing the count they would have reached.
            assertFalse(game.getOptions().isShowBuyTankrecon2Enabled());
            // Reflection writes the private play counter directly, and save() stores it in the app
            // data the next Host starts from; 20 is taken as enough launches for that start to
            // show the promotion.
            Field count = Options.class.getDeclaredField("m_NumTimesPlayed");
            count.setAccessible(true);
            count.setInt(game.getOptions(), 20);
            game.getOptions().save();
        }
        // The next launch (a new process on the same app data).
        try (Host host = host()) {
            // The promotion must be on top and its buy button visible before it is tapped.
            waitFor(host, () -> host.top() instanceof BuyTankrecon2Mode && host.findVisible("nunow") != null, "the promotion");
            host.run("tap nunow");
            waitFor(host, () -> printed().contains("intent: android.intent.action.VIEW market://details?id=com.syvolor.tankrecon2"),
                    "store intent");
            waitFor(host, () -> host.top() instanceof MainMenuMode, "back on the main menu");
            // After buying, the option is off, so later starts skip the promotion.
            assertFalse(((TankRecon) host.game()).getOptions().isShowBuyTankrecon2Enabled());
            assertEquals(List.of(), host.crashes());
        }
    }

    // ---- crash reporting

    @Test
    public void theApplicationSetsUpAcraAndASilentReportIsSentWithoutError() throws Exception {
        try (Host host = host()) {
            assertEquals("http://crashreports.example/TankRecon/submit_crash.php", ACRA.getConfig().formUri());
            assertEquals(ReportingInteractionMode.SILENT, ACRA.getConfig().mode());
            // A silent report goes through ACRA's HTTP sender (Apache HttpClient, the phone's
            // org.apache.http.legacy library).
            ACRA.getErrorReporter().handleSilentException(new RuntimeException("test report"));
            // At most 100 steps of 0.1 s, ten seconds of game time, for the sender threads to end.
            for (int i = 0; i < 100 && senderRunning(); i++) {
                host.step(0.1);
            }
            assertFalse("ACRA's sender did not end", senderRunning());
            assertEquals(List.of(), host.crashes());
            // The printed output doubles as the failure message, so a NoClassDefFoundError from
            // the HTTP sender shows in full.
            assertFalse(printed(), printed().contains("NoClassDefFoundError"));
        }
    }

    // ---- helpers

    private Host host() {
        return new Host(Host.tee(printed)).start();
    }

    private String printed() {
        synchronized (printed) {
            return printed.toString(StandardCharsets.UTF_8);
        }
    }

    private static boolean senderRunning() {
        // A thread counts only if its own class lies in an org.acra package; a plain Thread
        // running ACRA code is not seen.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith("org.acra.")) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(Host host, BooleanSupplier condition, String what) {
        // At most 600 steps of 0.1 s, sixty seconds of game time; a process death stops stepping,
        // and the condition is asserted once more afterwards, so one that became true on the last
        // step still passes.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            if (host.processDeath() != null) {
                break;
            }
            host.step(0.1);
        }
        assertTrue("never came: " + what + "; modes " + host.modes() + "; crashes " + host.crashes()
                + "\n" + host.screen(), condition.getAsBoolean());
    }

    private static TankRecon toMainMenu(Host host) {
        // The visible "next" item marks the menu as ready for taps, not just pushed.
        waitFor(host, () -> host.top() instanceof MainMenuMode && host.findVisible("next") != null, "the main menu");
        TankRecon game = (TankRecon) host.game();
        assertNotNull(game);
        return game;
    }

    /** Main menu → Highscore, as a user taps it: the items cycle with "next". */
    private static void toHighScores(Host host) {
        // At most six taps on "next"; if "highscore" never shows, the tap below and the waitFor
        // fail.
        for (int i = 0; i < 6 && host.findVisible("highscore") == null; i++) {
            host.run("tap next");
            host.step(0.3);
        }
        host.run("tap highscore");
        waitFor(host, () -> host.top() instanceof HighScoreMode && host.findVisible("submit") != null, "the high scores");
    }
}
