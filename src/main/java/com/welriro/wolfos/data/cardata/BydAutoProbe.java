/*
 * Command-line probe that reaches a vehicle manager and its feature-id constants purely by
 * reflection, prints plain-text results and ends the process with exit code 0 or 1. main obtains a
 * system Context, fetches the "auto" system service and dispatches on args[0]. Every feature-id
 * lookup funnels through featureId, and every read through the manager's getIntArray. Writes try
 * array setters, then single-int setters, then vendor device classes or a raw binder call. Results
 * and diagnostics go to standard output: "ERR" lines for failures, "#" lines for notes. NO_VALUE
 * and UNKNOWN_ID are the shared sentinels for "read failed" and "name not resolvable".
 */
package com.welriro.wolfos.data.cardata;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.welriro.wolfos.data.privilege.SystemContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class BydAutoProbe {

    /**
     * Both classes are loaded by name at run time; the IDS class holds static int fields whose
     * names are the feature names accepted on the command line.
     */
    private static final String MGR = "android.hardware.BYDAutoManager";
    private static final String IDS = "android.hardware.bydauto.BYDAutoFeatureIds";
    /**
     * Passed as the first argument of every getIntArray, setIntArray and setInt call made through
     * the manager.
     */
    private static final int AREA = 0;

    private BydAutoProbe() {}

    public static void main(String[] args) {
        try {
            // prepareMainLooper throws if a main looper already exists, so a failure here is
            // ignored and the probe carries on.
            Looper.prepareMainLooper();
        } catch (Throwable ignored) {
        }
        try {
            // The Context is needed both for the "auto" service and for the getInstance(Context)
            // factories of the device classes.
            Context ctx = systemContext();

            // "vin" is dispatched before the "auto" service lookup, so it works even when that
            // service is missing; its exit code follows whether a VIN was found.
            if (args.length > 0 && "vin".equals(args[0])) {
                boolean ok = vin(ctx);
                System.out.flush();
                System.exit(ok ? 0 : 1);
                return;
            }

            Object mgr = ctx.getSystemService("auto");
            if (mgr == null) {
                System.out.println("ERR no auto service");
                System.out.flush();
                System.exit(1);
                return;
            }
            // Loaded before dispatch, so a unit without the feature-id class fails every command
            // except vin with an "ERR" line through the catch below.
            Class<?> ids = Class.forName(IDS);

            String cmd = args.length > 0 ? args[0] : "";
            if ("list".equals(cmd)) {
                list(ids, args.length > 1 ? args[1] : "");
            } else if ("read".equals(cmd) && args.length > 1) {
                read(mgr, ids, args[1].split(","));
            } else if ("watch".equals(cmd) && args.length > 2) {
                watch(mgr, ids, args[1], args[2].split(","));
            } else if ("drive".equals(cmd) && args.length > 2) {
                drive(mgr, ids, args[1], args[2].split(","));
            } else if ("write".equals(cmd) && args.length > 1) {
                write(mgr, ids, args[1].split(","));
            } else if ("speaker".equals(cmd) && args.length > 1) {
                // Any argument other than "on" switches the speaker off.
                speaker(ctx, mgr, ids, "on".equals(args[1]));
            } else if ("outside".equals(cmd) && args.length > 1) {
                outside(mgr, args[1]);
            } else if ("lamps".equals(cmd)) {
                lamps(ids);
            } else if ("methods".equals(cmd)) {
                methods();
            } else if ("ac".equals(cmd) && args.length > 1) {
                ac(ctx, mgr, ids, args[1]);
            } else if ("power".equals(cmd) && args.length > 1) {
                power(ctx, mgr, ids, args[1], args.length > 2 ? args[2] : "");
            } else {
                System.out.println("ERR usage: list [FILTER]"
                        + " | read NAME[,NAME...]"
                        + " | watch MS NAME[,NAME...]"
                        + " | drive MS NAME[,NAME...]"
                        + " | write NAME=VALUE[,NAME=VALUE...]"
                        + " | speaker on|off"
                        + " | outside on|off|state"
                        + " | lamps"
                        + " | methods"
                        + " | ac state|on|off|inspect"
                        + " | power inspect|restart"
                        + " | vin");
                System.out.flush();
                System.exit(1);
                return;
            }

            // Each command prints its own results; reaching here means it returned normally, so
            // the exit code is 0 even if individual items printed "ERR" lines.
            System.out.flush();
            System.exit(0);
        } catch (Throwable t) {
            System.out.println("ERR " + t);
            System.out.flush();
            System.exit(1);
        }
    }

    /**
     * Prints NAME=id for every feature constant whose name contains the upper-cased filter; an
     * empty filter matches every field because contains("") is true.
     */
    private static void list(Class<?> ids, String filter) {
        String needle = filter.toUpperCase();
        StringBuilder out = new StringBuilder();
        for (Field f : ids.getDeclaredFields()) {
            if (!f.getName().contains(needle)) continue;
            try {
                // Fields that are not ints, or cannot be read, throw from getInt and are skipped
                // silently.
                f.setAccessible(true);
                out.append(f.getName()).append('=').append(f.getInt(null)).append('\n');
            } catch (Throwable ignored) {
            }
        }
        System.out.print(out);
    }

    /**
     * Printed where a value could not be read; UNKNOWN_ID is returned by featureId for names it
     * cannot resolve.
     */
    public static final int NO_VALUE = -999999;
    public static final int UNKNOWN_ID = -10086;

    /**
     * Resolves all names, reads them in one getIntArray call and prints NAME=value in input order.
     * slot maps each compact index back to its input position: for "A,B,C" with B unknown,
     * featureIds=[idA,idC], slot=[0,2], and the output is A=vA, B=-999999, C=vC.
     */
    private static void read(Object mgr, Class<?> ids, String[] names) throws Exception {
        int[] slot = new int[names.length];
        int[] featureIds = new int[names.length];
        int known = 0;
        for (int i = 0; i < names.length; i++) {
            int id = featureId(ids, names[i].trim());
            if (id == UNKNOWN_ID) continue;
            slot[known] = i;
            featureIds[known] = id;
            known++;
        }
        int[] values = null;
        if (known > 0) {
            Method getIntArray = Class.forName(MGR).getDeclaredMethod("getIntArray", int.class, int[].class);
            getIntArray.setAccessible(true);
            // Only the first known entries are sent, so unresolved names never reach the manager;
            // with no known names, no call is made and every line shows NO_VALUE.
            values = (int[]) getIntArray.invoke(mgr, AREA, Arrays.copyOf(featureIds, known));
        }
        int[] got = new int[names.length];
        Arrays.fill(got, NO_VALUE);
        for (int i = 0; i < known; i++) {
            // A reply shorter than the request leaves the missing tail at NO_VALUE rather than
            // throwing.
            got[slot[i]] = (values != null && i < values.length) ? values[i] : NO_VALUE;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            out.append(names[i].trim()).append('=').append(got[i]).append('\n');
        }
        System.out.print(out);
    }

    /**
     * Floor for the watch interval; "watch 50 X" actually polls every 200 ms.
     */
    private static final long MIN_WATCH_MS = 200L;

    /**
     * Repeats read forever, printing "." after each block so a reader can split the stream; any
     * exception from read escapes to main and ends the process.
     */
    private static void watch(Object mgr, Class<?> ids, String raw, String[] names) throws Exception {
        long ms;
        try {
            ms = Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            System.out.println("ERR watch interval: " + raw);
            System.out.flush();
            System.exit(1);
            return;
        }
        if (ms < MIN_WATCH_MS) ms = MIN_WATCH_MS;
        while (true) {
            read(mgr, ids, names);
            System.out.println(".");
            System.out.flush();
            // checkError flushes and reports whether the stream has failed, for example when the
            // reading side closed the pipe; that is the only normal way out of the loop.
            if (System.out.checkError()) return;
            Thread.sleep(ms);
        }
    }

    /**
     * Each drive tick prints one line "d v1 v2 ...", values in the order of the requested names.
     */
    public static final String DRIVE_PREFIX = "d";
    private static final long MIN_DRIVE_MS = 20L;
    /**
     * The same "." that watch prints after each block.
     */
    public static final String BLOCK_END = ".";

    /**
     * Compact polling loop: ids are resolved and the getIntArray Method looked up once, then each
     * tick reads all known ids and prints a single prefixed line, at least every 20 ms.
     */
    private static void drive(Object mgr, Class<?> ids, String raw, String[] names) throws Exception {
        long ms;
        try {
            ms = Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            System.out.println("ERR drive interval: " + raw);
            System.out.flush();
            System.exit(1);
            return;
        }
        if (ms < MIN_DRIVE_MS) ms = MIN_DRIVE_MS;

        int[] slot = new int[names.length];
        int[] featureIds = new int[names.length];
        int known = 0;
        for (int i = 0; i < names.length; i++) {
            int id = featureId(ids, names[i].trim());
            if (id == UNKNOWN_ID) continue;
            slot[known] = i;
            featureIds[known] = id;
            known++;
        }
        // Built once and reused for every tick, unlike read, which re-resolves names on each call.
        int[] getArray = Arrays.copyOf(featureIds, known);

        Method getIntArray = Class.forName(MGR).getDeclaredMethod("getIntArray", int.class, int[].class);
        getIntArray.setAccessible(true);

        int[] old = new int[names.length];
        // Initial capacity guesses about eight characters per value plus room for the prefix; the
        // builder grows if needed and is cleared with setLength each tick.
        StringBuilder line = new StringBuilder(names.length * 8 + 16);
        while (true) {
            // Reset every tick, so names that never resolved print UNKNOWN_ID, while resolved
            // names whose read failed print NO_VALUE; read prints NO_VALUE for both.
            Arrays.fill(old, UNKNOWN_ID);
            if (known > 0) {
                int[] values = null;
                try {
                    // A failing read is swallowed here so the loop keeps running; that tick then
                    // shows NO_VALUE for every resolved name.
                    values = (int[]) getIntArray.invoke(mgr, AREA, getArray);
                } catch (Throwable ignored) {
                }
                for (int i = 0; i < known; i++) {
                    old[slot[i]] = (values != null && i < values.length) ? values[i] : NO_VALUE;
                }
            }

            line.setLength(0);
            line.append(DRIVE_PREFIX);
            for (int i = 0; i < names.length; i++) {
                line.append(' ').append(old[i]);
            }
            System.out.println(line);
            System.out.flush();
            if (System.out.checkError()) return;
            Thread.sleep(ms);
        }
    }

    /**
     * Parses NAME=VALUE pairs, reports malformed or unknown ones per line, then writes the valid
     * ones: first all at once through setIntArray, otherwise one by one through an int setter.
     */
    private static void write(Object mgr, Class<?> ids, String[] pairs) throws Exception {
        StringBuilder out = new StringBuilder();
        String[] names = new String[pairs.length];
        int[] featureIds = new int[pairs.length];
        int[] want = new int[pairs.length];
        int count = 0;

        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            // eq <= 0 catches both a missing '=' (-1) and an empty name ("=5" gives 0).
            if (eq <= 0) {
                out.append(pair).append(" ERR malformed\n");
                continue;
            }
            String name = pair.substring(0, eq).trim();
            int id = featureId(ids, name);
            if (id == UNKNOWN_ID) {
                out.append(name).append(" ERR unknown\n");
                continue;
            }
            try {
                // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal: "FAN=0x10"
                // writes 16, "FAN=010" writes 8.
                want[count] = Integer.decode(pair.substring(eq + 1).trim());
            } catch (Throwable t) {
                out.append(name).append(" ERR ").append(t).append('\n');
                continue;
            }
            names[count] = name;
            featureIds[count] = id;
            count++;
        }
        // Nothing valid to write, so only the per-pair errors are printed.
        if (count == 0) {
            System.out.print(out);
            return;
        }

        // The batch path reports OK for every pair together; if it throws, its cause is noted and
        // every pair is retried individually below.
        Method setIntArray = method(MGR, "setIntArray", int.class, int[].class, int[].class);
        if (setIntArray != null) {
            int[] ids2 = Arrays.copyOf(featureIds, count);
            int[] values = Arrays.copyOf(want, count);
            try {
                setIntArray.invoke(mgr, AREA, ids2, values);
                for (int i = 0; i < count; i++) {
                    out.append(names[i]).append('=').append(values[i]).append(" OK via setIntArray\n");
                }
                System.out.print(out);
                return;
            } catch (Throwable t) {
                out.append("# setIntArray refused: ").append(cause(t)).append('\n');
            }
        }

        Method m = method(MGR, "setInt", int.class, int.class, int.class);
        // With no method named exactly setInt(int,int,int), intSetter picks another three-int set*
        // method from the manager class.
        if (m == null) m = intSetter();
        if (m == null) {
            System.out.println("ERR no int setter on " + MGR);
            System.out.flush();
            System.exit(1);
            return;
        }
        // Each feature is written separately so one refusal does not stop the rest; each line
        // names the setter that was used.
        for (int i = 0; i < count; i++) {
            try {
                m.invoke(mgr, AREA, featureIds[i], want[i]);
                out.append(names[i]).append('=').append(want[i])
                        .append(" OK via ").append(m.getName()).append('\n');
            } catch (Throwable t) {
                out.append(names[i]).append(" ERR ").append(cause(t)).append('\n');
            }
        }
        System.out.print(out);
    }

    /**
     * Reads the exterior speaker status, skips the write when it already matches, otherwise sets
     * the value through the audio device class and falls back to the manager's setIntArray.
     */
    private static void speaker(Context ctx, Object mgr, Class<?> ids, boolean on) throws Exception {
        int setId = audioId(ids, "AUDIO_EXTERIOR_SPEAKER_SWITCH_SET");
        int statusId = audioId(ids, "AUDIO_EXTERIOR_SPEAKER_SWITCH_STATUS");
        // The value written is 1 for on and 2 for off, and the status read is compared against the
        // same number.
        int want = on ? 1 : 2;

        int before = NO_VALUE;
        if (statusId != UNKNOWN_ID) {
            try {
                Method getIntArray = Class.forName(MGR).getDeclaredMethod("getIntArray", int.class, int[].class);
                getIntArray.setAccessible(true);
                int[] values = (int[]) getIntArray.invoke(mgr, AREA, new int[]{statusId});
                if (values != null && values.length > 0) before = values[0];
            } catch (Throwable t) {
                System.out.println("# status unread: " + cause(t));
            }
        }
        System.out.println("speaker.before=" + before);

        if (setId == UNKNOWN_ID) {
            System.out.println("speaker.write=ERR unknown id");
            return;
        }
        // When the status could not be read, before stays NO_VALUE, never equals 1 or 2, and the
        // write is always attempted.
        if (before == want) {
            System.out.println("speaker.write=unchanged");
            return;
        }

        StringBuilder out = new StringBuilder();
        String wrote = null;

        try {
            // The device class path is tried first: an event-value object carrying intValue is
            // passed with the one-element id array to set(int[], value).
            Class<?> deviceClass = Class.forName("android.hardware.bydauto.audio.BYDAutoAudioDevice");
            Class<?> eventValueClass = Class.forName("android.hardware.bydauto.BYDAutoEventValue");
            Object device = deviceInstance(deviceClass, ctx);
            Object value = eventValueClass.getConstructor().newInstance();
            eventValueClass.getField("intValue").setInt(value, want);
            Method set = deviceClass.getMethod("set", int[].class, eventValueClass);
            Object rc = set.invoke(device, new int[]{setId}, value);
            // Only an Integer result of 0 counts as success; any other return value is recorded
            // and the setIntArray fallback runs.
            if (rc instanceof Integer && (Integer) rc == 0) {
                wrote = "BYDAutoAudioDevice";
            } else {
                out.append(" device rc=").append(rc);
            }
        } catch (Throwable t) {
            out.append(" device ").append(cause(t));
        }

        if (wrote == null) {
            Method setIntArray = method(MGR, "setIntArray", int.class, int[].class, int[].class);
            if (setIntArray != null) {
                try {
                    setIntArray.invoke(mgr, AREA, new int[]{setId}, new int[]{want});
                    wrote = "setIntArray";
                } catch (Throwable t) {
                    out.append(" setIntArray ").append(cause(t));
                }
            }
        }

        // On failure, out holds every attempt's reason, each starting with a space, so they follow
        // "ERR" directly.
        System.out.println(wrote != null
                ? "speaker.write=OK via " + wrote
                : "speaker.write=ERR" + out);
    }

    /**
     * These two ints are passed as the first two arguments of both the getInt read and the raw
     * binder write; OUTSIDE_DEVICE takes the place AREA has elsewhere.
     */
    private static final int OUTSIDE_DEVICE = 3;
    private static final int OUTSIDE_EVENT = -1442839934;

    /**
     * Prints the current state via the manager's getInt, then for "on" or "off" writes 1 or 0 with
     * a hand-built binder transaction to the "autoservice" service.
     */
    private static void outside(Object mgr, String mode) {
        Integer state = null;
        try {
            Method getInt = method(MGR, "getInt", int.class, int.class);
            if (getInt != null) {
                // A missing getInt or a failed call leaves state null, printed as NO_VALUE, and
                // the command continues to the write.
                state = (Integer) getInt.invoke(mgr, OUTSIDE_DEVICE, OUTSIDE_EVENT);
            }
        } catch (Throwable t) {
            System.out.println("# state unread: " + cause(t));
        }
        System.out.println("outside.state=" + (state != null ? state : NO_VALUE));

        // "state" stops after the read; any word other than on, off or state only gets a usage
        // line, with no exit code change.
        if ("state".equals(mode)) return;
        if (!"on".equals(mode) && !"off".equals(mode)) {
            System.out.println("outside.write=ERR usage: outside on|off|state");
            return;
        }
        int value = "on".equals(mode) ? 1 : 0;
        try {
            // Talk to the raw binder directly, since the manager exposes no setter for this event.
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "autoservice");
            if (binder == null) {
                System.out.println("outside.write=ERR no autoservice");
                return;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token comes from the binder's own descriptor, followed by three
                // ints in the order device, event, value.
                data.writeInterfaceToken(binder.getInterfaceDescriptor());
                data.writeInt(OUTSIDE_DEVICE);
                data.writeInt(OUTSIDE_EVENT);
                data.writeInt(value);
                binder.transact(TRANSACTION_SET_INT, data, reply, 0);
                // The first int of the reply is printed as the status when at least four bytes are
                // available, otherwise NO_VALUE; OK here only means transact returned.
                int status = reply.dataAvail() >= 4 ? reply.readInt() : NO_VALUE;
                System.out.println("outside.write=OK status=" + status);
            } finally {
                // Both parcels are recycled in finally so they go back to the pool even when
                // transact throws.
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable t) {
            System.out.println("outside.write=ERR " + cause(t));
        }
    }

    /**
     * FIRST_CALL_TRANSACTION is 1, so this code is 6.
     */
    private static final int TRANSACTION_SET_INT = IBinder.FIRST_CALL_TRANSACTION + 5;

    /**
     * Resolves an audio feature id from the main id class, treating 0 like a missing field, then
     * from the nested Audio class; a 0 there also yields UNKNOWN_ID.
     */
    private static int audioId(Class<?> ids, String name) {
        int id = featureId(ids, name);
        if (id != UNKNOWN_ID && id != 0) return id;
        try {
            Class<?> audio = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds$Audio");
            Field f = audio.getDeclaredField(name);
            f.setAccessible(true);
            int value = f.getInt(null);
            return value == 0 ? UNKNOWN_ID : value;
        } catch (Throwable t) {
            return UNKNOWN_ID;
        }
    }

    private static final String[] LAMP_HINTS =
            {"ATMOSPHERE", "AMBIENT", "AMBIENCE", "MOOD_LIGHT", "MOODLIGHT"};

    /**
     * Prints every feature constant whose name contains one of LAMP_HINTS.
     */
    private static void lamps(Class<?> ids) {
        StringBuilder out = new StringBuilder();
        for (Field f : ids.getDeclaredFields()) {
            String name = f.getName();
            for (String hint : LAMP_HINTS) {
                if (name.contains(hint)) {
                    try {
                        f.setAccessible(true);
                        out.append(name).append('=').append(f.getInt(null)).append('\n');
                    } catch (Throwable ignored) {
                    }
                    // Stops after the first matching hint, so a name that matches several hints is
                    // printed once.
                    break;
                }
            }
        }
        System.out.print(out);
    }

    /**
     * Lists the manager's own set*, send* and write* methods with simple parameter type names, for
     * finding setters by hand.
     */
    private static void methods() throws Exception {
        StringBuilder out = new StringBuilder();
        for (Method m : Class.forName(MGR).getDeclaredMethods()) {
            String name = m.getName();
            if (!name.startsWith("set") && !name.startsWith("send") && !name.startsWith("write")) {
                continue;
            }
            out.append(name).append('(');
            Class<?>[] p = m.getParameterTypes();
            for (int i = 0; i < p.length; i++) {
                if (i > 0) out.append(',');
                out.append(p[i].getSimpleName());
            }
            out.append(")\n");
        }
        System.out.print(out);
    }

    private static final String AC_POWER = "AC_POWER_STATE";
    private static final String AC_DEVICE = "android.hardware.bydauto.ac.BYDAutoAcDevice";
    /**
     * ac waits up to AC_SETTLE_MS for the reported state to follow a switch, rechecking every
     * AC_SETTLE_STEP_MS.
     */
    private static final long AC_SETTLE_MS = 2000L;
    private static final long AC_SETTLE_STEP_MS = 250L;

    /**
     * Handles inspect and state directly; for on or off it switches through the AC device class,
     * falls back to a manager setter with a power signal, then polls acState until it matches or
     * time runs out.
     */
    private static void ac(Context ctx, Object mgr, Class<?> ids, String mode) throws Exception {
        if ("inspect".equals(mode)) {
            acInspect(ids);
            return;
        }
        if ("state".equals(mode)) {
            System.out.println("state=" + acState(mgr, ids));
            return;
        }
        if (!"on".equals(mode) && !"off".equals(mode)) {
            System.out.println("ERR usage: ac state|on|off|inspect");
            System.out.flush();
            System.exit(1);
            return;
        }
        boolean on = "on".equals(mode);

        String how = acSwitchViaDevice(ctx, on);
        if (how == null) {
            how = acSwitchViaSignal(mgr, ids, on);
        }
        if (how == null) {
            System.out.println("ERR this model has no way to switch the AC");
            System.out.flush();
            System.exit(1);
            return;
        }

        String want = on ? "ON" : "OFF";
        String state = acState(mgr, ids);
        // The state is checked before any sleep; if it never matches, t runs 0, 250, ... 1750,
        // giving eight sleeps and about 2000 ms, and the last state read is printed as is.
        for (long t = 0; !want.equals(state) && t < AC_SETTLE_MS; t += AC_SETTLE_STEP_MS) {
            Thread.sleep(AC_SETTLE_STEP_MS);
            state = acState(mgr, ids);
        }
        System.out.println("state=" + state + " via " + how);
    }

    /**
     * Maps AC_POWER_STATE to "ON" for 1 and "OFF" for 0; anything else, including an unresolvable
     * id or an empty reply, gives "UNKNOWN".
     */
    private static String acState(Object mgr, Class<?> ids) throws Exception {
        int id = featureId(ids, AC_POWER);
        if (id == UNKNOWN_ID) return "UNKNOWN";
        Method getIntArray = Class.forName(MGR).getDeclaredMethod("getIntArray", int.class, int[].class);
        getIntArray.setAccessible(true);
        int[] values = (int[]) getIntArray.invoke(mgr, AREA, new int[]{id});
        int on = (values != null && values.length != 0) ? values[0] : NO_VALUE;
        if (on == 1) return "ON";
        if (on == 0) return "OFF";
        return "UNKNOWN";
    }

    /**
     * Returns a description of the call made, or null after printing the failure, so the caller
     * can try the signal path.
     */
    private static String acSwitchViaDevice(Context ctx, boolean on) {
        try {
            Class<?> device = Class.forName(AC_DEVICE);
            Object instance = device.getMethod("getInstance", Context.class).invoke(null, ctx);
            if (instance == null) return null;
            String name = on ? "start" : "stop";
            Method m;
            // start(int)/stop(int) with a control source is preferred; when absent, the
            // no-argument form is invoked instead.
            try {
                m = device.getMethod(name, int.class);
            } catch (NoSuchMethodException e) {
                m = null;
            }
            if (m != null) {
                m.invoke(instance, acSource(device));
            } else {
                device.getMethod(name).invoke(instance);
            }
            return "BYDAutoAcDevice." + name;
        } catch (Throwable t) {
            System.out.println("# AC device: " + cause(t));
            return null;
        }
    }

    /**
     * Returns the first of these source constants that exists on the device class, or 0 when none
     * does.
     */
    private static int acSource(Class<?> device) {
        for (String name : new String[]{"AC_CTRL_SOURCE_UI_KEY", "AC_CTRL_SOURCE_UI", "AC_CTRL_SOURCE_VOICE"}) {
            try {
                return device.getField(name).getInt(null);
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    /**
     * Writes 1 or 0 through a three-int setter, trying the AC_POWER_STATE_SET id before
     * AC_POWER_STATE; returns the setter and signal used, or null when no setter or id works.
     */
    private static String acSwitchViaSignal(Object mgr, Class<?> ids, boolean on) {
        Method m = method(MGR, "setInt", int.class, int.class, int.class);
        if (m == null) {
            try {
                m = intSetter();
            } catch (Throwable t) {
                return null;
            }
        }
        if (m == null) return null;
        for (String name : new String[]{"AC_POWER_STATE_SET", "AC_POWER_STATE"}) {
            int id = featureId(ids, name);
            if (id == UNKNOWN_ID) continue;
            try {
                m.invoke(mgr, AREA, id, on ? 1 : 0);
                return m.getName() + " " + name;
            } catch (Throwable t) {
                System.out.println("# " + name + ": " + cause(t));
            }
        }
        return null;
    }

    /**
     * Prints the AC device's public methods, its int constants with SOURCE in the name, and
     * feature ids starting with AC_ that mention POWER, START or SWITCH.
     */
    private static void acInspect(Class<?> ids) {
        StringBuilder out = new StringBuilder();
        try {
            Class<?> device = Class.forName(AC_DEVICE);
            for (Method m : device.getMethods()) {
                // Methods inherited from Object are skipped because getMethods includes them.
                if (m.getDeclaringClass() == Object.class) continue;
                out.append("method ").append(m.getName()).append('(');
                Class<?>[] p = m.getParameterTypes();
                for (int i = 0; i < p.length; i++) {
                    if (i > 0) out.append(',');
                    out.append(p[i].getSimpleName());
                }
                out.append(")\n");
            }
            for (Field f : device.getFields()) {
                if (f.getType() != int.class || !f.getName().contains("SOURCE")) continue;
                try {
                    out.append("const ").append(f.getName()).append('=').append(f.getInt(null)).append('\n');
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            out.append("# no ").append(AC_DEVICE).append('\n');
        }
        for (Field f : ids.getDeclaredFields()) {
            String name = f.getName();
            if (!name.startsWith("AC_")) continue;
            if (!name.contains("POWER") && !name.contains("START") && !name.contains("SWITCH")) continue;
            try {
                f.setAccessible(true);
                out.append("signal ").append(name).append('=').append(f.getInt(null)).append('\n');
            } catch (Throwable ignored) {
            }
        }
        System.out.print(out);
    }

    /**
     * vin tries these fixed getter names first, before any others found by scanning the device
     * class.
     */
    private static final String BODYWORK_DEVICE = "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice";
    private static final String[] VIN_GETTERS = {"getAutoVIN", "getAutoVin", "getVIN", "getVin"};

    /**
     * Collects VIN text from zero-argument getters of the bodywork device and prints each
     * non-empty result; returns true if any getter produced one, which main turns into exit code
     * 0.
     */
    private static boolean vin(Context ctx) {
        Class<?> device;
        Object instance;
        try {
            device = Class.forName(BODYWORK_DEVICE);
            instance = deviceInstance(device, ctx);
        } catch (Throwable t) {
            System.out.println("ERR no bodywork device: " + cause(t));
            return false;
        }
        if (instance == null) {
            System.out.println("ERR no bodywork device instance");
            return false;
        }

        // The fixed names come first, followed by any public zero-argument get* method whose name
        // contains "vin" in any case, with duplicates skipped.
        List<String> getters = new ArrayList<>(Arrays.asList(VIN_GETTERS));
        for (Method m : device.getMethods()) {
            String name = m.getName();
            if (m.getParameterTypes().length != 0) continue;
            if (!name.startsWith("get") || !name.toLowerCase(Locale.ROOT).contains("vin")) continue;
            if (!getters.contains(name)) getters.add(name);
        }

        StringBuilder out = new StringBuilder();
        boolean found = false;
        for (String getter : getters) {
            try {
                Object value = device.getMethod(getter).invoke(instance);
                String vin = vinText(value);
                if (vin == null) continue;
                out.append("vin.").append(getter).append('=').append(vin).append('\n');
                found = true;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                out.append("# ").append(getter).append(": ").append(cause(t)).append('\n');
            }
        }
        // With no VIN found, every method mentioning "vin", whatever its parameters, is listed to
        // help pick a getter by hand.
        if (!found) {
            for (Method m : device.getMethods()) {
                if (!m.getName().toLowerCase(Locale.ROOT).contains("vin")) continue;
                out.append("# method ").append(m.getName()).append('(');
                Class<?>[] p = m.getParameterTypes();
                for (int i = 0; i < p.length; i++) {
                    if (i > 0) out.append(',');
                    out.append(p[i].getSimpleName());
                }
                out.append(")\n");
            }
            out.append("ERR the bodywork device reported no VIN\n");
        }
        System.out.print(out);
        return found;
    }

    /**
     * Prefers the getInstance(Context) factory and uses no-argument getInstance only when the
     * Context version does not exist; other failures propagate.
     */
    private static Object deviceInstance(Class<?> device, Context ctx) throws Exception {
        try {
            return device.getMethod("getInstance", Context.class).invoke(null, ctx);
        } catch (NoSuchMethodException e) {
            return device.getMethod("getInstance").invoke(null);
        }
    }

    /**
     * Converts a getter's result to trimmed text, returning null for null or blank values so the
     * caller skips that getter.
     */
    private static String vinText(Object value) {
        if (value == null) return null;
        String text;
        if (value instanceof byte[]) {
            // Byte arrays are decoded as US-ASCII.
            text = new String((byte[]) value, StandardCharsets.US_ASCII);
        } else if (value instanceof char[]) {
            text = new String((char[]) value);
        } else if (value instanceof int[]) {
            StringBuilder b = new StringBuilder();
            for (int c : (int[]) value) {
                // Int arrays keep only codes 1 to 127; for {76, 0, 83} the text is "LS".
                if (c > 0 && c < 128) b.append((char) c);
            }
            text = b.toString();
        } else {
            text = String.valueOf(value);
        }
        // NULs and line breaks become spaces before trimming, so padded values shrink and each VIN
        // stays on one output line.
        text = text.replace('\0', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Device classes scanned in this order for restart methods and by power inspect; classes
     * absent on the unit are skipped.
     */
    private static final String[] POWER_DEVICES = {
            "android.hardware.bydauto.setting.BYDAutoSettingDevice",
            "android.hardware.bydauto.BYDAutoSettingDevice",
            "android.hardware.bydauto.system.BYDAutoSystemDevice",
            "android.hardware.bydauto.power.BYDAutoPowerDevice",
            "android.hardware.bydauto.instrument.BYDAutoInstrumentDevice",
    };

    /**
     * "inspect" lists candidate methods and signals; "restart" tries zero-argument restart methods
     * on each device class and then the manager, then one-int-argument ones, and finally a restart
     * signal set to 1.
     */
    private static void power(Context ctx, Object mgr, Class<?> ids, String mode, String word) throws Exception {
        if ("inspect".equals(mode)) {
            powerInspect(ctx, mgr, ids, word);
            return;
        }
        if (!"restart".equals(mode)) {
            System.out.println("ERR usage: power inspect [WORD]|restart");
            System.out.flush();
            System.exit(1);
            return;
        }
        StringBuilder notes = new StringBuilder();
        // Arity 0 is tried across all devices and the manager before any arity 1 method, so a
        // plain method anywhere wins over an int-taking one.
        String how = restartAcross(ctx, mgr, notes, 0);
        if (how == null) how = restartAcross(ctx, mgr, notes, 1);
        if (how == null) how = restartViaSignal(mgr, ids, notes);
        // Notes from every failed attempt are printed even when a later attempt succeeds.
        System.out.print(notes);
        if (how == null) {
            System.out.println("ERR this unit exposes no full restart");
            System.out.flush();
            System.exit(1);
            return;
        }
        System.out.println("restart=OK via " + how);
    }

    /**
     * Device classes are tried before the manager's own runtime class for the same arity.
     */
    private static String restartAcross(Context ctx, Object mgr, StringBuilder notes, int arity) {
        String how = restartViaDevices(ctx, notes, arity);
        if (how != null) return how;
        return restartViaMethod(mgr.getClass(), mgr, notes, arity);
    }

    /**
     * Returns the first device whose restart method accepted the call; classes that fail to load
     * or return a null instance are skipped without a note.
     */
    private static String restartViaDevices(Context ctx, StringBuilder notes, int arity) {
        for (String name : POWER_DEVICES) {
            Class<?> c;
            try {
                c = Class.forName(name);
            } catch (Throwable t) {
                continue;
            }
            Object instance;
            try {
                instance = deviceInstance(c, ctx);
            } catch (Throwable t) {
                notes.append("# ").append(c.getSimpleName()).append(": ").append(cause(t)).append('\n');
                continue;
            }
            if (instance == null) continue;
            String how = restartViaMethod(c, instance, notes, arity);
            if (how != null) return how;
        }
        return null;
    }

    /**
     * Invokes the first public method of c that meansRestart accepts, with exactly arity
     * parameters; for arity 1 only a leading int parameter is allowed and 0 is passed.
     */
    private static String restartViaMethod(Class<?> c, Object instance, StringBuilder notes, int arity) {
        for (Method m : c.getMethods()) {
            String name = m.getName();
            if (!meansRestart(name)) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length != arity) continue;
            Object[] args;
            if (arity == 0) {
                args = new Object[]{};
            } else if (p[0] == int.class) {
                args = new Object[]{0};
            } else {
                continue;
            }
            try {
                m.setAccessible(true);
                Object result = m.invoke(instance, args);
                // A negative Integer result is treated as a refusal, noted, and the search moves
                // to the next method; null or any other result counts as success.
                if (result instanceof Integer && (Integer) result < 0) {
                    notes.append("# ").append(c.getSimpleName()).append('.').append(name)
                            .append(" answered ").append(result).append('\n');
                    continue;
                }
                return c.getSimpleName() + "." + name + "()"
                        + (result == null ? "" : " -> " + result);
            } catch (Throwable t) {
                notes.append("# ").append(c.getSimpleName()).append('.').append(name)
                        .append(": ").append(cause(t)).append('\n');
            }
        }
        return null;
    }

    /**
     * Finds feature-id fields whose names pass meansRestart and writes 1 to the first one a
     * three-int setter accepts, returning "NAME=1".
     */
    private static String restartViaSignal(Object mgr, Class<?> ids, StringBuilder notes) throws Exception {
        Method m = method(MGR, "setInt", int.class, int.class, int.class);
        if (m == null) m = intSetter();
        if (m == null) return null;
        for (Field f : ids.getDeclaredFields()) {
            String name = f.getName();
            if (!meansRestart(name)) continue;
            int id;
            try {
                f.setAccessible(true);
                id = f.getInt(null);
            } catch (Throwable t) {
                continue;
            }
            try {
                m.invoke(mgr, AREA, id, 1);
                return name + "=1";
            } catch (Throwable t) {
                notes.append("# ").append(name).append(": ").append(cause(t)).append('\n');
            }
        }
        return null;
    }

    private static final String[] RESTART_WORDS = {"reboot", "restart"};
    private static final String[] KNOWN_RESTARTS = {"padReset"};
    // Any of these words rules a name out as a restart, even if it mentions a restart word.
    private static final String[] NEVER_CALLED = {
            "factory", "reset", "wipe", "erase", "format", "clear", "delete", "default",
            "restore", "data", "master",
            "update", "upgrade", "ota", "recovery", "bootloader", "fastboot",
            "shutdown", "poweroff", "power_off", "powerdown", "sleep", "suspend",
            "state", "status", "info", "complete", "success", "reason", "flag",
            "notify", "inform", "report", "listener", "callback",
    };
    /**
     * Lower-cased names starting with these are treated as reads and never count as restarts.
     */
    private static final String[] READING_PREFIXES = {"get", "is", "has", "query", "read"};

    /**
     * Accepts padReset by exact match; otherwise a name must not start with a reading prefix, must
     * contain reboot or restart, and must contain none of NEVER_CALLED, all checked in lower case.
     * "rebootSystem" passes, "getRebootReason" fails on its prefix, and "factoryReboot" fails on
     * "factory".
     */
    static boolean meansRestart(String name) {
        for (String safe : KNOWN_RESTARTS) {
            if (safe.equals(name)) return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String prefix : READING_PREFIXES) {
            if (lower.startsWith(prefix)) return false;
        }
        boolean mentions = false;
        for (String word : RESTART_WORDS) {
            if (lower.contains(word)) {
                mentions = true;
                break;
            }
        }
        if (!mentions) return false;
        for (String danger : NEVER_CALLED) {
            if (lower.contains(danger)) return false;
        }
        return true;
    }

    /**
     * Lists methods and feature signals matching the word, or power-like names when it is empty,
     * across the manager and POWER_DEVICES, and flags methods that restart would select.
     */
    private static void powerInspect(Context ctx, Object mgr, Class<?> ids, String word) {
        String needle = word.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();

        List<Class<?>> probed = new ArrayList<>();
        // The manager's runtime class is scanned with getMethods, so public inherited methods
        // appear as well.
        probed.add(mgr.getClass());
        for (String name : POWER_DEVICES) {
            try {
                Class<?> c = Class.forName(name);
                probed.add(c);
                try {
                    // Whether getInstance yields a non-null object is printed for each loaded
                    // device class.
                    out.append("# ").append(c.getSimpleName())
                            .append(" instance=").append(deviceInstance(c, ctx) != null).append('\n');
                } catch (Throwable t) {
                    out.append("# ").append(c.getSimpleName()).append(": ").append(cause(t)).append('\n');
                }
            } catch (Throwable t) {
                out.append("# no ").append(name).append('\n');
            }
        }

        for (Class<?> holder : probed) {
            for (Method m : holder.getMethods()) {
                if (!matches(m.getName(), needle)) continue;
                out.append("method ").append(holder.getSimpleName())
                        .append('.').append(m.getName()).append('(');
                Class<?>[] p = m.getParameterTypes();
                for (int i = 0; i < p.length; i++) {
                    if (i > 0) out.append(',');
                    out.append(p[i].getSimpleName());
                }
                out.append(')');
                if (meansRestart(m.getName())) out.append(" <- restart would use this");
                out.append('\n');
            }
        }

        for (Field f : ids.getDeclaredFields()) {
            if (!matches(f.getName(), needle)) continue;
            try {
                f.setAccessible(true);
                out.append("signal ").append(f.getName()).append('=').append(f.getInt(null)).append('\n');
            } catch (Throwable ignored) {
            }
        }
        System.out.print(out);
    }

    private static boolean matches(String name, String needle) {
        // An empty word falls back to the broad POWER_HINTS match; otherwise the match is a
        // case-insensitive substring test.
        if (needle.isEmpty()) return looksLikePower(name);
        return name.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static final String[] POWER_HINTS = {
            "reboot", "restart", "power", "shutdown", "machine", "sleep", "wakeup"
    };

    /**
     * True when the lower-cased name contains any POWER_HINTS word, such as "setSleepMode" through
     * "sleep".
     */
    private static boolean looksLikePower(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String hint : POWER_HINTS) {
            if (lower.contains(hint)) return true;
        }
        return false;
    }

    /**
     * Looks up a method declared directly on the named class, not inherited, and makes it
     * accessible; any failure gives null, so callers can chain fallbacks.
     */
    private static Method method(String cls, String name, Class<?>... params) {
        try {
            Method m = Class.forName(cls).getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reflection wraps a callee's exception in InvocationTargetException; one level is unwrapped
     * so the underlying exception is printed instead.
     */
    private static String cause(Throwable t) {
        Throwable c = t.getCause() != null ? t.getCause() : t;
        return c.toString();
    }

    /**
     * Returns a manager method named set* with three int parameters, preferring the first whose
     * name contains "Int"; otherwise the last other match in getDeclaredMethods order, or null.
     */
    private static Method intSetter() throws Exception {
        Method any = null;
        for (Method m : Class.forName(MGR).getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length != 3 || !m.getName().startsWith("set")) continue;
            if (p[0] != int.class || p[1] != int.class || p[2] != int.class) continue;
            m.setAccessible(true);
            if (m.getName().contains("Int")) return m;
            any = m;
        }
        return any;
    }

    /**
     * Accepts "0x"/"0X" hex literals as well as field names; hex is parsed as a long and cast, so
     * "0x1F" gives 31 and "0xFFFFFFFF" gives -1. Unparsable hex, or a missing or non-int field,
     * gives UNKNOWN_ID.
     */
    private static int featureId(Class<?> ids, String nameOrId) {
        if (nameOrId.startsWith("0x") || nameOrId.startsWith("0X")) {
            try {
                return (int) Long.parseLong(nameOrId.substring(2), 16);
            } catch (NumberFormatException e) {
                return UNKNOWN_ID;
            }
        }
        try {
            Field f = ids.getDeclaredField(nameOrId);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Throwable t) {
            return UNKNOWN_ID;
        }
    }

    private static Context systemContext() throws Exception {
        return SystemContext.get();
    }
}
