package com.welriro.wolfos.data.mirror;

import android.content.AttributionSource;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.welriro.wolfos.data.privilege.SystemContext;

/**
 * Entry point of the mirror host process, started with a user id and a provider authority.
 *
 * It creates a {@link MirrorHost}, hands it to the app through the provider's attach() call, and
 * keeps running until the anchor binder the app returns dies.
 */
public final class MirrorHostDaemon {

  /** The provider method that takes the host binder and returns an anchor. */
  public static final String METHOD_ATTACH = "attach";

  public static final String KEY_HOST = "host";
  public static final String KEY_ANCHOR = "anchor";

  private MirrorHostDaemon() {}

  /**
   * Output on stdout is one READY line with the pid once the host is handed over and anchored. Any
   * failure, bad arguments included, gives one ERR line and exit code 1 instead.
   */
  public static void main(String[] args) {
    try {
      if (args.length < 2) {
        fail("usage: USER_ID AUTHORITY");
        return;
      }
      var userId = Integer.parseInt(args[0]);
      var authority = args[1];

      // Needed before Looper.loop below. It throws when a main looper already exists, which is
      // harmless here.
      try {
        Looper.prepareMainLooper();
      } catch (Throwable ignored) {}

      // A null context is allowed; the host then resolves one on first use.
      var host = new MirrorHost(SystemContext.orNull());
      var anchor = handOver(authority, userId, host);
      if (anchor == null) {
        fail("the app did not take the mirror host");
        return;
      }

      // When the anchor dies the app is gone; release everything and exit.
      anchor.linkToDeath(
          () -> {
            host.stopAll();
            System.exit(0);
          },
          0);

      System.out.println("READY pid=" + android.os.Process.myPid());
      System.out.flush();
      Looper.loop();
    } catch (Throwable t) {
      fail(t.toString());
    }
  }

  /**
   * Returns the anchor binder from the provider's reply, or null when there is none. The provider
   * is released again even when the call throws.
   */
  private static IBinder handOver(String authority, int userId, IBinder host) throws Exception {
    var iam = Class.forName("android.app.IActivityManager");
    var am = Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null);

    // The provider is held through a token of this process's own, released again below.
    var token = new Binder();
    var holder =
        iam.getMethod(
                "getContentProviderExternal", String.class, int.class, IBinder.class, String.class)
            .invoke(am, authority, userId, token, TAG);
    if (holder == null)
      throw new IllegalStateException("no provider " + authority + " for user " + userId);

    try {
      var provider = holder.getClass().getField("provider").get(holder);
      var extras = new Bundle();
      extras.putBinder(KEY_HOST, host);

      var result = callProvider(provider, authority, extras);
      return result == null ? null : result.getBinder(KEY_ANCHOR);
    } finally {
      releaseProvider(am, iam, authority, token, userId);
    }
  }

  /**
   * android.content.IContentProvider#call has a different signature across releases. The calling
   * package is the one that matches this process's uid: "root" for root, the shell's otherwise.
   */
  private static Bundle callProvider(Object provider, String authority, Bundle extras) throws Exception {
    var cls = Class.forName("android.content.IContentProvider");
    var pkg = android.os.Process.myUid() == ROOT_UID ? "root" : "com.android.shell";

    // 31 and up take an AttributionSource ahead of authority, method, arg and extras. Below 30 the
    // package comes first with no attribution tag.
    if (Build.VERSION.SDK_INT >= 31) {
      var source =
          new AttributionSource.Builder(android.os.Process.myUid())
              .setPackageName(pkg)
              .build();
      return (Bundle)
          cls.getMethod(
                  "call",
                  AttributionSource.class,
                  String.class,
                  String.class,
                  String.class,
                  Bundle.class)
              .invoke(provider, source, authority, METHOD_ATTACH, null, extras);
    }
    if (Build.VERSION.SDK_INT == 30) {
      // attributionTag sits in front there.
      return (Bundle)
          cls.getMethod(
                  "call",
                  String.class,
                  String.class,
                  String.class,
                  String.class,
                  String.class,
                  Bundle.class)
              .invoke(provider, pkg, null, authority, METHOD_ATTACH, null, extras);
    }
    return (Bundle)
        cls.getMethod(
                "call", String.class, String.class, String.class, String.class, Bundle.class)
            .invoke(provider, pkg, authority, METHOD_ATTACH, null, extras);
  }

  /**
   * Failures are swallowed so releasing cannot hide the handover's own result or exception.
   */
  private static void releaseProvider(
      Object am, Class<?> iam, String authority, IBinder token, int userId) {
    try {
      iam.getMethod("removeContentProviderExternalAsUser", String.class, IBinder.class, int.class)
          .invoke(am, authority, token, userId);
      return;
    } catch (Throwable ignored) {
      // Fall back to the two-argument form without the user.
    }
    try {
      iam.getMethod("removeContentProviderExternal", String.class, IBinder.class)
          .invoke(am, authority, token);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Flushed before exit so the reading side sees the line.
   */
  private static void fail(String message) {
    System.out.println("ERR " + message);
    System.out.flush();
    System.exit(1);
  }

  private static final int ROOT_UID = 0;
  private static final String TAG = "wolfos_mirror";
}
