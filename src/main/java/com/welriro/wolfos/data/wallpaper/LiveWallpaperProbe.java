package com.welriro.wolfos.data.wallpaper;

import android.content.ComponentName;
import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Live-wallpaper setter run via app_process as the shell: hands our wallpaper service to the
 * system wallpaper manager for one user and prints the outcome as key=value pairs.
 *
 * usage: set &lt;flattened component&gt; &lt;userId&gt;. Prints "set=OK component=..." on success.
 * IWallpaperManager is hidden and its setter differs between framework versions, so it is
 * called reflectively with fallbacks; errors print "ERR ..." and exit with 1.
 */
public final class LiveWallpaperProbe {

    private static final String SHELL_PACKAGE = "com.android.shell";
    // WallpaperManager.FLAG_SYSTEM.
    private static final int FLAG_SYSTEM = 1;

    private LiveWallpaperProbe() {}

    public static void main(String[] args) {
        try {
            if (args.length < 3 || !"set".equals(args[0])) { fail("usage: set <component> <userId>"); return; }
            ComponentName component = ComponentName.unflattenFromString(args[1]);
            if (component == null) { fail("bad component " + args[1]); return; }
            int userId = Integer.parseInt(args[2]);
            Object service = wallpaperService();
            if (service == null) { fail("no wallpaper service"); return; }
            if (!setComponent(service, component, userId)) { fail("this framework has no wallpaper component setter"); return; }
            System.out.println("set=OK component=" + component.flattenToShortString() + " user=" + userId);
        } catch (Throwable e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            fail(String.valueOf(cause));
            return;
        }
        System.out.flush();
        System.exit(0);
    }

    /** IWallpaperManager from ServiceManager.getService("wallpaper"). */
    private static Object wallpaperService() throws Exception {
        Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
        IBinder binder = (IBinder) getService.invoke(null, "wallpaper");
        if (binder == null) return null;
        Class<?> stub = Class.forName("android.app.IWallpaperManager$Stub");
        return stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    /**
     * The checked setter with a user id is tried first, in its (component, package, user) and
     * (component, package, which, user) shapes, then the plain setter that acts for the caller.
     */
    private static boolean setComponent(Object service, ComponentName component, int userId) throws Exception {
        Class<?> cls = service.getClass();
        for (Method m : cls.getMethods()) {
            if (!"setWallpaperComponentChecked".equals(m.getName())) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 3 && p[0] == ComponentName.class && p[1] == String.class && p[2] == int.class) {
                m.invoke(service, component, SHELL_PACKAGE, userId);
                return true;
            }
            if (p.length == 4 && p[0] == ComponentName.class && p[1] == String.class
                    && p[2] == int.class && p[3] == int.class) {
                m.invoke(service, component, SHELL_PACKAGE, FLAG_SYSTEM, userId);
                return true;
            }
        }
        for (Method m : cls.getMethods()) {
            if (!"setWallpaperComponent".equals(m.getName())) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 1 && p[0] == ComponentName.class) {
                m.invoke(service, component);
                return true;
            }
        }
        return false;
    }

    private static void fail(String msg) {
        // ERR lines go to stdout like the result line, so a caller reads one stream.
        System.out.println("ERR " + msg);
        System.out.flush();
        System.exit(1);
    }
}
