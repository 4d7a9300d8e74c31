/*
 * Runs as a one-shot command. main prepares a looper, gets a system Context, checks the command
 * and, for start or stop, calls tether and then settle before printState prints one line. tether
 * tries the tethering service first and falls back to ConnectivityManager only when that service
 * lookup returns null. Both paths pass a dynamic proxy callback whose methods return default
 * values, so the callback results are ignored. settle polls the AP state so that the printed line
 * usually shows the outcome rather than a transitional state. Errors that reach main go through
 * fail, and success ends with an explicit exit 0.
 */
package com.welriro.wolfos.data.hotspot;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/**
 * Hotspot control run via app_process: toggles the Wi-Fi AP through reflective framework calls and prints
 * the resulting state as key=value pairs.
 *
 * usage: [state|start|stop], default state.
 * Hidden/system APIs vary between framework versions, so they are called reflectively with fallbacks;
 * errors print "ERR ..." and exit with 1.
 */
public final class HotspotProbe {

    /**
     * This is the polling limit: with 250 ms steps, settle sleeps at most six times (waited 0
     * through 1250) before giving up.
     */
    private static final long SETTLE_MS = 1500L;
    private static final long SETTLE_STEP_MS = 250L;
    // hidden Wi-Fi AP states: ENABLING=12 ENABLED=13 DISABLING=10 DISABLED=11.
    private static final int AP_STATE_ENABLING = 12;
    private static final int AP_STATE_ENABLED = 13;
    private static final int AP_STATE_DISABLING = 10;
    private static final int AP_STATE_DISABLED = 11;
    // android.net TETHERING_WIFI constant.
    private static final int TETHERING_WIFI = 0;

    private HotspotProbe() {}

