package com.welriro.wolfos.data.roaming;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Data roaming switch run via app_process: turns roaming on or off for the default data
 * subscription and prints the resulting state as "state=ON|OFF|NOSIM|UNKNOWN".
 *
 * usage: on | off.
 * The setter is a system API, so it is called reflectively, falling back to the global settings
 * the framework keeps per subscription; errors print "ERR ..." and exit with 1.
 */
public final class RoamingProbe {

    private static final String ROAMING_SETTING = "data_roaming";

    private RoamingProbe() {}

    public static void main(String[] args) {
        try {
            Looper.prepareMainLooper();
        } catch (Throwable ignored) {
        }
        try {
            String cmd = args.length > 0 ? args[0] : "";
            if (!"on".equals(cmd) && !"off".equals(cmd)) {
                fail("usage: on | off");
                return;
            }
            Context ctx = systemContext();
            int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            // Without a data subscription there is nothing to switch.
            if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                System.out.println("state=NOSIM");
                System.out.flush();
                System.exit(0);
                return;
            }
            boolean enable = "on".equals(cmd);
            TelephonyManager tm = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                    .createForSubscriptionId(subId);
            if (!setViaTelephony(tm, enable)) setViaSettings(ctx.getContentResolver(), subId, enable);
            System.out.println("state=" + name(read(tm, ctx.getContentResolver(), subId)));
        } catch (Throwable e) {
            fail(String.valueOf(e));
            return;
        }
        System.out.flush();
        System.exit(0);
    }

    private static boolean setViaTelephony(TelephonyManager tm, boolean enable) {
        try {
            Method set = TelephonyManager.class.getMethod("setDataRoamingEnabled", boolean.class);
            set.invoke(tm, enable);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void setViaSettings(ContentResolver cr, int subId, boolean enable) {
        int v = enable ? 1 : 0;
        Settings.Global.putInt(cr, ROAMING_SETTING + subId, v);
        Settings.Global.putInt(cr, ROAMING_SETTING, v);
    }

    /** 1 on, 0 off, -1 unknown; the subscription's own setting comes before the global one. */
    private static int read(TelephonyManager tm, ContentResolver cr, int subId) {
        try {
            return tm.isDataRoamingEnabled() ? 1 : 0;
        } catch (Throwable ignored) {
        }
        try {
            return Settings.Global.getInt(cr, ROAMING_SETTING + subId);
        } catch (Throwable ignored) {
        }
        try {
            return Settings.Global.getInt(cr, ROAMING_SETTING);
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static String name(int v) {
        if (v == 1) return "ON";
        if (v == 0) return "OFF";
        return "UNKNOWN";
    }

    private static Context systemContext() throws Exception {
        // Obtain a system Context through ActivityThread.systemMain().
        Method systemMain = Class.forName("android.app.ActivityThread").getDeclaredMethod("systemMain");
        systemMain.setAccessible(true);
        Object activityThread = systemMain.invoke(null);
        Method getSystemContext = activityThread.getClass().getDeclaredMethod("getSystemContext");
        getSystemContext.setAccessible(true);
        return (Context) getSystemContext.invoke(activityThread);
    }

    private static void fail(String msg) {
        // ERR lines go to stdout like the state line, so a caller reads one stream.
        System.out.println("ERR " + msg);
        System.out.flush();
        System.exit(1);
    }
}
