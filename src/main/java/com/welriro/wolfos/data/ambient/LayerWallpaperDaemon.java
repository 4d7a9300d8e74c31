package com.welriro.wolfos.data.ambient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.FileObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceControl;

import com.welriro.wolfos.data.mirror.VirtualScreens;
import com.welriro.wolfos.data.privilege.RootTasks;
import com.welriro.wolfos.data.privilege.SystemContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Wallpaper drawn straight into a display's layer stack with SurfaceControl, in one of two modes:
 *
 *   run  DISPLAY_ID Z TOUCH_DEVICE CONFIG_FILE IDLE_MS [POKE_FILE SHOWN_FILE]
 *        An opaque full-screen layer at Z, shown while the launcher has focus on DISPLAY_ID and taken
 *        down on a touch or a poke. An unchanged pick comes back only IDLE_MS after the last touch.
 *
 *   hold LAYERSTACK WIDTH HEIGHT Z CONFIG_FILE [APP_DISPLAY_ID [IGNORED_PACKAGES [SCREEN_FILE]]]
 *        The layer at Z follows whether a visible task (other than IGNORED_PACKAGES, comma-separated)
 *        is on APP_DISPLAY_ID or on the screen (see HoldGate).
 *
 *   SCREEN_FILE ("NONCE [DPI]") asks for a virtual display drawn into its own layer at Z_SCREEN. It is
 *   released once nothing is left on it, and emptied and dropped when the file goes away.
 *
 * The process exits once its config file stays missing or empty (and, in hold mode, no screen is up).
 */
public final class LayerWallpaperDaemon {

    /**
     * Guards the wallpaper layers and the shown state, which the poll loop, the touch thread and
     * the file watchers all change.
     */
    private static final Object LOCK = new Object();
    private static final long CODEC_TIMEOUT_US = 10_000L;   // 10 ms

    /**
     * Two non-launcher reads in a row are needed before run mode hides, so a single stray focus
     * read does not drop the wallpaper.
     */
    private static final int APP_POLLS_BEFORE_HIDING = 2;
    /** Reads with nothing in front before hold mode shows the wallpaper. */
    private static final int CLEAR_READS_TO_SHOW = 3;
    /** How often, and how long, clearScreen waits for removed tasks to leave. */
    private static final int CLEAR_LOOKS = 10;
    /**
     * With 10 looks this waits at most about 10 × 100 ms = 1 s.
     */
    private static final long CLEAR_PAUSE_MS = 100L;
    /** Empty reads of the config (and screen request) before the process gives up. */
    private static final int EMPTY_CONFIG_LOOKS = 3;
    /**
     * Three pauses of 120 ms give a config about 360 ms to come back before the process exits.
     */
    private static final long EMPTY_CONFIG_PAUSE_MS = 120L;
    /** Tokens of the config key that name the background itself. */
    private static final int PICK_TOKENS = 4;

    /** Longest wait between polls when no watched file changes. */
    private static final long POLL_MS = 1_000;

    /**
     * Keeps every observer referenced for the life of the process, since an unreferenced
     * FileObserver can be collected and stop delivering events.
     */
    private static final List<FileObserver> WATCHERS = new ArrayList<>();
    private static final String[] NOTHING_IGNORED = new String[0];

    /** A virtual display the launcher asked for, drawn into its own layer. */
    private static final class ClusterScreen {

        boolean shown;
        String nonce;
        final int displayId;
        final SurfaceControl layer;
        final Surface surface;
        final VirtualDisplay display;
        final ScreenGate gate;

        ClusterScreen(String nonce, int displayId, SurfaceControl layer, Surface surface,
                      VirtualDisplay display, ScreenGate gate) {
            this.nonce = nonce; this.displayId = displayId; this.layer = layer;
            this.surface = surface; this.display = display; this.gate = gate;
        }
    }
    private static ClusterScreen screen;

    /** Creates the screen's layer and virtual display, hidden. On failure the nonce is spent, so the
        same request is not tried again. */
    private static void openScreen(String nonce, int dpi) {
        SurfaceControl created = null;
        Surface surface = null;
        VirtualDisplay display = null;
        try {
            // Created hidden and translucent; it is only shown once the screen's gate says so.
            created = new SurfaceControl.Builder()
                    .setName("wolfos_screen").setBufferSize(width, height)
                    .setFormat(PixelFormat.RGBA_8888).setOpaque(false).build();

            SurfaceControl.Transaction setup = new SurfaceControl.Transaction();
            call(setup, "setLayerStack", new Class<?>[]{SurfaceControl.class, int.class}, created, layerStack);
            setup.setLayer(created, Z_SCREEN).setVisibility(created, false).apply();
            surface = new Surface(created);
            VirtualScreens.Made made = VirtualScreens.create(VirtualScreens.contexts(SystemContext.get()),
                "wolfos_screen_0", width, height, dpi, surface,
                VirtualScreens.SCREEN_FLAGS);
            display = made.display;
            int id = made.displayId();
            VirtualScreens.configure(id, false);
            screen = new ClusterScreen(nonce, id, created, surface, display,
                new ScreenGate(SCREEN_EMPTY_READS_TO_RELEASE, SCREEN_GRACE_MS, SystemClock.elapsedRealtime()));
            System.out.println("SCREEN id=" + id + " flags=" + made.flags
                + " " + width + "x" + height + " @" + dpi + "dpi");
        } catch (Throwable failed) {
            System.out.println("ERR screen " + VirtualScreens.describe(failed));
            // Spending the nonce here keeps the poll loop from retrying a failing request on every
            // read.
            spentNonce = nonce;
            if (display != null) display.release();
            if (surface != null) surface.release();
            if (created != null) {
                SurfaceControl.Transaction undo = new SurfaceControl.Transaction();
                // Detaching the layer from its parent before releasing it takes it off the
                // display.
                undo.reparent(created, null); undo.apply();
                created.release();
            }
        }
        System.out.flush();
    }

