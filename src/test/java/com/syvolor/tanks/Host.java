package com.syvolor.tanks;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bda.controller.Controller;
import com.syvolor.odin.Game;
import com.syvolor.odin.android.AndroidCanvas;
import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.androidpaid.TanksActivity;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part for TanksActivity under Robolectric, and no more. It builds the activity,
 * grants the manifest's permissions, gives a device id, routes android.util.Log to the output,
 * sizes the surface (landscape 800x480), gives window focus, keeps the main looper running in
 * small real-time steps while the game's own threads run, and delivers input from script lines.
 * Like Android's runtime it logs uncaught exceptions ("FATAL EXCEPTION"), ends the process when
 * the app's crash handler hands a crash on, and treats a main thread blocked for 5 s as an ANR.
 * The renderer draws nothing, so {@link #screen()} says what is on screen: the game's mode
 * stack, the visible windows of its UI tree and any showing Android dialog.
 *
 * <p>Use inside a Robolectric test (main looper in the default PAUSED mode):
 * {@code try (Host host = new Host().start()) { host.run("wait 3"); ... }}.
 */
public class Host implements AutoCloseable {

    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;
    public static final String QUALIFIERS = "w800dp-h480dp-land-mdpi";
    public static final String DEVICE_ID = "355000000000001";

    /** Main-looper step while waiting, in milliseconds of real time. */
    private static final int STEP_MS = 10;
    /** How long a tap's finger stays down, a pad button stays pressed, a key stays down. */
    private static final double TAP_HOLD_S = 0.1;
    private static final double PAD_HOLD_S = 0.2;
    private static final double KEY_HOLD_S = 0.05;
    /** Time given to the game after each input command. */
    private static final double SETTLE_S = 0.2;
    /** A call into the app that keeps the main thread this long is an ANR. */
    private static final long ANR_MS = 5000;

    private final PrintStream out;
    private final long startNanos = System.nanoTime();
    private final Thread mainThread = Thread.currentThread();

    private ActivityController<TanksActivity> controller;
    private TanksActivity activity;
    private final List<Thread> renderThreads = Collections.synchronizedList(new ArrayList<>());

    private boolean created;     // onCreate done, onDestroy not yet
    private boolean started;     // between onStart and onStop
    private boolean resumed;     // between onResume and onPause
    private boolean surface;     // surface created and sized
    private boolean focus;       // the activity's window has focus
    private boolean dialogFocus; // a dialog's window has taken the focus
    private boolean focusTaken;  // another window (e.g. the notification shade) has the focus

    // The runtime around the app: crash handling and the main-thread watchdog.
    private AppRuntime runtime;                         // the default uncaught-exception handler
    private final java.util.Set<Thread> earlierThreads = // threads alive before this start
            Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile String processDeath;               // why the app's process died, or null
    private final List<String> crashes = Collections.synchronizedList(new ArrayList<>());
    private volatile long mainBusySince;                // nanoTime a call into the app began, or 0
    private volatile String mainBusyWhat;
    private Thread watchdog;

    // What the host has reported already.
    private boolean reportedFinished;
    private boolean lastVibrating;
    private long lastVibrateMs;
    private final Map<Dialog, Boolean> reportedDialogs = new IdentityHashMap<>();
    private java.util.function.Consumer<TanksActivity> beforeCreate; // see beforeCreate()
    private String lastMusic;

    // The held finger of press/release (pointer id 0), in surface pixels.
    private boolean fingerDown;
    private float fingerX, fingerY;
    private long fingerDownTime;

    public Host() {
        this(System.out);
    }

    public Host(PrintStream out) {
        this.out = out;
    }

    /** Output that goes to System.out and is also kept in copy, for a test to read. */
    public static PrintStream tee(java.io.ByteArrayOutputStream copy) {
        return new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                copy.write(b);
                System.out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                copy.write(b, off, len);
                System.out.write(b, off, len);
            }
        }, true, java.nio.charset.StandardCharsets.UTF_8);
    }

    // ==========================================================================================
    // Start and stop

    /** Builds, sizes and focuses the activity: the game's onAppCreate has run when this returns. */
    public Host start() {
        ShadowLog.stream = out;
        RuntimeEnvironment.setQualifiers(QUALIFIERS);
        Application app = RuntimeEnvironment.getApplication(); // TanksApplication, from the manifest
        installRuntimeHandlers();
        grantManifestPermissions(app);
        phoneIdentity(app);
        mediaLibrary(app);
        Controller.setConnected(false); // the pad stand-in is static: no pad is left over from an earlier start
        build(null);
        return this;
    }

    /**
     * The phone's media library: the MediaStore stand-in (stubs/com/android/providers/media)
     * answers for authority "media", and each of its tracks gets media info (its duration) so
     * that MediaPlayer can prepare and play it.
     */
    private void mediaLibrary(Context context) {
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
        android.content.ContentResolver cr = context.getContentResolver();
        try (android.database.Cursor lists = cr.query(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            while (lists != null && lists.moveToNext()) {
                long id = lists.getLong(lists.getColumnIndexOrThrow("_id"));
                try (android.database.Cursor t = cr.query(android.provider.MediaStore.Audio.Playlists.Members
                        .getContentUri("external", id), null, null, null, null)) {
                    while (t != null && t.moveToNext()) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getString(t.getColumnIndexOrThrow("_data"))),
                                new ShadowMediaPlayer.MediaInfo(t.getInt(t.getColumnIndexOrThrow("duration")), 0));
                    }
                }
            }
        }
    }

    /**
     * A test's hook, run on each new activity (also after recreate) once it is constructed and
     * before its onCreate: e.g. to set a key in the game's config. Call before start().
     */
    public Host beforeCreate(java.util.function.Consumer<TanksActivity> hook) {
        this.beforeCreate = hook;
        return this;
    }

    private void build(Bundle savedState) {
        controller = Robolectric.buildActivity(TanksActivity.class);
        activity = controller.get();
        phoneIdentity(activity); // the activity's context has its own system services
        if (beforeCreate != null) {
            beforeCreate.accept(activity);
        }
        onMain("onCreate/onStart/onResume", () -> {
            if (savedState == null) {
                controller.setup();
            } else {
                controller.setup(savedState);
            }
        });
        if (processDeath != null || activity.getCanvas() == null) {
            print("(the activity did not come up" + (processDeath == null ? ")" : ": " + processDeath + ")"));
            return;
        }
        created = started = resumed = true;
        renderThreads.add(renderThread());
        idle();
        layoutSurface();
        surfaceUp();
        updateFocus();
        step(SETTLE_S);
    }

    /** Pauses, stops and destroys the activity, and ends the game's threads. */
    @Override
    public void close() {
        if (controller == null) {
            return;
        }
        try {
            destroyActivity(null);
        } finally {
            // The process ends here. The render thread has no shutdown of its own.
            stopAppThreads(true);
            controller = null;
            restoreRuntimeHandlers();
        }
    }

    private void grantManifestPermissions(Application app) {
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("package not installed: " + app.getPackageName(), e);
        }
    }

    /** A device id (AndroidDeviceInfo) and an accelerometer (AndroidAccelerometer). */
    private void phoneIdentity(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE_ID);
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // The media volume at its maximum, so what the game asks for is what is played.
        android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);
    }

    // ==========================================================================================
    // The runtime around the app

    /**
     * The Android runtime's part in crash handling, installed once as the JVM's default
     * uncaught-exception handler. As on Android, a crash is logged ("FATAL EXCEPTION") before
     * the app's own handler sees it (ACRA, installed by TanksApplication), and the process ends
     * when the app's handler hands the crash on to the handler it found when it was installed.
     * Under Robolectric there was none (ACRA would throw a NullPointerException there), so the
     * runtime puts its own in that place. Crashes of threads from a dead or earlier process (the
     * same JVM runs several) go nowhere, as they would on a phone.
     */
    private static final class AppRuntime implements Thread.UncaughtExceptionHandler {
        final Thread.UncaughtExceptionHandler app; // the app's handler, found at install
        volatile Host host;                       // the running host, or null
        final Thread.UncaughtExceptionHandler kill = (thread, e) -> {
            Host h = host;
            if (h != null) {
                h.handedOn(thread, e);
            }
        };

        AppRuntime(Thread.UncaughtExceptionHandler app) {
            this.app = app;
        }

        static AppRuntime install() {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            if (current instanceof AppRuntime) {
                return (AppRuntime) current;
            }
            AppRuntime r = new AppRuntime(current);
            if (current != null) {
                r.chain(current);
            }
            Thread.setDefaultUncaughtExceptionHandler(r);
            return r;
        }

        /** The app's handler passes crashes on through a field: point it at the runtime's kill. */
        private void chain(Thread.UncaughtExceptionHandler appHandler) {
            for (Class<?> c = appHandler.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == Thread.UncaughtExceptionHandler.class && !Modifier.isStatic(f.getModifiers())) {
                        try {
                            f.setAccessible(true);
                            Object next = f.get(appHandler);
                            if (next == null || next.getClass().getName().startsWith(Host.class.getName())) {
                                f.set(appHandler, kill);
                            }
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            System.out.println("(host: cannot chain the app's crash handler: " + e + ")");
                        }
                        return;
                    }
                }
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            Host h = host;
            if (h == null || h.processDeath != null || h.earlierThreads.contains(thread)) {
                PrintStream out = h == null ? System.out : h.out;
                out.println("(uncaught " + e + " in thread \"" + thread.getName() + "\" of a dead process)");
                return;
            }
            h.crashes.add(e + " in thread \"" + thread.getName() + "\"");
            synchronized (h.out) {
                h.out.println("E/AndroidRuntime: FATAL EXCEPTION: " + thread.getName());
                e.printStackTrace(h.out);
            }
            (app != null ? app : kill).uncaughtException(thread, e);
        }
    }

    /** The app's crash handler has handed a crash on to the runtime: the process ends. */
    private void handedOn(Thread thread, Throwable e) {
        String first = crashes.isEmpty() ? null : crashes.get(0);
        String last = e + " in thread \"" + thread.getName() + "\"";
        die("uncaught " + (first == null || first.equals(last) ? last : first + " (handed on: " + last + ")"));
    }

    private void installRuntimeHandlers() {
        earlierThreads.addAll(Thread.getAllStackTraces().keySet());
        runtime = AppRuntime.install();
        runtime.host = this;
        watchdog = new Thread(this::watch, "host-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private void restoreRuntimeHandlers() {
        if (watchdog != null) {
            watchdog.interrupt();
            watchdog = null;
        }
        if (processDeath != null) {
            // Give the dead process's remaining threads (its crash reporter's) time to end.
            long end = System.nanoTime() + 3_000_000_000L;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!earlierThreads.contains(t) && !t.isDaemon() && t != Thread.currentThread()) {
                    try {
                        t.join(Math.max(1, (end - System.nanoTime()) / 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                    }
                }
            }
        }
        if (runtime != null && runtime.host == this) {
            runtime.host = null;
        }
        earlierThreads.clear();
    }

    /**
     * The main-thread watchdog: a call into the app that keeps the main thread waiting (not
     * running: this host may be slow) for 5 s is an ANR.
     */
    private void watch() {
        boolean reported = false;
        long blockedSince = 0;
        while (true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            long busy = mainBusySince;
            if (busy == 0) {
                reported = false;
                blockedSince = 0;
                continue;
            }
            long now = System.nanoTime();
            if (mainThread.getState() == Thread.State.RUNNABLE) {
                blockedSince = 0;
            } else if (blockedSince == 0) {
                blockedSince = now;
            }
            long ms = blockedSince == 0 ? 0 : (now - blockedSince) / 1_000_000;
            if (!reported && ms > ANR_MS && processDeath == null) {
                reported = true;
                StringBuilder sb = new StringBuilder();
                sb.append("E/ActivityManager: ANR: the main thread has been waiting for ").append(ms)
                        .append(" ms in ").append(mainBusyWhat).append('\n');
                sb.append(stack("main", mainThread));
                Thread ut = updateThread();
                if (ut != null) {
                    sb.append(stack("update", ut));
                }
                synchronized (renderThreads) {
                    for (Thread t : renderThreads) {
                        if (t != null) {
                            sb.append(stack("render", t));
                        }
                    }
                }
                synchronized (out) {
                    out.print(sb);
                }
                die("ANR in " + mainBusyWhat);
            }
            if (processDeath != null && (now - busy) / 1_000_000 > 500) {
                // The process is gone: take the main thread back from the app's code.
                mainThread.interrupt();
            }
        }
    }

    private static String stack(String label, Thread t) {
        StringBuilder sb = new StringBuilder();
        sb.append("  ").append(label).append(" thread \"").append(t.getName()).append("\" ")
                .append(t.getState()).append('\n');
        int shown = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            if (!e.getClassName().startsWith("java.lang.invoke.") && shown++ < 16) {
                sb.append("    at ").append(e).append('\n');
            }
        }
        return sb.toString();
    }

    /** The app's process has died: its threads stop, and from now on the host only reports. */
    private void die(String cause) {
        synchronized (this) {
            if (processDeath != null) {
                return;
            }
            processDeath = cause;
        }
        print("*** the app's process died: " + cause + " ***");
        stopAppThreads(false);
    }

    /** Ends the game's update and render threads, as the end of the process does. */
    private void stopAppThreads(boolean join) {
        List<Thread> threads;
        synchronized (renderThreads) {
            threads = new ArrayList<>(renderThreads);
        }
        Game game = game();
        Thread ut = updateThread();
        if (game != null && ut != null) {
            setField(game, "m_bKill", true);
            threads.add(ut);
        }
        for (Thread t : threads) {
            if (t != null && t != Thread.currentThread()) {
                t.interrupt();
            }
        }
        if (!join) {
            return;
        }
        for (Thread t : threads) {
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
                if (t.isAlive()) {
                    print("(thread \"" + t.getName() + "\" did not end: " + t.getState() + ")");
                }
            }
        }
    }

    /** The uncaught exceptions so far ("exception in thread \"name\""), first first. */
    public List<String> crashes() {
        synchronized (crashes) {
            return new ArrayList<>(crashes);
        }
    }

    /** Why the app's process died (crash or ANR), or null while it lives. */
    public String processDeath() {
        return processDeath;
    }

    /** Runs a call into the app on the main thread under the ANR watchdog. */
    private void onMain(String what, Runnable r) {
        if (processDeath != null) {
            return;
        }
        mainBusyWhat = what;
        mainBusySince = System.nanoTime();
        try {
            r.run();
        } finally {
            mainBusySince = 0;
            Thread.interrupted(); // an ANR's interrupt ends here
        }
    }

    // ==========================================================================================
    // Window, surface, focus, lifecycle

    private SurfaceView surfaceView() {
        return ((AndroidCanvas) activity.getCanvas()).getView();
    }

    public Thread renderThread() {
        Object device = activity.getGraphicsDevice();
        Object thread = device == null ? null : field(device, "m_Thread");
        return thread instanceof Thread ? (Thread) thread : null;
    }

    /** The window is 800x480 and the SurfaceView fills it; lay it out again if it does not. */
    private void layoutSurface() {
        SurfaceView view = surfaceView();
        if (view.getWidth() != WIDTH || view.getHeight() != HEIGHT) {
            View root = view.getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, WIDTH, HEIGHT);
        }
        if (view.getWidth() != WIDTH || view.getHeight() != HEIGHT) {
            print("(host: the SurfaceView is " + view.getWidth() + "x" + view.getHeight() + ", not "
                    + WIDTH + "x" + HEIGHT + ")");
        }
    }

    private List<SurfaceHolder.Callback> surfaceCallbacks() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView()).getFakeSurfaceHolder();
        return new ArrayList<>(holder.getCallbacks());
    }

    private void surfaceUp() {
        if (surface || processDeath != null) {
            return;
        }
        final SurfaceHolder holder = surfaceView().getHolder();
        int requested = shadowOf(surfaceView()).getFakeSurfaceHolder().getRequestedFormat();
        final int format = requested == 0 ? PixelFormat.RGB_565 : requested;
        onMain("surfaceCreated/surfaceChanged", () -> {
            for (SurfaceHolder.Callback cb : surfaceCallbacks()) {
                cb.surfaceCreated(holder);
            }
            for (SurfaceHolder.Callback cb : surfaceCallbacks()) {
                cb.surfaceChanged(holder, format, WIDTH, HEIGHT);
            }
        });
        surface = true;
    }

    private void surfaceDown() {
        if (!surface) {
            return;
        }
        final SurfaceHolder holder = surfaceView().getHolder();
        onMain("surfaceDestroyed", () -> {
            for (SurfaceHolder.Callback cb : surfaceCallbacks()) {
                cb.surfaceDestroyed(holder);
            }
        });
        surface = false;
    }

    private void setFocus(boolean has) {
        if (focus != has && processDeath == null) {
            focus = has;
            onMain("onWindowFocusChanged(" + has + ")", () -> controller.windowFocusChanged(has));
        }
    }

    /** The activity's window has the focus while it is resumed and no dialog window has it. */
    private void updateFocus() {
        if (!created || processDeath != null) {
            return;
        }
        boolean dialog = showingDialog() != null;
        if (dialog != dialogFocus) {
            dialogFocus = dialog;
            print(dialog ? "(focus: the dialog's window)" : "(focus: back to the activity)");
        }
        setFocus(resumed && surface && !dialogFocus && !focusTaken);
    }

    /**
     * Another window (e.g. the pulled-down notification shade) takes the window focus (false)
     * or gives it back (true) while the activity stays resumed.
     */
    public void windowFocus(boolean has) {
        focusTaken = !has;
        updateFocus();
        step(SETTLE_S);
    }

    private void toBackground() {
        if (!created || !started) {
            print("(not in the foreground)");
            return;
        }
        if (resumed) {
            onMain("onPause", () -> controller.pause());
            resumed = false;
        }
        setFocus(false);
        surfaceDown();
        onMain("onStop", () -> controller.stop());
        started = false;
        idle();
    }

    private void toForeground() {
        if (!created || started) {
            print("(not in the background)");
            return;
        }
        onMain("onRestart/onStart", () -> controller.restart());
        started = true;
        onMain("onResume", () -> controller.resume());
        resumed = true;
        idle();
        surfaceUp();
        updateFocus();
    }

    private void destroyActivity(Bundle outState) {
        if (!created) {
            return;
        }
        setFocus(false);
        if (resumed) {
            onMain("onPause", () -> controller.pause());
            resumed = false;
        }
        surfaceDown();
        if (started) {
            onMain("onStop", () -> controller.stop());
            started = false;
        }
        if (outState != null) {
            onMain("onSaveInstanceState", () -> controller.saveInstanceState(outState));
        }
        onMain("onDestroy", () -> controller.destroy());
        created = false;
        idle();
    }

    private void recreate() {
        fingerDown = false;
        Bundle state = new Bundle();
        destroyActivity(state);
        if (processDeath != null) {
            return;
        }
        print("(activity destroyed; saved state keys: " + new ArrayList<>(state.keySet()) + ")");
        reportedFinished = false;
        build(state);
        print("(activity rebuilt from the saved state)");
    }

    // ==========================================================================================
    // The looper

    private void idle() {
        onMain("the main looper", ShadowLooper::idleMainLooper);
    }

    /** Keeps the main looper running for s seconds of real time while the game's threads run. */
    public void step(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            if (processDeath != null) {
                return;
            }
            onMain("the main looper", () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS)));
            observe();
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        } while (System.nanoTime() < end);
        observe();
    }

    /** Reports what the renderer cannot show: started activities, vibrations, finish, dialogs. */
    private void observe() {
        if (activity == null) {
            return;
        }
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            print("intent: " + intent.getAction() + " " + intent.getDataString());
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            print("intent: " + intent.getAction() + " " + intent.getDataString());
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            boolean vibrating = shadowOf(vibrator).isVibrating();
            long ms = shadowOf(vibrator).getMilliseconds();
            if (vibrating && (!lastVibrating || ms != lastVibrateMs)) {
                print("vibrate " + ms + " ms");
            }
            lastVibrating = vibrating;
            lastVibrateMs = ms;
        }
        observeMusic();
        if (activity.isFinishing() && !reportedFinished) {
            reportedFinished = true;
            print("activity finished");
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !reportedDialogs.containsKey(d)) {
                reportedDialogs.put(d, true);
                print("dialog shown: \"" + dialogTitle(d) + "\"");
            }
        }
        updateFocus();
    }

    /** Reports the music the game plays: track started, paused, stopped. */
    private void observeMusic() {
        Object device = activity.getAudioDevice();
        Object player = device == null ? null : field(device, "m_MusicPlayer");
        String now = null;
        if (player instanceof android.media.MediaPlayer) {
            ShadowMediaPlayer mp = shadowOf((android.media.MediaPlayer) player);
            Object path = mp.getDataSource() == null ? null : field(mp.getDataSource(), "dataSource");
            ShadowMediaPlayer.State st = mp.getState();
            if (st == ShadowMediaPlayer.State.STARTED) {
                now = String.format(Locale.ROOT, "playing %s (volume %.2f)", path, mp.getLeftVolume());
            } else if (st == ShadowMediaPlayer.State.PAUSED) {
                now = "paused " + path;
            } else if (st != ShadowMediaPlayer.State.END && st != ShadowMediaPlayer.State.STOPPED
                    && st != ShadowMediaPlayer.State.IDLE && st != ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
                return; // preparing: nothing to hear yet
            }
        }
        if (now == null ? lastMusic != null : !now.equals(lastMusic)) {
            print("music: " + (now == null ? "stopped" : now));
            lastMusic = now;
        }
    }

    /** What the music player does now ("playing PATH (volume V)", "paused PATH"), or null if silent. */
    public String music() {
        return lastMusic;
    }

    private void print(String s) {
        out.println(s);
    }

    // ==========================================================================================
    // Script

    /** Runs one script line, echoed as "> line", and prints what follows from it. */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.startsWith("#")) {
            print(trimmed);
            return;
        }
        print("> " + trimmed);
        String[] a = trimmed.split("\\s+");
        String cmd = a[0].toLowerCase(Locale.ROOT);
        if (processDeath != null && !cmd.equals("screen") && !cmd.equals("quit-check") && !cmd.equals("wait")) {
            print("(skipped: the app's process is dead)");
            return;
        }
        try {
            command(cmd, a, trimmed.substring(a[0].length()).trim());
        } catch (RuntimeException e) {
            print("! " + a[0] + ": " + e);
        }
    }

    private void command(String cmd, String[] a, String rest) {
        switch (cmd) {
            case "wait":
                step(Double.parseDouble(arg(a, 1)));
                break;
            case "screen":
                out.print(screen());
                break;
            case "tap":
                if (a.length >= 3 && isNumber(a[1]) && isNumber(a[2])) {
                    tap(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                } else {
                    float[] c = centreOf(arg(a, 1));
                    if (c != null) {
                        tap(c[0], c[1]);
                    }
                }
                break;
            case "press": {
                // press NAME [DX DY], or press X Y [DX DY] at a point (e.g. a slider's tab)
                boolean point = a.length >= 3 && isNumber(a[1]) && isNumber(a[2]);
                float[] c = point ? new float[] {Float.parseFloat(a[1]), Float.parseFloat(a[2])} : centreOf(arg(a, 1));
                int d = point ? 3 : 2;
                if (c != null) {
                    press(c[0], c[1], a.length > d ? Float.parseFloat(a[d]) : 0f, a.length > d + 1 ? Float.parseFloat(a[d + 1]) : 0f);
                }
                break;
            }
            case "release":
                release();
                break;
            case "key":
                key(arg(a, 1));
                break;
            case "pad":
                pad(arg(a, 1));
                break;
            case "axis":
                axis(Integer.parseInt(arg(a, 1)), Float.parseFloat(arg(a, 2)));
                break;
            case "trackball":
                trackball();
                break;
            case "tilt":
                tilt(Float.parseFloat(arg(a, 1)), Float.parseFloat(arg(a, 2)), Float.parseFloat(arg(a, 3)));
                break;
            case "dialog":
                dialog(rest);
                break;
            case "alert":
                alert(rest);
                break;
            case "background":
                toBackground();
                step(SETTLE_S);
                break;
            case "foreground":
                toForeground();
                step(SETTLE_S);
                break;
            case "recreate":
                recreate();
                break;
            case "quit-check":
                print("finished: " + isFinished());
                break;
            default:
                print("! unknown command: " + a[0]);
        }
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) {
            throw new IllegalArgumentException("missing argument " + i);
        }
        return a[i];
    }

    private static boolean isNumber(String s) {
        try {
            Float.parseFloat(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the activity has finished (Activity.isFinishing). */
    public boolean isFinished() {
        return activity != null && activity.isFinishing();
    }

    // ---- touch (AndroidCanvas listens on the SurfaceView; its pixels are the UI's pixels)

    private boolean blockedByDialog(String what) {
        Dialog d = showingDialog();
        if (d != null) {
            print("(" + what + ": the dialog \"" + dialogTitle(d) + "\" covers the game)");
            return true;
        }
        return false;
    }

    private void tap(float x, float y) {
        if (blockedByDialog("tap")) {
            return;
        }
        print("(tap at " + (int) x + " " + (int) y + ")");
        if (!fingerDown) {
            long down = SystemClock.uptimeMillis();
            touch(down, MotionEvent.ACTION_DOWN, new float[][] {{x, y}});
            step(TAP_HOLD_S);
            touch(down, MotionEvent.ACTION_UP, new float[][] {{x, y}});
        } else {
            // A second finger while the first is held (pointer index 1).
            int idx = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            float[][] both = {{fingerX, fingerY}, {x, y}};
            touch(fingerDownTime, MotionEvent.ACTION_POINTER_DOWN | idx, both);
            step(TAP_HOLD_S);
            touch(fingerDownTime, MotionEvent.ACTION_POINTER_UP | idx, both);
        }
        step(SETTLE_S);
    }

    private void press(float x, float y, float dx, float dy) {
        if (fingerDown) {
            release();
        }
        if (blockedByDialog("press")) {
            return;
        }
        fingerDownTime = SystemClock.uptimeMillis();
        fingerX = x;
        fingerY = y;
        touch(fingerDownTime, MotionEvent.ACTION_DOWN, new float[][] {{x, y}});
        fingerDown = true;
        step(0.05);
        if (dx != 0 || dy != 0) {
            final int moves = 4; // drag to the offset
            for (int i = 1; i <= moves; i++) {
                fingerX = x + dx * i / moves;
                fingerY = y + dy * i / moves;
                touch(fingerDownTime, MotionEvent.ACTION_MOVE, new float[][] {{fingerX, fingerY}});
                step(0.02);
            }
        }
        print("(finger held at " + (int) fingerX + " " + (int) fingerY + ")");
        step(SETTLE_S);
    }

    private void release() {
        if (!fingerDown) {
            print("(no finger is held)");
            return;
        }
        touch(fingerDownTime, MotionEvent.ACTION_UP, new float[][] {{fingerX, fingerY}});
        fingerDown = false;
        print("(finger lifted at " + (int) fingerX + " " + (int) fingerY + ")");
        step(SETTLE_S);
    }

    /** One touch event through the activity's window; points are in surface pixels. */
    private void touch(long downTime, int action, float[][] points) {
        int n = points.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        int[] loc = new int[2];
        surfaceView().getLocationInWindow(loc);
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0] + loc[0];
            coords[i].y = points[i][1] + loc[1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        final MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        onMain("dispatchTouchEvent", () -> activity.dispatchTouchEvent(ev));
        ev.recycle();
    }

    // ---- keys, pad, trackball, tilt

    private void key(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        int code = KeyEvent.keyCodeFromString(upper.startsWith("KEYCODE_") ? upper : "KEYCODE_" + upper);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            print("! key: unknown key " + name);
            return;
        }
        long down = SystemClock.uptimeMillis();
        final Dialog d = showingDialog();
        final boolean[] handled = new boolean[1];
        // The focused window gets the key: a showing dialog's, else the activity's.
        final KeyEvent downEv = new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0);
        onMain("dispatchKeyEvent", () -> handled[0] |= d != null ? d.dispatchKeyEvent(downEv) : activity.dispatchKeyEvent(downEv));
        step(KEY_HOLD_S);
        final KeyEvent upEv = new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0);
        onMain("dispatchKeyEvent", () -> handled[0] |= d != null ? d.dispatchKeyEvent(upEv) : activity.dispatchKeyEvent(upEv));
        if (d != null) {
            print("(key " + name + " went to the dialog \"" + dialogTitle(d) + "\"" + (handled[0] ? "" : ", not consumed") + ")");
        } else if (!handled[0]) {
            print("(key " + name + " not consumed by the app: it goes on to the system)");
        }
        step(SETTLE_S);
    }

    private static int padKey(String button) {
        switch (button.toUpperCase(Locale.ROOT)) {
            case "A": return 96;
            case "B": return 97;
            case "X": return 99;
            case "Y": return 100;
            case "L1": return 102;
            case "R1": return 103;
            case "START": return 108;
            case "SELECT": return 109;
            case "UP": return 19;
            case "DOWN": return 20;
            case "LEFT": return 21;
            case "RIGHT": return 22;
            default: return -1;
        }
    }

    private void pad(String what) {
        switch (what.toLowerCase(Locale.ROOT)) {
            case "connect":
                Controller.setConnected(true);
                break;
            case "disconnect":
                Controller.setConnected(false);
                break;
            default:
                int code = padKey(what);
                if (code < 0) {
                    print("! pad: unknown button " + what);
                    return;
                }
                Controller.setKey(code, true);
                step(PAD_HOLD_S);
                Controller.setKey(code, false);
        }
        step(SETTLE_S);
    }

    /**
     * Game axes 0 and 1 are MOGA axes 0 and 1 (left stick), game axis 2 is MOGA axis 11 and game
     * axis 3 MOGA axis 14 (AndroidMogaGamePad.getAxis); any other N is set as MOGA axis N.
     */
    private void axis(int n, float value) {
        Controller.setAxis(n == 2 ? 11 : n == 3 ? 14 : n, value);
        step(SETTLE_S);
    }

    private void trackball() {
        long t = SystemClock.uptimeMillis();
        final MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1f, 0f, 0);
        ev.setSource(InputDevice.SOURCE_TRACKBALL);
        final boolean[] handled = new boolean[1];
        onMain("dispatchTrackballEvent", () -> handled[0] = activity.dispatchTrackballEvent(ev));
        ev.recycle();
        print("(trackball moved 1 0" + (handled[0] ? "" : ", not consumed") + ")");
        step(SETTLE_S);
    }

    private void tilt(float x, float y, float z) {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (shadowOf(sm).getListeners().isEmpty()) {
            print("(tilt: no accelerometer listener is registered)");
        } else {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setValues(new float[] {x, y, z})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build());
        }
        step(SETTLE_S);
    }

    // ---- Android dialogs

    /** The showing dialog shown last, or null. */
    public Dialog showingDialog() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                found = d;
            }
        }
        return found;
    }

    public static String dialogTitle(Dialog d) {
        CharSequence t = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : shadowOf(d).getTitle();
        return t == null ? "" : t.toString();
    }

    public static List<Button> dialogButtons(Dialog d) {
        List<Button> list = new ArrayList<>();
        if (d instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    list.add(b);
                }
            }
        }
        return list;
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static EditText dialogInput(Dialog d) {
        return d == null || d.getWindow() == null ? null : findEditText(d.getWindow().getDecorView());
    }

    private void dialog(String text) {
        Dialog d = showingDialog();
        EditText edit = dialogInput(d);
        if (edit == null) {
            print("! dialog: no input dialog is showing");
            return;
        }
        List<Button> buttons = dialogButtons(d);
        if (buttons.isEmpty()) {
            print("! dialog: the input dialog has no button");
            return;
        }
        final Button b = buttons.get(0);
        print("(typed \"" + text + "\", pressed " + b.getText() + ")");
        onMain("the dialog", () -> {
            edit.setText(text);
            b.performClick();
        });
        idle();
        step(SETTLE_S);
    }

    private void alert(String buttonText) {
        Dialog d = showingDialog();
        if (d == null) {
            print("! alert: no dialog is showing");
            return;
        }
        for (final Button b : dialogButtons(d)) {
            if (b.getText().toString().equalsIgnoreCase(buttonText)) {
                onMain("the dialog's button", b::performClick);
                idle();
                step(SETTLE_S);
                return;
            }
        }
        print("! alert: no button \"" + buttonText + "\" on \"" + dialogTitle(d) + "\"");
    }

    // ==========================================================================================
    // The screen

    public TanksActivity activity() {
        return activity;
    }

    public Game game() {
        return activity == null ? null : activity.getGame();
    }

    /** The modes on the game's stack, bottom first (none before onAppCreate). */
    public List<Mode> modes() {
        List<Mode> list = new ArrayList<>();
        Game game = game();
        Object stack = game == null ? null : field(game, "m_ModeStack");
        Object top = game == null ? null : field(game, "m_ModeTop");
        if (!(stack instanceof Mode[]) || !(top instanceof Integer)) {
            return list;
        }
        Mode[] modes = (Mode[]) stack;
        for (int i = 0; i <= (Integer) top && i < modes.length; i++) {
            if (modes[i] != null) {
                list.add(modes[i]);
            }
        }
        return list;
    }

    /** The mode on top of the stack, or null. */
    public Mode top() {
        List<Mode> modes = modes();
        return modes.isEmpty() ? null : modes.get(modes.size() - 1);
    }

    /** The game's update thread, or null before onAppCreate and after onAppDestroy. */
    public Thread updateThread() {
        Game game = game();
        Object t = game == null ? null : field(game, "m_UpdateThread");
        return t instanceof Thread ? (Thread) t : null;
    }

    /** A thread's state and the game code it is in, e.g. "WAITING in Game.onUpdate:745". */
    private static String threadInfo(Thread t) {
        if (t == null) {
            return "none";
        }
        if (!t.isAlive()) {
            return "ended";
        }
        StringBuilder sb = new StringBuilder(t.getState().toString());
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.syvolor.")) {
                String cls = e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1);
                sb.append(" in ").append(cls).append('.').append(e.getMethodName()).append(':').append(e.getLineNumber());
                break;
            }
        }
        return sb.toString();
    }

    /** The screen as text: activity, threads, mode stack, visible windows, showing dialog. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        double t = (System.nanoTime() - startNanos) / 1e9;
        sb.append(String.format(Locale.ROOT, "--- screen %dx%d, %.1f s ---%n", WIDTH, HEIGHT, t));
        if (processDeath != null) {
            sb.append("process: DEAD (").append(processDeath).append(")\n");
        } else if (!crashes.isEmpty()) {
            sb.append("crashes: ").append(crashes()).append('\n');
        }
        sb.append("activity: ").append(activity == null ? "none" : lifecycle()).append('\n');
        Game game = game();
        sb.append("update thread: ").append(threadInfo(updateThread())).append('\n');
        sb.append("render thread: ").append(activity == null ? "none" : threadInfo(renderThread())).append('\n');
        List<Mode> modes = modes();
        sb.append("modes (bottom to top):").append(modes.isEmpty() ? " none" : "").append('\n');
        for (Mode m : modes) {
            int state = m.getModeState();
            sb.append("  ").append(m.getClass().getSimpleName()).append(" \"").append(m.getModeName())
                    .append("\" ").append(state == Mode.MODESTATE_RUNNING ? "running"
                            : state == Mode.MODESTATE_LOST_FOCUS ? "covered" : state == Mode.MODESTATE_STOPPED ? "not started" : "state " + state)
                    .append('\n');
        }
        UI ui = game == null ? null : game.getUI();
        if (ui == null) {
            sb.append("windows: none\n");
        } else {
            sb.append("windows (class id \"text\" x y w h):\n");
            try {
                describe(sb, ui, 1);
            } catch (RuntimeException e) {
                sb.append("  (the UI changed while it was read: ").append(e).append(")\n");
            }
        }
        world(sb, game);
        Dialog d = showingDialog();
        if (d != null) {
            sb.append("dialog: \"").append(dialogTitle(d)).append("\"\n");
            if (d instanceof AlertDialog) {
                CharSequence msg = shadowOf((AlertDialog) d).getMessage();
                if (msg != null) {
                    sb.append("  message: ").append(msg.toString().replace("\n", "\n           ")).append('\n');
                }
            }
            EditText edit = dialogInput(d);
            if (edit != null) {
                sb.append("  input: \"").append(edit.getText()).append("\"\n");
            }
            sb.append("  buttons:");
            for (Button b : dialogButtons(d)) {
                sb.append(" [").append(b.getText()).append(']');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The world the renderer cannot show: the player and the live entities of each list. */
    private static void world(StringBuilder sb, Game game) {
        if (!(game instanceof TankRecon) || ((TankRecon) game).getWorld() == null) {
            return;
        }
        try {
            com.syvolor.tanks.world.World world = ((TankRecon) game).getWorld();
            com.syvolor.tanks.world.entities.Player p = world.getPlayer();
            com.syvolor.tanks.missions.Level level = world.getLevel();
            sb.append("world: level ").append(level == null ? "none" : level.getClass().getSimpleName());
            if (p != null) {
                float[] e = p.getLocal().e;
                sb.append(String.format(Locale.ROOT, "; player at (%.0f, %.0f) heading %.2f, health %d/%d, shields %d/%d, score %d",
                        e[12], e[13], p.getHeading(), p.getHealth(), p.getMaxHealth(), p.getShields(), p.getMaxShields(), p.getScore()));
            }
            sb.append("\n  live: buildings ").append(world.getBuildings().size())
                    .append(", obstacles ").append(world.getObstacles().size())
                    .append(", pickups ").append(world.getPickups().size())
                    .append(", tanks ").append(world.getEnemyTanks().size())
                    .append(", planes ").append(world.getEnemyPlanes().size())
                    .append(", helicopters ").append(world.getEnemyHelicopters().size())
                    .append(", towers ").append(world.getEnemyTowers().size())
                    .append(", enemy bullets ").append(world.getEnemyBullets().size())
                    .append(", player bullets ").append(world.getPlayerBullets().size())
                    .append(", exploding ").append(world.getExploding().size()).append('\n');
        } catch (RuntimeException e) {
            sb.append("  (the world changed while it was read: ").append(e).append(")\n");
        }
    }

    private String lifecycle() {
        if (processDeath != null) {
            return "gone with its process";
        }
        StringBuilder s = new StringBuilder();
        s.append(!created ? "destroyed" : resumed ? "resumed" : started ? "paused" : "stopped");
        s.append(focus ? ", focused" : ", no focus");
        if (activity.isFinishing()) {
            s.append(", finishing");
        }
        return s.toString();
    }

    private void describe(StringBuilder sb, Window w, int depth) {
        if (!w.isVisible()) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(w.getClass().getSimpleName()).append(' ').append(w.getID() == null ? "-" : w.getID());
        String text = textOf(w);
        if (text != null) {
            sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
        }
        sb.append(' ').append(w.getPos().x).append(' ').append(w.getPos().y)
                .append(' ').append(w.getWidth()).append(' ').append(w.getHeight());
        if (w.getWidth() > 0 && w.getHeight() > 0 && !onScreen(w)) {
            sb.append(" (off screen)");
        }
        sb.append('\n');
        int n = w.getNumChildren();
        for (int i = 0; i < n; i++) {
            describe(sb, w.getChild(i), depth + 1);
        }
    }

    /** The text, number, check mark or value a window shows, if it shows one. */
    private static String textOf(Window w) {
        if (w instanceof TextWindow) {
            return ((TextWindow) w).getText();
        }
        Object number = field(w, "m_Number");
        if (number instanceof Integer) {
            return String.valueOf(number);
        }
        Object checked = call(w, "isChecked");
        if (checked instanceof Boolean) {
            return (Boolean) checked ? "[x]" : "[ ]";
        }
        Object value = call(w, "getValue");
        if (value instanceof Number) {
            return "value " + value;
        }
        return null;
    }

    private static boolean onScreen(Window w) {
        int x = w.getPos().x, y = w.getPos().y;
        return x < WIDTH && y < HEIGHT && x + w.getWidth() > 0 && y + w.getHeight() > 0;
    }

    /** Centre, in surface pixels, of the topmost visible on-screen window with this id, or null. */
    public float[] centreOf(String id) {
        Window w = findVisible(id);
        if (w == null) {
            print("! no visible window \"" + id + "\"");
            return null;
        }
        if (!onScreen(w)) {
            print("! window \"" + id + "\" is off screen at " + w.getPos().x + " " + w.getPos().y);
            return null;
        }
        float x = Math.max(0, Math.min(WIDTH - 1, w.getPos().x + w.getWidth() / 2f));
        float y = Math.max(0, Math.min(HEIGHT - 1, w.getPos().y + w.getHeight() / 2f));
        return new float[] {x, y};
    }

    /**
     * The topmost visible window (it and all its parents visible) with this id, on screen if
     * one is, or null.
     */
    public Window findVisible(String id) {
        Game game = game();
        UI ui = game == null ? null : game.getUI();
        if (ui == null) {
            return null;
        }
        Window[] found = new Window[2]; // [0] on screen, [1] any
        findVisible(ui, id, found);
        return found[0] != null ? found[0] : found[1];
    }

    private static void findVisible(Window w, String id, Window[] found) {
        if (!w.isVisible()) {
            return;
        }
        if (id.equals(w.getID())) {
            // A later window is drawn, and hit, over an earlier one.
            found[1] = w;
            if (onScreen(w)) {
                found[0] = w;
            }
        }
        int n = w.getNumChildren();
        for (int i = 0; i < n; i++) {
            findVisible(w.getChild(i), id, found);
        }
    }

    // ==========================================================================================
    // Reflection

    static Object field(Object o, String name) {
        Field f = findField(o, name);
        try {
            return f == null ? null : f.get(o);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static void setField(Object o, String name, Object value) {
        Field f = findField(o, name);
        try {
            if (f != null) {
                f.set(o, value);
            }
        } catch (IllegalAccessException e) {
            // leave it
        }
    }

    private static Field findField(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }

    private static Object call(Object o, String name) {
        try {
            Method m = o.getClass().getMethod(name);
            return m.invoke(o);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
