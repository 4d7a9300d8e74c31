package com.welriro.wolfos.data.mirror;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the virtual displays the shade draws into, trying several contexts and sets of flags until
 * one of them is accepted, and configures them through the window manager.
 */
public final class VirtualScreens {

  private static final String TAG = "VirtualScreens";

  /** A display plus the flags it was created with. */
  public static final class Made {
    public final VirtualDisplay display;
    public final int flags;

    Made(VirtualDisplay display, int flags) {
      this.display = display;
      this.flags = flags;
    }

    public int displayId() {
      return display.getDisplay().getDisplayId();
    }
  }

  /**
   * The flags tried for a pane, in order: public, own content only and trusted; public and own
   * content only; public and presentation.
   */
  public static final int[] PANE_FLAGS = {1033, 9, 3};

  /** The flags tried for a screen: public, own content only and trusted; public and own content only. */
  public static final int[] SCREEN_FLAGS = {1033, 9};

  private VirtualScreens() {}

  /**
   * The contexts a virtual display may be created from, in the order they are worth trying: the
   * package matching this process's uid (both when it is neither shell nor system), then the given
   * context itself.
   */
  public static List<Context> contexts(Context any) {
    var order = android.os.Process.myUid();
    var names = new ArrayList<String>();
    if (order == SHELL_UID) names.add(SHELL_PACKAGE);
    else if (order == SYSTEM_UID) names.add(SYSTEM_PACKAGE);
    else {
      names.add(SHELL_PACKAGE);
      names.add(SYSTEM_PACKAGE);
    }
    var out = new ArrayList<Context>();
    for (var name : names)
      try {
        // A package that cannot be opened is skipped. The list is never empty, since the given
        // context is always added last.
        out.add(any.createPackageContext(name, Context.CONTEXT_IGNORE_SECURITY));
      } catch (Throwable t) {
        Log.w(TAG, "no context for " + name + ": " + describe(t));
      }
    // The given context is the last resort.
    out.add(any);
    return out;
  }

  /**
   * Creates a virtual display on the surface. Tried per context, flags within; the first that
   * returns a display is the answer. Throws with the last failure when none does.
   */
  public static Made create(
      List<Context> contexts, String name, int width, int height, int densityDpi, Surface surface, int[] flags) {
    // Contexts are tried outer and flags inner: two contexts and PANE_FLAGS give up to six tries.
    // last stays null when no context had a DisplayManager, and describe reports that.
    Throwable last = null;
    for (var context : contexts) {
      var displayManager =
          (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
      if (displayManager == null) continue;
      for (var flag : flags)
        try {
          var display =
              displayManager.createVirtualDisplay(name, width, height, densityDpi, surface, flag);
          // A null display counts as a failed try and moves on to the next flag.
          if (display == null) continue;
          Log.i(TAG, name + " as " + context.getPackageName() + ", flags " + flag);
          return new Made(display, flag);
        } catch (Throwable t) {
          last = t;
        }
    }
    throw new IllegalStateException("no flags made a display: " + describe(last));
  }

  /**
   * Configures a display through the window manager service. A pane also gets system decorations
   * and a local IME; every display has its content destroyed when it is removed.
   */
  public static void configure(int displayId, boolean pane) {
    Object windowManager;
    try {
      windowManager =
          Class.forName("android.view.WindowManagerGlobal")
              .getMethod("getWindowManagerService")
              .invoke(null);
    } catch (Throwable t) {
      Log.w(TAG, "no window manager for display " + displayId + ": " + describe(t));
      return;
    }
    if (windowManager == null) return;

    if (pane) {
      set(windowManager, "setShouldShowSystemDecors", boolean.class, displayId, true);

      // The IME policy call where it exists, the older boolean otherwise.
      if (!set(windowManager, "setDisplayImePolicy", int.class, displayId, DISPLAY_IME_POLICY_LOCAL))
        set(windowManager, "setShouldShowIme", boolean.class, displayId, true);
    }

    set(windowManager, "setRemoveContentMode", int.class, displayId, REMOVE_CONTENT_MODE_DESTROY);
  }

  /**
   * Looks the method up on the service object's own class, with the display id as first argument.
   */
  private static boolean set(Object wm, String method, Class<?> valueType, int displayId, Object value) {
    try {
      wm.getClass().getMethod(method, int.class, valueType).invoke(wm, displayId, value);
      return true;
    } catch (Throwable t) {
      Log.w(TAG, method + " on display " + displayId + ": " + describe(t));
      return false;
    }
  }

  private static final int DISPLAY_IME_POLICY_LOCAL = 0;
  private static final int REMOVE_CONTENT_MODE_DESTROY = 2;

  public static String describe(Throwable t) {
    // Reached from create when no attempt threw.
    if (t == null) return "nothing was tried";
    if (t instanceof InvocationTargetException && t.getCause() != null)
      t = t.getCause();
    return t.toString();
  }

  private static final String SYSTEM_PACKAGE = "android";
  private static final String SHELL_PACKAGE = "com.android.shell";
  private static final int SYSTEM_UID = 1000;
  private static final int SHELL_UID = 2000;
}