    /** Removes every task on the display, then waits a little for them to leave. */
    private static void clearScreen(int display) {
        List<Integer> tasks = RootTasks.taskIdsOn(RootTasks.list(), display);
        if (tasks.isEmpty()) return;
        try {
            Object service = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
            Method removeTask = service.getClass().getMethod("removeTask", int.class);
            for (int taskId : tasks) removeTask.invoke(service, taskId);
        } catch (Throwable failed) {
            System.out.println("ERR screen tasks " + tasks + ": " + VirtualScreens.describe(failed));
            return;
        }
        // Waits while the answer is TRUE or unknown (null), and stops as soon as the display is
        // known to be empty.
        for (int look = 0; look < CLEAR_LOOKS && !Boolean.FALSE.equals(RootTasks.anyOn(RootTasks.list(), display)); look++) {
            SystemClock.sleep(CLEAR_PAUSE_MS);
        }
    }

    private static void closeScreen(String reason) {
        ClusterScreen gone = screen;
        if (gone == null) return;
        screen = null;
        // A failed release is only logged, so the surface and layer below are still freed.
        try { gone.display.release(); }
        catch (Throwable failed) { System.out.println("ERR screen release " + VirtualScreens.describe(failed)); }
        gone.surface.release();
        SurfaceControl.Transaction t = new SurfaceControl.Transaction();
        t.reparent(gone.layer, null); t.apply();
        gone.layer.release();
        System.out.println("SCREEN gone id=" + gone.displayId + " (" + reason + ")");
        System.out.flush();
    }

    private static void showScreen(boolean yes) {
        ClusterScreen s = screen;
        // Skips the transaction when the visibility already matches.
        if (s == null || s.shown == yes) return;
        new SurfaceControl.Transaction().setVisibility(s.layer, yes).apply();
        s.shown = yes;
    }

    /** Above the wallpaper layer. */
    private static final int Z_SCREEN = 1_000_000;
    /** Longest a decoded frame is held back to match its presentation time. */
    private static final long MAX_FRAME_WAIT_NS = 200_000_000;
    private static final int SCREEN_DEFAULT_DPI = 240;
    private static final int SCREEN_EMPTY_READS_TO_RELEASE = 3;
    private static final long SCREEN_GRACE_MS = 20_000L;

    private static final String CROP_PREFIX = "crop:";

    /** How long the decode may go without a frame before the decoder is replaced, and how long to
        wait before retrying, growing with each failure in a row. */
    private static final long VIDEO_STALL_NS = 4_000_000_000L;
    private static final int VIDEO_FRAMES_TO_RECOVER = 30;
    private static final long VIDEO_RETRY_STEP_MS = 1_000;
    private static final long VIDEO_RETRY_MAX_MS = 10_000;

    private static int displayId, layerStack, width, height, z;
    private static SurfaceControl backdrop, videoLayer;

    /** Side fade drawn over a video wallpaper. */
    private static SurfaceControl fadeLayer;

    private static Surface fadeSurface, videoSurface;
    private static Thread videoThread;
    /**
     * Written by the poll thread and read by the video thread.
     */
    private static volatile boolean videoStop;
    private static boolean shown;
    private static File shownFile;
    private static String shownKey, lastPick;   // the COMPOSITION on screen, and its background part
    /** Nonce of a screen request that is used up, so the same request is not answered again. */
    private static String spentNonce;
    /**
     * Written by the touch thread and the poke watcher, and read by the poll loop.
     */
    private static volatile long lastTouchMs;   // System.currentTimeMillis()
    // Set by the file watchers to cut the current poll short.
    private static boolean configChanged;
    private static final Object CONFIG_SIGNAL = new Object();

    private LayerWallpaperDaemon() {}

    public static void main(String[] a) {
        try {
            // Fails if a main looper already exists, and that case is harmless here.
            try { Looper.prepareMainLooper(); } catch (Throwable ignored) {}

            if (a.length > 0 && "hold".equals(a[0])) { runHold(a); return; }
            if (a.length >= 6 && "run".equals(a[0])) {
                displayId = Integer.parseInt(a[1]);
                z = Integer.parseInt(a[2]);
                String touchDevice = a[3];
                String configPath = a[4];
                long idleMs = Long.parseLong(a[5]);
                SystemContext.get();
                resolveDisplay();
                lastTouchMs = System.currentTimeMillis();
                startTouchThread(touchDevice);
                File pokeFile = null;
                if (a.length >= 8) {
                    shownFile = new File(a[7]);
                    // Clears a shown file left from an earlier run, so it only exists while this
                    // process has the wallpaper up.
                    markShown(false);
                    pokeFile = new File(a[6]);
                }
                watchFiles(new File(configPath), pokeFile, null);
                System.out.println("READY pid=" + android.os.Process.myPid() + " layerStack=" + layerStack
                    + " " + width + "x" + height);
                System.out.flush();
                loop(configPath, idleMs);
                return;
            }

            System.out.println("ERR usage: run DISPLAY_ID Z TOUCH_DEVICE CONFIG_FILE IDLE_MS "
                    + "[POKE_FILE SHOWN_FILE] | hold LAYERSTACK WIDTH HEIGHT Z CONFIG_FILE");
            System.out.flush();
            System.exit(1);
        } catch (Throwable e) {
            System.out.println("ERR " + e);
            System.out.flush();
            System.exit(1);
        }
    }