    public static void main(String[] args) {
        try {
            // prepareMainLooper throws if a main looper already exists; ignoring that lets the
            // probe carry on either way.
            Looper.prepareMainLooper();
        } catch (Throwable ignored) {
        }
        try {
            Context ctx = systemContext();
            Object wifi = ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) { fail("no wifi service"); return; }
            // With no argument the command is state, which only prints and changes nothing.
            String cmd = args.length > 0 ? args[0] : "state";
            if (!"start".equals(cmd) && !"stop".equals(cmd) && !"state".equals(cmd)) {
                fail("usage: state | start | stop");
                return;
            }
            if (!"state".equals(cmd)) {
                boolean enable = "start".equals(cmd);
                // tether returns false only when the ConnectivityManager path fails. Exceptions
                // from the TetheringManager path reach the catch below and are printed instead.
                if (!tether(ctx, enable)) { fail("this framework has no tethering entry point"); return; }
                // settle runs only after a request was issued, so the state line reflects the
                // change if it completes within SETTLE_MS.
                settle(wifi, enable);
            }
            printState(wifi);
        } catch (Throwable e) {
            fail(String.valueOf(e));
            return;
        }
        System.out.flush();
        System.exit(0);
    }

    // --- tethering (guarded reflection of differing framework signatures) ---------------------------------------

    private static boolean tether(Context ctx, boolean enable) throws Exception {
        // runCatching turns a failed lookup of the "tethering" service into null, which sends
        // tether to the ConnectivityManager path.
        Object tm = runCatching(() -> ctx.getSystemService("tethering"));
        if (tm != null && tetherViaTetheringManager(tm, enable)) return true;
        return tetherViaConnectivityManager(ctx, enable);
    }

    private static boolean tetherViaTetheringManager(Object tm, boolean enable) throws Exception {
        Class<?> cls = Class.forName("android.net.TetheringManager");
        if (!enable) {
            Method stop = cls.getMethod("stopTethering", int.class);
            stop.invoke(tm, TETHERING_WIFI);
            return true;
        }
        Class<?> cbCls = Class.forName("android.net.TetheringManager$StartTetheringCallback");
        // The proxy implements the callback interface by answering every call with defaultValue
        // for its return type.
        Object cb = Proxy.newProxyInstance(HotspotProbe.class.getClassLoader(),
                new Class<?>[]{cbCls}, (p, m, a) -> defaultValue(m.getReturnType()));
        // A direct executor runs any callback on the calling thread, so no extra thread is needed.
        Executor direct = Runnable::run;
        try {
            // Tries the (int, Executor, callback) signature first. If it is absent, it builds a
            // Wi-Fi TetheringRequest and calls the (request, Executor, callback) overload instead.
            Method start = cls.getMethod("startTethering", int.class, Executor.class, cbCls);
            start.invoke(tm, TETHERING_WIFI, direct, cb);
            return true;
        } catch (NoSuchMethodException notLegacy) {
            Class<?> reqCls = Class.forName("android.net.TetheringManager$TetheringRequest");
            Class<?> builderCls = Class.forName("android.net.TetheringManager$TetheringRequest$Builder");
            Object builder = builderCls.getConstructor(int.class).newInstance(TETHERING_WIFI);
            Object request = builderCls.getMethod("build").invoke(builder);
            Method start = cls.getMethod("startTethering", reqCls, Executor.class, cbCls);
            start.invoke(tm, request, direct, cb);
            return true;
        }
    }

    private static boolean tetherViaConnectivityManager(Context ctx, boolean enable) {
        try {
            Object cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> cls = Class.forName("android.net.ConnectivityManager");
            if (!enable) {
                Method stop = cls.getMethod("stopTethering", int.class);
                stop.invoke(cm, TETHERING_WIFI);
                return true;
            }
            Class<?> cbCls = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
            Object cb = Proxy.newProxyInstance(HotspotProbe.class.getClassLoader(),
                    new Class<?>[]{cbCls}, (p, m, a) -> defaultValue(m.getReturnType()));
            Method start = cls.getMethod("startTethering", int.class, boolean.class, cbCls);
            start.invoke(cm, TETHERING_WIFI, false, cb);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // --- state + settle ------------------------------------------------------------------------

    private static void settle(Object wifi, boolean targetOn) {
        // The transitional states ENABLING and DISABLING never match the target, so polling
        // continues through them.
        int want = targetOn ? AP_STATE_ENABLED : AP_STATE_DISABLED;
        long waited = 0;
        while (waited < SETTLE_MS && apState(wifi) != want) {
            // Restores the interrupt flag and stops waiting; printState still runs afterwards.
            try { Thread.sleep(SETTLE_STEP_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            waited += SETTLE_STEP_MS;
        }
    }

    private static void printState(Object wifi) {
        int state = apState(wifi);
        // busy marks the two transitional states, which name maps to their destination, so 12
        // prints "state=ON busy=true".
        boolean busy = state == AP_STATE_ENABLING || state == AP_STATE_DISABLING;
        StringBuilder out = new StringBuilder("state=").append(name(state)).append(" busy=").append(busy);
        String ssid = ssid(wifi);
        // The ssid key is left out entirely when no usable SSID could be read.
        if (ssid != null) out.append(" ssid=").append(ssid);
        System.out.println(out.toString());
    }

    private static int apState(Object wifi) {
        Object v = runCatching(() -> wifi.getClass().getMethod("getWifiApState").invoke(wifi));
        // Returns -1 when the method is missing, throws, or returns a non-Integer; name turns -1
        // into UNKNOWN.
        return v instanceof Integer ? (Integer) v : -1;
    }

    private static String ssid(Object wifi) {
        Object sac = runCatching(() -> wifi.getClass().getMethod("getSoftApConfiguration").invoke(wifi));
        if (sac == null) return null;
        Object ssid = runCatching(() -> sac.getClass().getMethod("getSsid").invoke(sac));
        // If getSsid fails or returns null, it falls back to a public SSID field on the
        // configuration object.
        if (ssid == null) ssid = runCatching(() -> sac.getClass().getField("SSID").get(sac));
        if (ssid == null) return null;
        // String.valueOf makes this work for non-String SSID objects through their toString, and
        // trim makes an all-space name count as empty.
        String s = String.valueOf(ssid).trim();
        if (s.isEmpty()) return null;
        // The state line is space-separated; spaces in the SSID become no-break spaces
        // so the line still splits cleanly.
        s = s.replace(' ', '\u00a0');
        return s;
    }

    /**
     * Each transitional state maps to the state it is heading for, so 13 and 12 give ON and 11 and
     * 10 give OFF.
     */
    private static String name(int s) {
        switch (s) {
            case AP_STATE_ENABLED: return "ON";
            case AP_STATE_ENABLING: return "ON";
            case AP_STATE_DISABLED: return "OFF";
            case AP_STATE_DISABLING: return "OFF";
            default: return "UNKNOWN";
        }
    }

    private static Context systemContext() throws Exception {
        // Obtain a system Context through ActivityThread.systemMain().
        Method systemMain = Class.forName("android.app.ActivityThread").getDeclaredMethod("systemMain");
        // getDeclaredMethod together with setAccessible lets non-public framework methods be
        // called.
        systemMain.setAccessible(true);
        Object activityThread = systemMain.invoke(null);
        Method getSystemContext = activityThread.getClass().getDeclaredMethod("getSystemContext");
        getSystemContext.setAccessible(true);
        return (Context) getSystemContext.invoke(activityThread);
    }

    private interface Call { Object invoke() throws Exception; }

    /**
     * Any Throwable becomes null, so callers cannot tell a failed call from a call that returned
     * null.
     */
    private static Object runCatching(Call c) {
        try { return c.invoke(); } catch (Throwable t) { return null; }
    }

    private static Object defaultValue(Class<?> type) {
        // void and reference returns get null, boolean gets false, and any other primitive gets an
        // Integer 0.
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        return 0;
    }

    /**
     * Errors go to stdout like the state line, so a caller reads a single stream and can tell the
     * outcome from the ERR prefix and exit status 1.
     */
    private static void fail(String msg) {
        System.out.println("ERR " + msg);
        System.out.flush();
        System.exit(1);
    }
}
