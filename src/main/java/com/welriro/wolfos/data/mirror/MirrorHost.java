package com.welriro.wolfos.data.mirror;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;

import com.welriro.wolfos.data.privilege.InputInjector;
import com.welriro.wolfos.data.privilege.RootTasks;
import com.welriro.wolfos.data.privilege.SystemContext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mirror host, running in the privileged daemon. It does two jobs for the shade.
 *
 * Projection. {@link #startProjection} finds a physical display's layer stack, creates a
 * SurfaceFlinger display pointed at the caller's Surface, and lets that display take whatever is on
 * the physical one. The physical display is untouched; this is a copy. The reverse path is
 * {@link #injectTouch}, which sends a motion event into a display by id.
 *
 * Panes. {@link #createPane} makes a virtual display and puts it on the caller's Surface. A pane
 * can later be given a new surface, parked on a throwaway target, darkened, resized or released.
 *
 * A client that dies has its registrations released, so a projection or pane never outlives the
 * shade that asked for it.
 */
public final class MirrorHost extends IMirrorHost.Stub {

  private static final String TAG = "MirrorHost";

  private static final int NO_DISPLAY = -1;
  private static final int NO_TOKEN = -1;

  // Density for a pane created without one.
  private static final int DEFAULT_DPI = 240;

  // Side length of the throwaway target a parked pane draws into.
  private static final int PARK_PX = 64;

  /** A projection that is live: the display SurfaceFlinger made for it, and the surface feeding it. */
  private final class Projection implements IBinder.DeathRecipient {
    final int token;
    private final IBinder display;
    private final Surface surface;
    private final IBinder client;

    Projection(int token, IBinder display, Surface surface, IBinder client) {
      this.token = token;
      this.display = display;
      this.surface = surface;
      this.client = client;
    }

    /**
     * Goes through stopProjection so the map entry is removed too. A token already stopped is
     * ignored there.
     */
    @Override
    public void binderDied() {
      Log.i(TAG, "client died; stopping token " + token);
      stopProjection(token);
    }

    /**
     * Unlinks before destroying. The SurfaceFlinger display goes before the surface it writes
     * into.
     */
    void release() {
      if (client != null) {
        try {
          client.unlinkToDeath(this, 0);
        } catch (Throwable ignored) {}
      }
      destroyDisplay(display);
      surface.release();
    }
  }

  private final class Pane implements IBinder.DeathRecipient {
    final int displayId;
    final VirtualDisplay display;
    private final IBinder client;
    private ImageReader park;
    private Surface surface;

    Pane(int displayId, VirtualDisplay display, Surface surface, IBinder client) {
      this.displayId = displayId;
      this.display = display;
      this.surface = surface;
      this.client = client;
    }

    /**
     * Moves the pane onto next, then releases the surface it left once the display points away
     * from it. A null or invalid surface changes nothing. Passing the surface already in use does
     * not release it.
     */
    synchronized void show(Surface next) {
      if (next == null || !next.isValid()) return;
      var old = surface;
      surface = next;
      try {
        display.setSurface(next);
      } catch (Throwable t) {
        Log.w(TAG, "re-surfacing pane " + displayId + " failed: " + describe(t));
      }
      closePark();
      if (old != null && old != next) old.release();
    }

    /**
     * Detaches the display but keeps the surface field, so a later show() still releases that
     * surface. Any parking reader is closed first.
     */
    synchronized void darken() {
      closePark();
      try {
        display.setSurface(null);
      } catch (Throwable t) {
        Log.w(TAG, "darkening pane " + displayId + " failed: " + describe(t));
      }
    }

    /**
     * Repeat calls reuse the existing reader. The caller's surface is released whether or not
     * parking worked, so afterwards the pane holds no surface of the caller's.
     */
    synchronized void park() {
      if (park == null)
        try {
          // A small throwaway target; the images that arrive are closed at once, so the pane keeps
          // running without holding a surface of its own size.
          var reader = ImageReader.newInstance(PARK_PX, PARK_PX, PixelFormat.RGBA_8888, 2);
          park = reader;
          reader.setOnImageAvailableListener(
              r -> {
                var image = r.acquireLatestImage();
                if (image != null) image.close();
              },
              // Binder threads have no looper; the daemon's main thread loops.
              new Handler(Looper.getMainLooper()));
          display.setSurface(reader.getSurface());
        } catch (Throwable t) {
          Log.w(TAG, "parking pane " + displayId + " failed: " + describe(t));
        }
      if (surface != null) {
        surface.release();
        surface = null;
      }
    }

    private void closePark() {
      if (park != null) {
        park.close();
        park = null;
      }
    }

    @Override
    public void binderDied() {
      Log.i(TAG, "client died; releasing pane " + displayId);
      releasePane(displayId);
    }

    /**
     * Unlinks first so a death notification cannot release the pane again. Then it releases the
     * display before the reader and surface it draws into. Only the field cleanup holds the pane's
     * lock.
     */
    void release() {
      if (client != null) {
        try {
          client.unlinkToDeath(this, 0);
        } catch (Throwable ignored) {}
      }
      try {
        display.release();
      } catch (Throwable t) {
        Log.w(TAG, "releasing pane " + displayId + " failed: " + describe(t));
      }
      synchronized (this) {
        closePark();
        if (surface != null) {
          surface.release();
          surface = null;
        }
      }
    }
  }

  /**
   * Both maps and nextToken are guarded by this. Tokens start at 1, so a live one never equals
   * NO_TOKEN.
   */
  private final Map<Integer, Projection> projections = new HashMap<>();
  private int nextToken = 1;
  private final Map<Integer, Pane> panes = new HashMap<>();

  // Resolved lazily from the system when none was given.
  private Context context;
  private List<Context> contexts;

  // Null where input injection is not available.
  private final InputInjector injector = InputInjector.Companion.resolve();

  public MirrorHost(Context context) {
    super();
    this.context = context;
  }

  public MirrorHost() {
    this(null);
  }

  /**
   * A failed lookup leaves the field null, so the next call tries again.
   */
  private synchronized Context context() throws Exception {
    if (context == null) context = SystemContext.get();
    return context;
  }

  /**
   * Cached after the first success; every pane after that uses the same list.
   */
  private synchronized List<Context> contexts() throws Exception {
    if (contexts == null) contexts = VirtualScreens.contexts(context());
    return contexts;
  }

  /**
   * Returns a token for stopProjection, or NO_TOKEN. Past the argument check the host owns
   * surface: the projection keeps it, or it is released on failure. A surface rejected by the
   * check is left to the caller.
   */
  @Override
  public int startProjection(int displayId, Surface surface, int width, int height, IBinder client) {
    if (surface == null || !surface.isValid() || width <= 0 || height <= 0) {
      Log.w(TAG, "startProjection: no usable surface for display " + displayId);
      return NO_TOKEN;
    }

    IBinder display = null;
    try {
      // Read before the display exists, so an unknown display id fails with nothing to destroy.
      var source = Source.of(displayId);
      display = createDisplay();

      var t = new SurfaceControl.Transaction();
      call(t, "setDisplaySurface", new Class<?>[] {IBinder.class, Surface.class}, display, surface);
      call(t, "setDisplayLayerStack", new Class<?>[] {IBinder.class, int.class}, display, source.layerStack);

      // Everything the physical display showed, scaled into the surface it was given.
      call(
          t,
          "setDisplayProjection",
          new Class<?>[] {IBinder.class, int.class, Rect.class, Rect.class},
          display,
          Surface.ROTATION_0,
          new Rect(0, 0, source.width, source.height),
          fit(source.width, source.height, width, height));

      // All three settings take effect together in this one apply.
      t.apply();

      synchronized (this) {
        var token = nextToken++;
        var projection = new Projection(token, display, surface, client);
        // A client that is already dead makes linkToDeath throw. The catch below then destroys the
        // display and releases the surface, and that token number is skipped.
        if (client != null) client.linkToDeath(projection, 0);
        projections.put(projection.token, projection);
        Log.i(
            TAG,
            "display "
                + displayId
                + " (layerStack "
                + source.layerStack
                + ", "
                + source.width
                + "x"
                + source.height
                + ") -> "
                + width
                + "x"
                + height
                + " as token "
                + projection.token);
        return projection.token;
      }
    } catch (Throwable t) {
      Log.w(TAG, "projecting display " + displayId + " failed: " + describe(t));
      if (display != null) destroyDisplay(display);
      surface.release();
      return NO_TOKEN;
    }
  }

  /**
   * Removed under the lock and released outside it, so SurfaceFlinger and binder calls never run
   * while holding this. An unknown token does nothing.
   */
  @Override
  public void stopProjection(int token) {
    Projection projection;
    synchronized (this) {
      projection = projections.remove(token);
    }
    if (projection != null) projection.release();
  }

  @Override
  public boolean canInjectTouch() {
    return injector != null;
  }

  @Override
  public void injectTouch(int displayId, int action, float x, float y, long downTime, long eventTime) {
    if (injector != null) injector.touch(displayId, action, x, y, downTime, eventTime);
  }

  @Override
  public void injectPointers(
      int displayId, int action, int[] ids, float[] xs, float[] ys, long downTime, long eventTime) {
    if (injector != null) injector.touch(displayId, action, ids, xs, ys, downTime, eventTime);
  }

  /**
   * Returns the new display id, or NO_DISPLAY. Surface ownership is as in startProjection. A
   * density of zero or less falls back to DEFAULT_DPI.
   */
  @Override
  public int createPane(Surface surface, int width, int height, int densityDpi, IBinder client) {
    if (surface == null || !surface.isValid() || width <= 0 || height <= 0) {
      Log.w(TAG, "createPane: no usable surface");
      return NO_DISPLAY;
    }
    if (densityDpi <= 0) densityDpi = DEFAULT_DPI;

    VirtualDisplay display = null;
    try {
      // A fresh name for every pane.
      var name = "wolfos_pane_" + System.nanoTime();
      display = VirtualScreens.create(contexts(), name, width, height, densityDpi, surface, VirtualScreens.PANE_FLAGS)
                .display;
      var displayId = display.getDisplay().getDisplayId();
      // Window manager settings are best effort. A failure there is only logged, and the pane is
      // still registered.
      VirtualScreens.configure(displayId, true);

      synchronized (this) {
        var pane = new Pane(displayId, display, surface, client);
        // A dead client throws here, and the catch below tears the pane down.
        if (client != null) client.linkToDeath(pane, 0);
        panes.put(displayId, pane);
      }
      Log.i(TAG, "pane " + width + "x" + height + " @" + densityDpi + "dpi as display " + displayId);
      return displayId;
    } catch (Throwable t) {
      Log.w(TAG, "createPane failed: " + describe(t));
      if (display != null) display.release();
      surface.release();
      return NO_DISPLAY;
    }
  }

  /**
   * Unknown panes and non-positive sizes are ignored; density falls back as in createPane.
   */
  @Override
  public void resizePane(int displayId, int width, int height, int densityDpi) {
    var pane = pane(displayId);
    if (pane == null || width <= 0 || height <= 0) return;
    try {
      pane.display.resize(width, height, densityDpi > 0 ? densityDpi : DEFAULT_DPI);
    } catch (Throwable t) {
      Log.w(TAG, "resizing pane " + displayId + " failed: " + describe(t));
    }
  }

  @Override
  public void setPaneSurface(int displayId, Surface surface) {
    var pane = pane(displayId);
    // The surface is released even for an unknown pane, so it is not left without an owner.
    if (pane == null) {
      if (surface != null) surface.release();
      return;
    }
    pane.show(surface);
  }

  @Override
  public void parkPane(int displayId) {
    var pane = pane(displayId);
    if (pane != null) pane.park();
  }

  @Override
  public void darkenPane(int displayId) {
    var pane = pane(displayId);
    if (pane != null) pane.darken();
  }

  @Override
  public String taskList() {
    return RootTasks.list();
  }

  @Override
  public void releasePane(int displayId) {
    Pane pane;
    synchronized (this) {
      pane = panes.remove(displayId);
    }
    if (pane != null) pane.release();
  }

  /**
   * Only the lookup holds this lock; the pane's own methods lock the pane.
   */
  private synchronized Pane pane(int displayId) {
    return panes.get(displayId);
  }

  /** Releases every projection and pane, for when the daemon itself is going down. */
  public void stopAll() {
    List<Projection> projectionList;
    List<Pane> paneList;
    // Snapshot and clear under the lock, so a binderDied arriving meanwhile finds nothing and
    // cannot release twice.
    synchronized (this) {
      projectionList = new ArrayList<>(projections.values());
      projections.clear();
      paneList = new ArrayList<>(panes.values());
      panes.clear();
    }
    for (var p : projectionList) p.release();
    for (var p : paneList) p.release();
  }

  /**
   * Hidden static SurfaceControl method, reached by reflection. A null result becomes an exception
   * so startProjection's cleanup runs.
   */
  private static IBinder createDisplay() throws Exception {
    var display =
        (IBinder)
            SurfaceControl.class
                .getMethod("createDisplay", String.class, boolean.class)
                .invoke(null, DISPLAY_NAME, false);
    if (display == null) throw new IllegalStateException("SurfaceFlinger returned no display");
    return display;
  }

  /**
   * Only logs on failure, so release() still goes on to free the surface.
   */
  private static void destroyDisplay(IBinder display) {
    try {
      SurfaceControl.class.getMethod("destroyDisplay", IBinder.class).invoke(null, display);
    } catch (Throwable t) {
      Log.w(TAG, "destroyDisplay failed: " + describe(t));
    }
  }

  /**
   * The largest rect of the source's aspect that fits in the target, centered, so the picture is
   * scaled without being stretched.
   */
  private static Rect fit(int sw, int sh, int tw, int th) {
    // Example: 1920x1080 into 800x600 gives scale min(0.4167, 0.5556) = 0.4167. That is an 800x450
    // picture with top 75: Rect(0, 75, 800, 525).
    var scale = Math.min(tw / (float) sw, th / (float) sh);
    var w = Math.round(sw * scale);
    var h = Math.round(sh * scale);
    var left = (tw - w) / 2;
    var top = (th - h) / 2;
    return new Rect(left, top, left + w, top + h);
  }

  /**
   * getMethod needs the exact parameter types, so primitives are named as int.class while args
   * arrive boxed.
   */
  private static void call(SurfaceControl.Transaction t, String name, Class<?>[] types, Object... args)
      throws Exception {
    SurfaceControl.Transaction.class.getMethod(name, types).invoke(t, args);
  }

  private static String describe(Throwable t) {
    // Reflection wraps the real failure; log the cause instead.
    if (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause();
    return t.toString();
  }

  /** A display's layer stack and logical size, read from DisplayManagerGlobal. */
  private static final class Source {
    final int layerStack;
    final int width, height;

    private Source(int layerStack, int width, int height) {
      this.layerStack = layerStack;
      this.width = width;
      this.height = height;
    }

    /**
     * DisplayManagerGlobal is hidden API, reached by reflection. An unknown display id throws.
     */
    static Source of(int displayId) throws Exception {
      var cls = Class.forName("android.hardware.display.DisplayManagerGlobal");
      var global = cls.getMethod("getInstance").invoke(null);
      var info = cls.getMethod("getDisplayInfo", int.class).invoke(global, displayId);
      if (info == null) throw new IllegalStateException("no display " + displayId);
      var k = info.getClass();
      return new Source(
          k.getField("layerStack").getInt(info),
          k.getField("logicalWidth").getInt(info),
          k.getField("logicalHeight").getInt(info));
    }
  }

  private static final String DISPLAY_NAME = "wolfos_mirror";
  private static final String PANE_NAME = "wolfos_pane";
}
