/*
 * Checks start-up under a Host: a fresh start runs one second without crash, with only the four
 * start modes stacked and live update and render threads; a start from an APK without splash.atlas
 * shows the critical error dialog with a single QUIT button that finishes the activity. BadInstall
 * is opened before the Host so the boot reads the altered assets, and try-with-resources closes
 * the host first, then restores the install.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.widget.Button;

import com.syvolor.odin.mode.Mode;
import com.syvolor.tanks.modes.LicenseMode;
import com.syvolor.tanks.modes.LoadingMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.SplashScreenMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the game comes up under the host, and a bad install ends in the critical error. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theGameStarts() {
        try (Host host = new Host().start()) {
            // A single one-second step lets the start sequence run before anything is checked.
            host.step(1.0);
            assertEquals("uncaught exceptions", List.of(), host.crashes());
            assertNull(host.processDeath());
            assertFalse(host.isFinished());
            // Game.onAppCreate has run: TankRecon's start modes are on the stack.
            List<Mode> modes = host.modes();
            assertFalse("mode stack is empty", modes.isEmpty());
            // Each stacked mode must be one of the four start modes; their order is not checked.
            for (Mode m : modes) {
                assertTrue("unexpected mode " + m.getClass().getName(), m instanceof LicenseMode
                        || m instanceof LoadingMode || m instanceof SplashScreenMode || m instanceof MainMenuMode);
            }
            assertNotNull(host.updateThread());
            assertTrue(host.updateThread().isAlive());
            assertNotNull(host.game().getUI());
            // The null check comes first so a missing thread fails with this message rather than a
            // NullPointerException.
            assertTrue("the render thread ended", host.renderThread() != null && host.renderThread().isAlive());
        }
    }

    @Test
    public void aMissingDataFileShowsTheCriticalErrorAndQuitFinishes() throws IOException {
        // An install whose APK lacks splash.atlas, the first file the boot loads.
        try (BadInstall bad = new BadInstall("splash.atlas"); Host host = new Host().start()) {
            // At most 600 steps of 0.1 s, ending early once a dialog shows or the process dies.
            for (int i = 0; i < 600 && host.showingDialog() == null && host.processDeath() == null; i++) {
                host.step(0.1);
            }
            Dialog d = host.showingDialog();
            assertNotNull("no dialog; crashes " + host.crashes(), d);
            assertEquals("Critical Error: file not found!", Host.dialogTitle(d));
            List<String> buttons = new ArrayList<>();
            for (Button b : Host.dialogButtons(d)) {
                buttons.add(b.getText().toString());
            }
            assertEquals(List.of("QUIT"), buttons);
            assertFalse(host.isFinished());
            // The missing file must end in the dialog, not in a process death.
            assertNull("the process died: " + host.processDeath(), host.processDeath());

            // Taps the dialog's QUIT button by its label.
            host.run("alert QUIT");
            assertTrue("QUIT did not finish the activity", host.isFinished());
            assertEquals("uncaught exceptions", List.of(), host.crashes());
        }
    }

    /**
     * Replaces the installed APK (the app's ApkAssets, from which Robolectric reads assets) with
     * a copy lacking one asset, until closed. If the APK lacks it already (data files not all
     * generated yet), the install stays as it is.
     */
    private static final class BadInstall implements AutoCloseable {
        private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        /**
         * Captured at construction; close puts this same array back.
         */
        private final ApkAssets[] installed = assets.getApkAssets();
        private final File apk;

        BadInstall(String missingAsset) throws IOException {
            int app = -1;
            // If several paths end in .apk, the last one is replaced.
            for (int i = 0; i < installed.length; i++) {
                if (installed[i].getAssetPath().endsWith(".apk")) {
                    app = i;
                }
            }
            assertTrue("no app APK among the asset paths", app >= 0);
            // deleteOnExit backs up the delete in close when the test ends early.
            apk = File.createTempFile("tanks-without-" + missingAsset, ".apk");
            apk.deleteOnExit();
            boolean removed = false;
            try (ZipFile in = new ZipFile(installed[app].getAssetPath());
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
                for (Enumeration<? extends ZipEntry> en = in.entries(); en.hasMoreElements();) {
                    ZipEntry e = en.nextElement();
                    // Entries in an APK carry the "assets/" prefix in their names.
                    if (e.getName().equals("assets/" + missingAsset)) {
                        removed = true;
                        continue;
                    }
                    // A fresh entry keeps the source's compressed size out of the copy, which
                    // ZipOutputStream recompresses; STORED entries instead need size, compressed
                    // size and CRC set before putNextEntry, or it throws.
                    ZipEntry copy = new ZipEntry(e.getName());
                    if (e.getMethod() == ZipEntry.STORED) {
                        copy.setMethod(ZipEntry.STORED);
                        copy.setSize(e.getSize());
                        copy.setCompressedSize(e.getSize());
                        copy.setCrc(e.getCrc());
                    }
                    out.putNextEntry(copy);
                    try (InputStream data = in.getInputStream(e)) {
                        data.transferTo(out);
                    }
                    out.closeEntry();
                }
            }
            // With the asset already absent, no array is swapped; close still restores the
            // original array and deletes the copy.
            if (!removed) {
                return;
            }
            ApkAssets[] bad = installed.clone();
            // Only the app's entry changes; the other asset paths stay loaded as they were.
            bad[app] = ApkAssets.loadFromPath(apk.getPath());
            assets.setApkAssets(bad, true);
        }

        @Override
        public void close() {
            assets.setApkAssets(installed, true);
            apk.delete();
        }
    }
}