    private static void runHold(String[] a) {
        try {
            if (a.length < 6) {
                System.out.println("ERR usage: hold LAYERSTACK WIDTH HEIGHT Z CONFIG_FILE "
                        + "[APP_DISPLAY_ID [IGNORED_PACKAGES [SCREEN_FILE]]]");
                System.out.flush();
                System.exit(1);
                return;
            }

            layerStack = Integer.parseInt(a[1]);
            width = Integer.parseInt(a[2]);
            height = Integer.parseInt(a[3]);
            z = Integer.parseInt(a[4]);
            String configPath = a[5];
            int appDisplay = a.length >= 7 ? Integer.parseInt(a[6]) : -1;
            // Empty entries from a trailing or doubled comma are skipped later in isIgnored.
            String[] ignored = a.length >= 8 ? a[7].split(",") : new String[0];
            File screenFile = a.length >= 9 && !a[8].isEmpty() ? new File(a[8]) : null;

            // In hold mode displayId only names the wallpaper layer, because the focus lookup runs
            // only in run mode.
            displayId = layerStack;
            SystemContext.get();

            watchFiles(new File(configPath), null, screenFile);
            System.out.println("READY pid=" + android.os.Process.myPid() + " layerStack=" + layerStack
                + " " + width + "x" + height);
            System.out.flush();

            HoldGate gate = new HoldGate(CLEAR_READS_TO_SHOW);
            while (true) {
                String[] cfg = readConfig(configPath);
                String[] next = readScreenRequest(screenFile);
                if (cfg == null && next == null && screen == null) {
                    // A single empty read may fall between two writes; only a config that stays gone ends us.
                    if (!stoppedForGood(configPath, screenFile)) continue;
                    hide();
                    System.exit(0);
                }

                // The screen request first, so the reads below see the screen it asks for.
                followRequest(next);

                // One task list for both questions; without it each falls back to dumpsys.
                String tasks = RootTasks.list();
                ClusterScreen current = screen;
                // With no screen there is nothing on it, so it counts as FALSE rather than
                // unknown.
                Boolean onScreen = current == null
                    ? Boolean.FALSE : visibleOn(tasks, current.displayId, NOTHING_IGNORED);
                Boolean underApp = appDisplay >= 0 ? visibleOn(tasks, appDisplay, ignored) : Boolean.FALSE;
                if (current != null) {
                    // Without a task list, a visible task is the only hint of occupancy left.
                    Boolean occupied = tasks != null ? RootTasks.anyOn(tasks, current.displayId) : onScreen;
                    followScreen(current.gate.onRead(onScreen, occupied, SystemClock.elapsedRealtime()), screenFile);
                }

                if (cfg == null) {
                    if (shown) hide();
                    awaitNextPoll();
                    continue;
                }

                // Without an app display or a screen there is nothing to give way to.
                HoldGate.Decision decision = appDisplay < 0 && screen == null
                        ? HoldGate.Decision.SHOW : gate.onRead(either(underApp, onScreen));
                if (decision == HoldGate.Decision.HIDE) {
                    if (shown) hide();
                } else if (decision == HoldGate.Decision.SHOW) {
                    // cfg[3] is the whole trimmed line, so any change in any token, such as
                    // opacity, counts as a new key.
                    String key = cfg[3];
                    if (!shown || !key.equals(shownKey)) show(cfg, key);
                }
                // else: leave it unchanged.
                awaitNextPoll();
            }
        } catch (Throwable e) {
            System.out.println("ERR " + e);
            System.out.flush();
            System.exit(1);
        }
    }

    private static void followRequest(String[] next) {
        if (next == null) {
            // No request any more: empty the screen and drop it.
            if (screen != null) { clearScreen(screen.displayId); closeScreen("let go by the launcher"); }
            return;
        }
        String nonce = next[0];
        // An open screen keeps running under the new nonce and is not reopened, so a rewritten
        // request does not restart the display.
        boolean applican = screen != null;
        if (applican) {
            screen.nonce = nonce;
        } else if (!nonce.equals(spentNonce)) openScreen(nonce, dpiOf(next));
        // else: that request already had its screen.
    }

    private static void followScreen(ScreenGate.Decision decision, File screenFile) {
        switch (decision) {
            case SHOW: showScreen(true); break;
            case HIDE: showScreen(false); break;
            case RELEASE: {
                // Nothing left on it: close it, and clear the request if it is still the one we answered.
                String gone = screen.nonce;
                closeScreen("nothing left on it");
                spentNonce = gone;
                forgetRequest(screenFile, gone);
                return;
            }
            default: break;
        }
    }

