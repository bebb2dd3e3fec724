package com.syvolor.tanks;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric and runs the script file named by the system property
 * "script" through {@link Host}, printing the game's log, each command and the screen.
 * Not a *Test, so it runs only when asked:
 * {@code mvn -q test -Dtest=Launcher -Dscript=scripts/example.txt -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        assertNotNull("no script: give -Dscript=<file>", script);
        File file = new File(script);
        if (!file.isAbsolute() && !file.exists() && System.getProperty("basedir") != null) {
            file = new File(System.getProperty("basedir"), script);
        }
        assertTrue("script not found: " + file, file.isFile());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

        try (Host host = new Host(System.out)) {
            System.out.println("=== start: TanksActivity, " + Host.WIDTH + "x" + Host.HEIGHT + ", script " + file);
            host.start();
            for (String line : lines) {
                host.run(line);
            }
            System.out.println("=== end of script" + (host.processDeath() == null ? ""
                    : "; the app's process died: " + host.processDeath()));
        }
    }
}
