package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.modes.EnterHighScoreMode;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.GameOverMode;
import com.syvolor.tanks.modes.HighScoreMode;
import com.syvolor.tanks.modes.LoadLevelMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.MissionCompleteMode;
import com.syvolor.tanks.modes.SelectDifficultyMode;
import com.syvolor.tanks.modes.VictoryMode;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Missions: start from the menus with the briefing, drive and fire, complete a level and go on to
 * the next, the last level's Victory, Game Over on the player's death, and the high-score entry.
 * Where a step would take minutes of play (destroying every target, being worn down by enemies),
 * the test makes the game's own entities explode through their own damage method, on the game's
 * update thread; the rest runs through the host's input and the game's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {

    /** Centres of the three unnamed difficulty buttons (Normal, Hard, Mental) on an 800x480 screen. */
    private static final int[] DIFFICULTY_Y = {74, 239, 404};

    @Test
    public void aMissionStartsWithItsBriefingAndTheTankDrivesAndFires() throws Exception {
        try (Host host = new Host().start()) {
            startMission(host, "resistance", 4, 1);
            // The level loads with its briefing.
            assertTrue(host.screen(), host.screen().contains("Join the resistance"));
            enterLevel(host);
            World world = world(host);
            assertEquals("ResistanceCompound", world.getLevel().getClass().getSimpleName());
            assertEquals(1, world.getLevel().getDifficulty());
            Player player = world.getPlayer();
            assertEquals(100, player.getHealth());

            // The analog pad pushed up drives forward (heading 0 is +Y).
            float y0 = player.getLocal().e[13];
            host.run("press GamePad 0 -60");
            host.step(2.0);
            host.run("release");
            assertTrue("the tank did not drive: y " + y0 + " -> " + player.getLocal().e[13], player.getLocal().e[13] > y0 + 10);

            // Turning: the pad pushed sideways changes the heading.
            float h0 = player.getHeading();
            host.run("press GamePad 50 0");
            host.step(0.5);
            host.run("release");
            assertTrue("the tank did not turn", Math.abs(player.getHeading() - h0) > 0.05f);

            // SPACE fires a shell.
            host.run("key SPACE");
            assertTrue("no shell", until(host, 2, () -> world.getPlayerBullets().size() > 0));

            // M fires a missile: the count on the missile button goes down.
            assertEquals("3", number(host, "MissileAmmo"));
            host.run("key M");
            assertTrue("no missile", until(host, 2, () -> "2".equals(number(host, "MissileAmmo"))));

            // A missiles pickup where the tank stands is collected: the HUD shows 3 more and the score its points.
            int score = player.getScore();
            host.game().invoke(() -> {
                Entity pickup = world.getPickups().spawn(Pickup.typeFromName("MISSILES"));
                float[] m = player.getLocal().e;
                pickup.setPos(m[12], m[13], pickup.getGeom().getExtents()[2]);
            }, true);
            assertTrue("the pickup was not collected", until(host, 3, () -> "5".equals(number(host, "MissileAmmo"))));
            assertTrue(until(host, 2, () -> Integer.parseInt(number(host, "Score")) > score));
            assertEquals(0, world.getPickups().size());
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void aCompletedLevelShowsMissionCompleteAndLoadsTheNextWithItsBriefing() throws Exception {
        try (Host host = new Host().start()) {
            startMission(host, "beta", 3, 0);
            assertTrue(host.screen(), host.screen().contains("Operation BETA"));
            enterLevel(host);
            World world = world(host);
            Player player = world.getPlayer();

            // Drive at the COM tower straight ahead and shoot it down with the fire button.
            host.run("press GamePad 0 -60");
            assertTrue("the tank did not get near the tower", until(host, 20, () -> player.getLocal().e[13] > 760));
            host.run("release");
            int buildings = world.getBuildings().size();
            assertTrue("no shot destroyed a building", until(host, 30, () -> {
                if (world.getBuildings().size() < buildings) {
                    return true;
                }
                host.run("tap 721 407"); // the fire button (both buttons have the id FireButton)
                return world.getBuildings().size() < buildings;
            }));
            assertTrue("the kill scored nothing", player.getScore() > 0);
            int score = player.getScore();

            // The other two towers; on Normal the completed level tops the tank up in full.
            host.game().invoke(() -> {
                player.setHealth(50);
                player.setShields(0);
            }, true);
            explodeAll(host, "COM_TOWER");
            assertTrue("no Mission Complete", until(host, 15, () -> host.top() instanceof MissionCompleteMode));
            // (The gun towers may still land a shot on the shields before this is read.)
            assertEquals(player.getMaxHealth(), player.getHealth());
            assertTrue("shields not topped up: " + player.getShields(), player.getShields() > player.getMaxShields() / 2);
            assertTrue(until(host, 5, () -> host.screen().contains("\"Complete\"")));
            assertTrue(host.screen().contains("\"Mission\""));

            // Back skips to the next level, loaded with its briefing; the score is kept.
            host.run("key BACK");
            assertTrue("the next level did not load", until(host, 20, () -> host.top() instanceof LoadLevelMode
                    && world.getLevel() != null && world.getLevel().getClass().getSimpleName().equals("BetaConvoy")));
            assertTrue(until(host, 10, () -> host.screen().contains("supply convoy")));
            enterLevel(host);
            assertTrue("score lost: " + player.getScore(), player.getScore() >= score + 1000);
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void theLastLevelEndsInVictoryAndTheNamedHighScoreShowsOnItsPage() throws Exception {
        try (Host host = new Host().start()) {
            startMission(host, "beta", 3, 2);
            enterLevel(host);
            // Go on to BETA's last level the way a completed level does (Level.onStartNextLevel).
            host.game().invoke(() -> host.game().pushMode(new MissionCompleteMode((TankRecon) host.game(), "beta_research_lab", 2)), true);
            assertTrue(until(host, 5, () -> host.top() instanceof MissionCompleteMode));
            host.run("key BACK");
            World world = world(host);
            assertTrue(until(host, 20, () -> host.top() instanceof LoadLevelMode
                    && world.getLevel().getClass().getSimpleName().equals("BetaResearchLab")));
            enterLevel(host);

            // On Mental a completed level tops nothing up, but it adds the completion bonus.
            host.game().invoke(() -> {
                world.getPlayer().setHealth(50);
                world.getPlayer().setShields(0);
            }, true);
            int score = world.getPlayer().getScore();
            explodeAll(host, "RESEARCH");
            assertTrue("no Victory", until(host, 15, () -> host.top() instanceof VictoryMode));
            assertTrue(world.getPlayer().getHealth() <= 50);
            assertTrue(world.getPlayer().getScore() >= score + 3000);
            assertTrue(until(host, 5, () -> host.findVisible("VictoryScreen") != null));
            host.run("key BACK");
            assertTrue("no name dialog", until(host, 10, () -> host.showingDialog() != null));
            assertEquals("New High Score", Host.dialogTitle(host.showingDialog()));
            assertTrue(host.top() instanceof EnterHighScoreMode);

            // An empty name asks again.
            host.run("dialog ");
            assertTrue("the empty name was taken", until(host, 5, () -> host.showingDialog() != null));
            assertTrue(host.top() instanceof EnterHighScoreMode);

            host.run("dialog Ace");
            assertTrue("no high-score page", until(host, 10, () -> host.top() instanceof HighScoreMode));
            assertNull(host.showingDialog());
            List<Mode> modes = host.modes();
            assertTrue(modes.get(modes.size() - 2) instanceof MainMenuMode);
            assertTrue(until(host, 5, () -> host.screen().contains("\"Ace\"")));
            String screen = host.screen();
            assertTrue(screen, screen.contains("Mental"));
            assertTrue(screen, screen.contains("BETA"));
            assertTrue("no file a", new File(RuntimeEnvironment.getApplication().getFilesDir(), "a").isFile());
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void thePlayersDeathEndsInGameOverWithTheScore() throws Exception {
        try (Host host = new Host().start()) {
            startMission(host, "survival", 0, -1);
            enterLevel(host);
            World world = world(host);
            Player player = world.getPlayer();
            // Enemies come and fire at the player.
            assertTrue("no enemy tank", until(host, 20, () -> world.getEnemyTanks().size() > 0));
            assertTrue("the player was never hit", until(host, 40, () -> player.getShields() < player.getMaxShields()));

            host.game().invoke(() -> player.onDamage(player.getShields() + player.getHealth()), true);
            assertTrue("no Game Over", until(host, 5, () -> host.top() instanceof GameOverMode));
            assertTrue(until(host, 5, () -> host.screen().contains("\"Game Over\"")));
            // Each tap skips a stage (the title's fade-in, then the wait for the summary): the score shows.
            for (int taps = 0; taps < 2 && !host.screen().contains("\"Score:\""); taps++) {
                host.run("tap 400 240");
            }
            assertTrue(host.screen(), host.screen().contains("\"Score:\""));
            assertTrue(host.top() instanceof GameOverMode);

            // A score of 0 is no high score: no name dialog, back to the main menu.
            host.run("key BACK");
            assertTrue("not back at the main menu", until(host, 10, () -> host.top() instanceof MainMenuMode));
            assertNull(host.showingDialog());
            assertEquals(List.of(), host.crashes());
        }
    }

    @Test
    public void holdTheFortFailsWhenEveryFuelTankFallsAndTheTanksTurnOnThePlayer() throws Exception {
        try (Host host = new Host().start()) {
            startMission(host, "hold_fort", 2, -1);
            enterLevel(host);
            World world = world(host);
            Player player = world.getPlayer();
            assertTrue("no enemy tank", until(host, 20, () -> world.getEnemyTanks().size() > 0));
            Entity tank = world.getEnemyTanks().get(0);
            assertEquals("UTILITY_02", tank.getTarget().getDefine().typeName);

            explodeAll(host, "UTILITY_02");
            assertTrue("no Mission Failed", until(host, 5, () -> host.screen().contains("\"Mission Failed\"")));
            assertTrue(until(host, 5, () -> host.screen().contains("\"All fuel tanks destroyed!\"")));
            assertEquals(player, tank.getTarget());
            assertTrue("no Game Over", until(host, 15, () -> host.top() instanceof GameOverMode));
            assertEquals(List.of(), host.crashes());
        }
    }

    // ==========================================================================================

    /** Main menu → Play → New game → (next x pages) → mission [→ difficulty]; waits for the briefing. */
    private static void startMission(Host host, String mission, int pages, int difficulty) {
        tapWhenShown(host, "play");
        tapWhenShown(host, "new");
        for (int i = 0; i < pages; i++) {
            tapWhenShown(host, "next");
        }
        assertTrue("mission " + mission + " not on screen", until(host, 10, () -> fullyOnScreen(host.findVisible(mission))));
        host.run("tap " + mission);
        if (difficulty >= 0) {
            assertTrue(until(host, 10, () -> host.top() instanceof SelectDifficultyMode));
            host.step(0.5);
            host.run("tap 400 " + DIFFICULTY_Y[difficulty]);
        }
        assertTrue("no level loading", until(host, 10, () -> host.top() instanceof LoadLevelMode));
        assertTrue("no Skip button", until(host, 30, () -> host.findVisible("skip") != null));
    }

    /** Skips the briefing and waits for the game to run. */
    private static void enterLevel(Host host) {
        assertTrue("no Skip button", until(host, 30, () -> host.findVisible("skip") != null));
        host.run("tap skip");
        assertTrue("the level did not start", until(host, 10, () -> host.top() instanceof GameMode
                && host.top().getModeState() == Mode.MODESTATE_RUNNING && host.findVisible("GamePad") != null));
    }

    /** Makes every live building of this type explode through its own damage, on the update thread. */
    private static void explodeAll(Host host, String typeName) throws InterruptedException {
        AtomicInteger n = new AtomicInteger();
        host.game().invoke(() -> {
            EntityList list = ((TankRecon) host.game()).getWorld().getBuildings();
            for (int i = list.size() - 1; i >= 0; i--) {
                Entity e = list.get(i);
                if (e.isFlagEnabled(Entity.FLAG_ALIVE) && typeName.equals(e.getDefine().typeName)) {
                    e.onDamage(e.getShields() + e.getHealth());
                    n.incrementAndGet();
                }
            }
        }, true);
        assertTrue("no " + typeName + " to explode", n.get() > 0);
    }

    private static void tapWhenShown(Host host, String id) {
        assertTrue("no window " + id + "\n" + host.screen(), until(host, 15, () -> fullyOnScreen(host.findVisible(id))));
        host.step(0.3);
        host.run("tap " + id);
    }

    private static boolean fullyOnScreen(Window w) {
        return w != null && w.getPos().x >= 0 && w.getPos().x + w.getWidth() <= Host.WIDTH;
    }

    private static World world(Host host) {
        World world = ((TankRecon) host.game()).getWorld();
        assertNotNull(world);
        return world;
    }

    private static String number(Host host, String id) {
        Window w = host.findVisible(id);
        Object n = w == null ? null : Host.field(w, "m_Number");
        return n == null ? null : n.toString();
    }

    /** Steps the host until the condition holds, at most maxSeconds of real time. */
    private static boolean until(Host host, double maxSeconds, BooleanSupplier cond) {
        long end = System.nanoTime() + (long) (maxSeconds * 1e9);
        while (System.nanoTime() < end) {
            if (host.processDeath() != null) {
                throw new AssertionError("the app's process died: " + host.processDeath());
            }
            if (cond.getAsBoolean()) {
                return true;
            }
            host.step(0.2);
        }
        return cond.getAsBoolean();
    }
}