    /** The screen request as {nonce, dpi text}, or null when there is none. */
    private static String[] readScreenRequest(File file) {
        if (file == null) return null;
        try {
            if (!file.isFile() || file.length() == 0) return null;
            // Sized from the length at this moment. A single read may return fewer bytes, and only
            // those n bytes are used.
            byte[] buf = new byte[(int) file.length()];
            int n;
            try (FileInputStream in = new FileInputStream(file)) {
                n = in.read(buf);
            }
            if (n <= 0) return null;
            String raw = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) return null;
            String[] token = raw.split("\\s+");
            // A missing DPI becomes "", which dpiOf turns into SCREEN_DEFAULT_DPI.
            return new String[]{ token[0], token.length > 1 ? token[1] : "" };
        } catch (Throwable e) {
            return null;
        }
    }

    private static int dpiOf(String[] request) {
        try {
            int dpi = Integer.parseInt(request[1]);
            if (dpi > 0) return dpi;
        } catch (NumberFormatException ignored) {}
        // Used for a missing, non-numeric, zero or negative DPI.
        return SCREEN_DEFAULT_DPI;
    }

    /** Empties the request file, but only while it still holds the given nonce. */
    private static void forgetRequest(File file, String nonce) {
        String[] request = readScreenRequest(file);
        // If the launcher has already written a new nonce, the file is left alone, so a newer
        // request is never wiped.
        if (request != null && nonce.equals(request[0])) {
            // Opening a FileOutputStream truncates the file to zero bytes, which readScreenRequest
            // reads as no request.
            try { new FileOutputStream(file).close(); } catch (Throwable ignored) {}
        }
    }

    /** TRUE if either is, FALSE if both are known to be false, null otherwise. */
    private static Boolean either(Boolean first, Boolean second) {
        // For example (TRUE, null) gives TRUE, (FALSE, FALSE) gives FALSE, and (FALSE, null) gives
        // null, which leaves the gate undecided.
        if (Boolean.TRUE.equals(first) || Boolean.TRUE.equals(second)) return Boolean.TRUE;
        return first != null && second != null ? Boolean.FALSE : null;
    }

    private static void loop(String configPath, long idleMs) throws Exception {
        int missed = 0;
        while (true) {
            // Config: <image|video> <fit|crop:l,t,r,b> <file> ...; token 4 is the opacity, token 5 the side fade.

            String[] cfg = readConfig(configPath);
            if (cfg == null) {
                // A single empty read may fall between two writes; only a config that stays gone ends us.
                if (!stoppedForGood(configPath, null)) continue;
                // Hiding before exit takes the layer down and deletes the shown file.
                hide();
                System.exit(0);
            }

            Boolean home = isHome();

            if (home == null) {
                missed = 0;
            } else if (!home) {
                // Resetting the touch time here means that, after leaving an app, the same pick
                // waits a full idleMs before it comes back.
                if (++missed >= APP_POLLS_BEFORE_HIDING) {
                    hide();
                    lastTouchMs = System.currentTimeMillis();
                }
            } else {
                missed = 0;
                String key = cfg[3];
                if (!shown) {
                    // A new background is revealed at once; the same one only once the user has stopped
                    // touching for idleMs.
                    boolean changed = !pickOf(key).equals(lastPick);
                    if (changed || System.currentTimeMillis() - lastTouchMs >= idleMs) show(cfg, key);
                } else if (!key.equals(shownKey)) {
                    // The composition changed (e.g. opacity): redraw at once.
                    show(cfg, key);
                }
                // else: leave it unchanged
            }
            awaitNextPoll();
        }
    }

    /** True when neither the config nor the screen request comes back over a few short pauses. */
    private static boolean stoppedForGood(String configPath, File request) throws InterruptedException {
        for (int pause = 0; pause < EMPTY_CONFIG_LOOKS; pause++) {
            Thread.sleep(EMPTY_CONFIG_PAUSE_MS);
            // readScreenRequest(null) returns null, so in run mode only the config is checked.
            if (readConfig(configPath) != null || readScreenRequest(request) != null) return false;
        }
        return true;
    }

    private static void show(String[] config, String key) throws Exception {
        // Anything other than "video" is drawn as an image.
        boolean video = "video".equals(config[0]);
        float[] crop = cropOf(config[1]);
        // A crop always fills the screen. Any fit token other than "cover" or a valid crop
        // letterboxes.
        boolean cover = crop != null || "cover".equals(config[1]);
        String file = config[2];
        // Clamped to 0..100 with a default of 100. For example, token 4 = "60" gives 0.6, which is
        // a paint alpha of round(255 × 0.6) = 153.
        float wallpaperAlpha = parseIntToken(key, 4, 100) / 100f; // per-COMPOSITION, not per background
        int sideFade = parseIntToken(key, 5, 0);
        synchronized (LOCK) {
            // The old layers and video thread go first, so two backdrops never stack.
            releaseLayer();
            backdrop = new SurfaceControl.Builder()
                    .setName("wolfos_wallpaper_" + displayId)
                    .setBufferSize(width, height)
                    .setFormat(PixelFormat.RGBA_8888)
                    .setOpaque(true)
                    .build();

            SurfaceControl.Transaction t = new SurfaceControl.Transaction();
            call(t, "setLayerStack", new Class<?>[]{SurfaceControl.class, int.class}, backdrop, layerStack);
            if (Build.VERSION.SDK_INT >= 33) t.setLayer(backdrop, z).setPosition(backdrop, 0, 0).setVisibility(backdrop, true).apply();

            Surface s = new Surface(backdrop);
            Canvas c = s.lockCanvas(null);
            // The black fill shows through letterbox bars, through a partly transparent picture,
            // and stays in place if decoding fails.
            c.drawColor(Color.BLACK);
            if (!video) {
                Bitmap bmp = decode(file, width, height);
                if (bmp != null) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    paint.setAlpha(Math.round(255 * wallpaperAlpha));
                    c.drawBitmap(bmp, null, crop != null ? cropFrame(crop) : frame(bmp.getWidth(), bmp.getHeight(), width, height, cover), paint);
                    // The pixels are already on the surface, so the bitmap can be freed before
                    // posting.
                    bmp.recycle();
                    drawSideFade(c, sideFade); // over the picture
                }
            }
            s.unlockCanvasAndPost(c);

            // The fade layer is added after the video so that it can be ordered above videoLayer.
            if (video) { startVideo(file, cover, crop, wallpaperAlpha); addSideFadeLayer(sideFade); } // fade goes over the video layer
            shown = true; shownKey = key; lastPick = pickOf(key); markShown(true);
        }
    }

    private static void hide() {
        synchronized (LOCK) {
            releaseLayer();
            if (shown) markShown(false);
            shown = false; shownKey = null;
        }
    }

    private static void onTouch() {
        lastTouchMs = System.currentTimeMillis();
        synchronized (LOCK) {
            // Releasing may wait up to 500 ms for the video thread while holding LOCK.
            if (shown) { releaseLayer(); shown = false; shownKey = null; markShown(false); }
        }
    }

    /** The shown file exists exactly while the wallpaper is up. */
    private static void markShown(boolean on) {
        if (shownFile == null) return;
        try {
            if (on) new FileOutputStream(shownFile).close();
            else shownFile.delete();
        } catch (Throwable ignored) {}
    }

    private static void releaseLayer() {
        videoStop = true;
        if (videoThread != null) {
            // Waits at most 500 ms. A decoder stuck past that is left running while its surface is
            // released below.
            try { videoThread.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            videoThread = null;
        }
        if (videoSurface != null) { videoSurface.release(); videoSurface = null; }
        if (fadeSurface != null) { fadeSurface.release(); fadeSurface = null; }
        // One transaction detaches every layer before any of them is released.
        SurfaceControl.Transaction parkAll = new SurfaceControl.Transaction();
        if (fadeLayer != null) parkAll.reparent(fadeLayer, null);
        if (videoLayer != null) parkAll.reparent(videoLayer, null);
        if (backdrop != null) parkAll.reparent(backdrop, null);
        parkAll.apply();
        if (fadeLayer != null) { fadeLayer.release(); fadeLayer = null; }
        if (videoLayer != null) { videoLayer.release(); videoLayer = null; }
        if (backdrop != null) { backdrop.release(); backdrop = null; }
    }

    /** Opens the file with its first video track selected, or null when it has none. */
    private static MediaExtractor openVideoTrack(String file) throws Exception {
        MediaExtractor x = new MediaExtractor();
        try {
            x.setDataSource(file);
            for (int i = 0; i < x.getTrackCount(); i++) {
                String mime = x.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                // Only the first track with a video/ MIME type is used. selectedFormat repeats the
                // same scan, so both always agree on the track.
                if (mime != null && mime.startsWith("video/")) { x.selectTrack(i); return x; }
            }
        } catch (Exception e) {
            x.release();
            throw e;
        }
        x.release();
        return null;
    }

    /** The format of the first video track. */
    private static MediaFormat selectedFormat(MediaExtractor x) {
        for (int i = 0; i < x.getTrackCount(); i++) {
            MediaFormat format = x.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) return format;
        }
        throw new IllegalStateException("no video track");
    }

    /** Plays the file into a child layer of the backdrop, looping, and makes a new decoder whenever
        the old one stalls or fails. */
    private static void startVideo(String file, boolean cover, float[] crop, float wallpaperAlpha) throws Exception {
        // The first extractor opens on the caller's thread.
        MediaExtractor x = openVideoTrack(file);
        // With no video track the backdrop stays plain black.
        if (x == null) return;

        MediaFormat format = selectedFormat(x);
        int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH), videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

        // Fit as one uniform scale plus an offset, applied to the layer itself. A crop scales its
        // width to the screen's and moves its top-left corner to the origin.
        float scale, drawX, drawY;
        if (crop != null) {
            // Crop values are fractions of the frame. For example, crop 0.25,0,0.75,1 on a
            // 1920-wide video and a 1280-wide screen gives scale 1280 / (0.5 × 1920) ≈ 1.333 and
            // drawX = -0.25 × 1920 × 1.333 = -640.
            scale = width / ((crop[2] - crop[0]) * videoWidth);
            drawX = -crop[0] * videoWidth * scale;
            drawY = -crop[1] * videoHeight * scale;
        } else {
            // For example, a 1920×1080 video on a 1920×720 screen gives sx = 1 and sy ≈ 0.667.
            // Cover takes 1, so the video is 1080 high with drawY = -180. Fit takes 0.667, so it
            // is 1280 wide with drawX = 320.
            scale = cover ? Math.max((float)width / videoWidth, (float)height / videoHeight)
                          : Math.min((float)width / videoWidth, (float)height / videoHeight);
            drawX = (width - videoWidth * scale) / 2;
            drawY = (height - videoHeight * scale) / 2;
        }

        // As a child of the backdrop, it sits inside the backdrop's z position and leaves with it
        // in releaseLayer.
        videoLayer = new SurfaceControl.Builder()
                .setName("wolfos_wallpaper_video")
                .setParent(backdrop)
                .setBufferSize(videoWidth, videoHeight)
                .build();

        SurfaceControl.Transaction t = new SurfaceControl.Transaction();
        // The matrix is (scale, 0, 0, scale): a uniform scale with no rotation or skew.
        call(t, "setMatrix", new Class<?>[]{SurfaceControl.class, float.class, float.class, float.class, float.class},
                videoLayer, scale, 0f, 0f, scale);
        // If setAlpha cannot be called, the video simply plays opaque.
        if (wallpaperAlpha < 1f) { try { call(t, "setAlpha", new Class<?>[]{SurfaceControl.class, float.class}, videoLayer, wallpaperAlpha); } catch (Throwable ignored) {} }
        if (Build.VERSION.SDK_INT >= 33) t.setPosition(videoLayer, drawX, drawY).setVisibility(videoLayer, true).apply();

        Surface surface = new Surface(videoLayer);
        videoSurface = surface;
        // releaseLayer left this true. It must be cleared before the thread starts, or the thread
        // would exit at once.
        videoStop = false;
        // The first round uses the extractor opened above; each later round reopens the file.
        videoThread = new Thread(() -> {
            // After the first round ex is set to null in finally, so every later round reopens the
            // file.
            MediaExtractor ex = x;
            int failures = 0;
            while (!videoStop) {
                MediaCodec codec = null;
                int frames = 0;
                String done;
                try {
                    if (ex == null) {
                        ex = openVideoTrack(file);
                        // If the file no longer has a video track, the thread ends and the last
                        // frame stays up.
                        if (ex == null) break;
                    }
                    MediaFormat f = selectedFormat(ex);

                    codec = MediaCodec.createDecoderByType(Objects.requireNonNull(f.getString(MediaFormat.KEY_MIME)));
                    codec.configure(f, surface, null, 0);
                    codec.start();
                    frames = decodeUntilStopped(ex, codec);
                    done = "stalled";
                } catch (Throwable e) {
                    done = String.valueOf(e);
                } finally {
                    if (codec != null) {
                        try { codec.stop(); codec.release(); } catch (Throwable ignored) {}
                    }
                    if (ex != null) { ex.release(); ex = null; }
                }
                // Checked before counting a failure, so a requested stop is neither logged nor
                // delayed.
                if (videoStop) break;

                // A run that got far enough counts as the first failure again; only streaks back off.
                failures = frames >= VIDEO_FRAMES_TO_RECOVER ? 1 : failures + 1;
                // bitCount == 1 logs only failures 1, 2, 4, 8 and so on, so a long streak does not
                // flood the output.
                if (Integer.bitCount(failures) == 1) {
                    System.out.println("video: decoder " + done + " after " + frames
                        + " frames; making another (failure " + failures + ")");
                    System.out.flush();
                }
                // The wait is failures × 1 s, capped at 10 s; for example, the 3rd failure in a
                // row waits 3 s and the 12th waits 10 s. A false return (stop or interrupt) ends
                // the thread.
                if (!pauseUnlessStopped(Math.min(failures * VIDEO_RETRY_STEP_MS, VIDEO_RETRY_MAX_MS))) break;
            }
        }, "wp-video");
        videoThread.setDaemon(true);
        videoThread.start();
    }

    private static boolean pauseUnlessStopped(long millis) {
        // Uses uptime, and sleeps in slices of at most 100 ms, so a stop is seen within about 100
        // ms.
        long end = SystemClock.uptimeMillis() + millis;
        while (!videoStop) {
            long left = end - SystemClock.uptimeMillis();
            if (left <= 0) return true;
            try { Thread.sleep(Math.min(left, 100)); }
            catch (InterruptedException e) { return false; }
        }
        return false;
    }

    private static void addSideFadeLayer(int pct) {
        if (pct <= 0) return; // no fade requested → don't spend a layer on it
        try {
            fadeLayer = new SurfaceControl.Builder()
                    .setName("wolfos_wallpaper_fade").setParent(backdrop)
                    .setBufferSize(width, height).setFormat(PixelFormat.TRANSLUCENT).setOpaque(false).build();
            if (Build.VERSION.SDK_INT >= 33) {
                // Over the video within the backdrop.
                SurfaceControl.Transaction t = new SurfaceControl.Transaction();
                // Within the backdrop the video is at 0 and the fade at 1, so the fade draws over
                // the video.
                if (videoLayer != null) t.setLayer(videoLayer, 0);
                t.setLayer(fadeLayer, 1).setVisibility(fadeLayer, true).apply();
            }
            fadeSurface = new Surface(fadeLayer);
            Canvas c = fadeSurface.lockCanvas(null);
            // The surface starts with undefined contents, so it is cleared before the gradient
            // goes on top.
            c.drawColor(0, PorterDuff.Mode.CLEAR); // start from fully transparent
            drawSideFade(c, pct);
            fadeSurface.unlockCanvasAndPost(c);
        } catch (Throwable ignored) {}
    }

    /** Decodes and renders in a loop until stopped or no frame arrives for VIDEO_STALL_NS; returns the
        number of frames rendered. */
    private static int decodeUntilStopped(MediaExtractor x, MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // wallAt = -1 means pacing has no anchor yet. stallAt starts now, so a decoder that never
        // outputs ends the round after 4 s.
        long stallAt = System.nanoTime(), firstUs = 0, wallAt = -1;
        int frames = 0;
        boolean eos = false;
        // Leaves when stopped, or when no frame has rendered for VIDEO_STALL_NS (4 s). The caller
        // then treats the round as stalled.
        while (!videoStop && System.nanoTime() - stallAt <= VIDEO_STALL_NS) {
            if (!eos) {
                int in = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(in);
                    // A missing input buffer is treated like the end of the data.
                    int n = buf == null ? -1 : x.readSampleData(buf, 0);
                    if (n < 0) { codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eos = true; }
                    else { codec.queueInputBuffer(in, 0, n, x.getSampleTime(), 0); x.advance(); }
                }
            }
            int out = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
            // Negative results (try again, format or buffer changes) carry no frame and are
            // skipped.
            if (out < 0) continue;
            boolean render = info.size > 0;
            if (render) {
                // Pace by presentation time, waiting at most MAX_FRAME_WAIT_NS for one frame.
                if (wallAt < 0) { firstUs = info.presentationTimeUs; wallAt = System.nanoTime(); }
                // For example, with the first frame at 0 µs anchored now, a frame at 33,333 µs is
                // due 33.3 ms later. The cap of 200 ms stops a jump in timestamps from freezing
                // the picture.
                long aheadNs = Math.min(wallAt + (info.presentationTimeUs - firstUs) * 1_000L - System.nanoTime(), MAX_FRAME_WAIT_NS);
                if (aheadNs > 0) {
                    // Thread.sleep takes milliseconds plus leftover nanoseconds; 33,333,000 ns
                    // becomes 33 ms and 333,000 ns.
                    try { Thread.sleep(aheadNs / 1_000_000, (int)(aheadNs % 1_000_000)); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
            }
            // The buffer is always returned to the codec, but it is only drawn while the layer is
            // still wanted.
            codec.releaseOutputBuffer(out, render && !videoStop);
            if (render) { frames++; stallAt = System.nanoTime(); }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Loop: back to the start.
                x.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                codec.flush();
                eos = false;
                wallAt = -1;
            }
        }
        return frames;
    }

    private static void startTouchThread(String devicePath) {
        // "none" or an empty path turns touch watching off.
        if (devicePath == null || devicePath.isEmpty() || "none".equals(devicePath)) return;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[64];
            while (true) {
                try (InputStream is = new FileInputStream(devicePath)) {
                    while (is.read(buf) > 0) onTouch(); // any byte from the device is a touch
                } catch (Throwable e) {
                    try { Thread.sleep(1_000); } catch (InterruptedException ie) { return; }
                }
            }
        }, "wp-touch");
        t.setDaemon(true);
        t.start();
    }

    private static void watchFiles(File configFile, File pokeFile, File screenFile) {
        Map<File, Set<String>> wakeNamesByDir = new HashMap<>();
        Map<File, String> pokeNameByDir = new HashMap<>();

        // The config and screen files share one observer per parent directory. A file without a
        // parent is not watched, so its changes only show on the 1 s poll.
        for (File file : new File[]{ configFile, screenFile }) {
            if (file == null || file.getParentFile() == null) continue;
            wakeNamesByDir.computeIfAbsent(file.getParentFile(), ignored -> new HashSet<>()).add(file.getName());
        }
        if (pokeFile != null && pokeFile.getParentFile() != null) {
            pokeNameByDir.put(pokeFile.getParentFile(), pokeFile.getName());
        }

        Set<File> dirs = new HashSet<>(wakeNamesByDir.keySet());
        dirs.addAll(pokeNameByDir.keySet());
        for (File dir : dirs) {
            watch(dir, wakeNamesByDir.getOrDefault(dir, new HashSet<>()), pokeNameByDir.get(dir));
        }
    }

    private static void watch(File dir, Set<String> wakeNames, String pokeName) {
        // CLOSE_WRITE catches an in-place write, and MOVED_TO catches a file renamed into place.
        FileObserver watcher = new FileObserver(dir, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override public void onEvent(int event, String name) {
                if (name == null) return;
                // The poke file counts as a touch. It is checked first, so if it shares a name
                // with a watched file it never wakes the poll.
                if (name.equals(pokeName)) {
                    onTouch();
                    return;
                }
                if (wakeNames.contains(name)) {
                    synchronized (CONFIG_SIGNAL) { configChanged = true; CONFIG_SIGNAL.notifyAll(); }
                }
            }
        };
        watcher.startWatching();
        WATCHERS.add(watcher);
    }

    // Waits up to POLL_MS, or less when a watched file changed.
    private static void awaitNextPoll() throws InterruptedException {
        synchronized (CONFIG_SIGNAL) {
            // The flag is checked under the same monitor the watcher notifies on, so a change
            // cannot slip in between the check and the wait.
            if (!configChanged) CONFIG_SIGNAL.wait(POLL_MS);
            configChanged = false;
        }
    }

    /** From the task list when there is one, from a fresh dumpsys otherwise. */
    private static Boolean visibleOn(String dump, int display, String[] ignored) {
        return dump != null ? RootTasks.visibleOn(dump, display, ignored) : hasVisibleTask(display, ignored);
    }

    /** Whether a visible, non-ignored task is on the display, per dumpsys; null when it cannot be read. */
    private static Boolean hasVisibleTask(int display, String[] ignored) {
        try {
            Process p = new ProcessBuilder("dumpsys", "window", "displays")
                    .redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String line;
            boolean inDisplay = false, found = false;
            while ((line = r.readLine()) != null) {
                String s = line.trim();
                if (s.startsWith("Display: mDisplayId=")) {
                    // Each display's section starts with this header, so the next header ends
                    // ours.
                    if (inDisplay) break; // past our display's section
                    String rest = s.substring("Display: mDisplayId=".length());
                    int sp = rest.indexOf(' ');
                    if (sp >= 0) rest = rest.substring(0, sp);
                    inDisplay = rest.equals(Integer.toString(display));
                } else if (inDisplay && s.startsWith("* Task{") && s.contains(" visible=true")
                        && !isIgnored(s, ignored)) { found = true; break; }
            }
            r.close();
            p.destroy();
            return found;
        } catch (Throwable e) { return null; } // no info this poll
    }

    private static boolean isIgnored(String s, String[] ignored) {
        for (String ig : ignored) {
            ig = ig.trim();
            // Empty names are skipped, because contains("") is true for every line and would
            // ignore every task.
            if (!ig.isEmpty() && s.contains(ig)) return true;
        }
        return false;
    }

    /** true = a launcher has focus, false = an app has, null = unknown (the caller keeps the current state). */
    private static Boolean isHome() {
        String w = focusedWindow();
        if (w == null) return null; // dumpsys failed or format changed: unknown
        // Any focused package containing "launcher" counts as home.
        return w.startsWith("com.android.launcher3") || w.startsWith("com.byd.mycar") || w.contains("launcher");
    }

    /** The focused window's package on OUR display, or null on any parse failure. */
    private static String focusedWindow() {
        try {
            Process p = new ProcessBuilder("dumpsys", "window", "displays")
                    .redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            boolean inDisplay = false;
            String result = null;
            while ((line = r.readLine()) != null) {
                String s = line.trim();
                if (s.startsWith("Display: mDisplayId=")) {
                    String rest = s.substring("Display: mDisplayId=".length());
                    int sp = rest.indexOf(' ');
                    if (sp >= 0) rest = rest.substring(0, sp);
                    inDisplay = rest.equals(Integer.toString(displayId));
                } else if (inDisplay && s.startsWith("mCurrentFocus=")) {
                    // This takes the text from the last space before the first '/', so a line like
                    // "mCurrentFocus=Window{1a2b u0 com.example.app/.Main}" gives
                    // "com.example.app/.Main}". Without a slash, or with no package before it, the
                    // result is null.
                    int slash = s.indexOf('/');
                    int ws = s.lastIndexOf(' ', slash);
                    if (slash > 0 && ws > 0 && ws + 1 < slash) result = s.substring(ws + 1);
                    break;
                }
            }
            r.close();
            p.destroy();
            return result;
        } catch (Throwable e) { return null; }
    }

    /** The config as {kind, fit, file, whole line}, or null when missing, empty or too short. */
    private static String[] readConfig(String path) {
        try {
            File f = new File(path);
            if (!f.isFile() || f.length() == 0) return null;
            byte[] buf = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int n = in.read(buf);
                if (n <= 0) return null;
                String raw = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
                if (raw.isEmpty()) return null;
                // Fields are split on single spaces, so token positions here and in parseIntToken
                // and pickOf count the same way.
                String[] token = raw.split(" ");
                // Fewer than three tokens is treated the same as a missing config, which can end
                // the process.
                if (token.length < 3) return null;
                return new String[]{ token[0], token[1], token[2], raw };
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private static String pickOf(String key) {
        String[] t = key.split(" ");
        StringBuilder sb = new StringBuilder();
        // For example, "video fit /a.mp4 X 60 20" gives "video fit /a.mp4 X " with the trailing
        // space, leaving out opacity and fade.
        for (int i = 0, n = Math.min(t.length, PICK_TOKENS); i < n; i++) sb.append(t[i]).append(' ');
        return sb.toString();
    }

    private static int parseIntToken(String token, int pos, int def) {
        if (token == null) return def;
        String[] t = token.trim().split(" ");
        if (t.length <= pos) return def;
        // Clamped to 0..100, so "150" gives 100 and "-5" gives 0. A non-number gives def.
        try { return Math.max(0, Math.min(100, Integer.parseInt(t[pos]))); } catch (NumberFormatException e) { return def; }
    }

    /** Transparent centre ramping to black at the edges: pct sets both how dark the edge gets and how
        far inward the ramp begins. */
    private static void drawSideFade(Canvas canvas, int pct) {
        if (pct <= 0) return;
        float p = pct / 100f, cx = width / 2f, cy = height / 2f;
        // The radius is half the width, so the corners lie past it and CLAMP paints them in the
        // full edge colour.
        float radius = Math.max(1f, width * 0.5f);
        // For example, pct 40 gives solidStop = 1 - 0.34 = 0.66 and an edge alpha of round(0.4 ×
        // 255) = 102. pct 1 would give 0.9915, which is capped at 0.98.
        float solidStop = Math.max(0f, Math.min(0.98f, 1f - 0.85f * p)); // where the ramp begins
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(cx, cy, radius,
            new int[]{ Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(Math.round(p * 255), 0, 0, 0) },
            new float[]{ 0f, solidStop, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
    }

    private static Bitmap decode(String file, int maxW, int maxH) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, size);
        if (size.outWidth <= 0 || size.outHeight <= 0) return null;

        int sample = 1;
        while (size.outWidth / (sample * 2) >= maxW && size.outHeight / (sample * 2) >= maxH) sample *= 2;

        BitmapFactory.Options load = new BitmapFactory.Options();
        load.inSampleSize = sample;
        return BitmapFactory.decodeFile(file, load);
    }

    private static float[] cropOf(String pick) {
        if (pick == null || !pick.startsWith(CROP_PREFIX)) return null;
        String[] v = pick.substring(CROP_PREFIX.length()).split(",");
        if (v.length != 4) return null;
        try {
            float[] c = new float[4];
            for (int i = 0; i < 4; i++) c[i] = Float.parseFloat(v[i]);
            // An empty or inverted crop is rejected, which also keeps the divisions in cropFrame
            // and startVideo away from zero.
            if (c[2] <= c[0] || c[3] <= c[1]) return null;
            return c;
        } catch (NumberFormatException e) { return null; }
    }

    private static RectF cropFrame(float[] crop) {
        // The rect holds the whole bitmap, scaled so the cropped fraction spans the screen. For
        // example, crop 0.25,0,0.75,1 on 1280×720 gives scale 2560 and the rect (-640, 0, 1920,
        // 720).
        float scale = width / (crop[2] - crop[0]);
        float scaleY = height / (crop[3] - crop[1]);
        float translateX = -crop[0] * scale;
        float translateY = -crop[1] * scaleY;
        return new RectF(translateX, translateY, translateX + scale, translateY + scaleY);
    }

    private static RectF frame(int srcW, int srcH, int screenW, int screenH, boolean cover) {
        float sx = (float) screenW / srcW, sy = (float) screenH / srcH;
        float scale = cover ? Math.max(sx, sy) : Math.min(sx, sy);
        float w = srcW * scale, h = srcH * scale;
        float left = (screenW - w) / 2, top = (screenH - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    private static void resolveDisplay() throws Exception {
        Class<?> display = Class.forName("android.hardware.display.DisplayManagerGlobal");
        Object global = display.getMethod("getInstance").invoke(null);
        Object info = display.getMethod("getDisplayInfo", int.class).invoke(global, displayId);
        if (info == null) throw new IllegalStateException("no display " + displayId);
        // The layer stack, not the display id, is what places the layers on this display.
        layerStack = info.getClass().getField("layerStack").getInt(info);
        width = info.getClass().getField("logicalWidth").getInt(info);
        height = info.getClass().getField("logicalHeight").getInt(info);
    }

    private static void call(SurfaceControl.Transaction t, String method, Class<?>[] sig, Object... args) throws Exception {
        // getMethod finds only public methods. If the method is absent, this throws and the
        // caller's try decides what happens.
        SurfaceControl.Transaction.class.getMethod(method, sig).invoke(t, args);
    }
}
