package com.welriro.wolfos.data.privilege;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the root task infos from ActivityTaskManager over reflection and
 * parses their text dump: which tasks sit on a display, which are visible,
 * and which package heads each root task.
 */
public final class RootTasks {
    private RootTasks() {}

    /**
     * Prints either the dump or an ERR line, so stdout always has output. Exit status 0 means a
     * dump was read and 1 means none was.
     */
    public static void main(String[] args) {
        String out = list();
        System.out.println(out != null ? out : "ERR no task list from this process");
        System.out.flush();
        System.exit(out != null ? 0 : 1);
    }

    /** One line per root task info, or null if the service is unreachable. */
    public static String list() {
        try {
            // Reached through reflection. Any failure along the way, including a missing class or
            // a security error, ends in the catch and returns null.
            Object atmSt = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
            if (atmSt == null) return null;
            Method m;
            try { m = Class.forName("android.app.IActivityTaskManager").getMethod("getAllRootTaskInfos"); }
            catch (NoSuchMethodException e) { return null; }
            Object result = m.invoke(atmSt);
            if (!(result instanceof List)) return null;
            StringBuilder sb = new StringBuilder();
            // Each element's toString becomes one line of the dump parsed by the methods below.
            for (Object ri : (List<?>) result) sb.append(ri).append('\n');
            return sb.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True if a visible leaf task on {@code displayId} belongs to a package
     * not covered by {@code blocked}; null if there is no dump.
     */
    public static Boolean visibleOn(String dump, int displayId, String[] blocked) {
        if (dump == null) return null;
        // Set by each RootTask header. Leaf lines count only while the latest header is on
        // displayId, and lines before the first header are ignored.
        boolean hot = false;
        for (String line : dump.split("\n")) {
            // The header prefix is matched on the raw line and the leaf prefix on the trimmed one.
            // Headers must therefore start at column 0, while leaf lines may be indented.
            if (line.startsWith(ROOT_PREFIX)) {
                hot = displayOf(line) == displayId;
                continue;
            }
            if (!hot || line.trim().startsWith(LEAF_PREFIX) == false) continue;
            if (!line.contains(VISIBLE)) continue;
            String pkg = packageOf(line.trim());
            // Leaves whose package cannot be parsed never count as visible.
            if (pkg == null || isBlocked(pkg, blocked)) continue;
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /** True if any leaf task is on {@code displayId}; null if there is no dump. */
    public static Boolean anyOn(String dump, int displayId) {
        if (dump == null) return null;
        boolean hot = false;
        for (String line : dump.split("\n")) {
            if (line.startsWith(ROOT_PREFIX)) {
                hot = displayOf(line) == displayId;
                continue;
            }
            // Any leaf counts here, visible or not.
            if (hot && line.trim().startsWith(LEAF_PREFIX)) return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /** Task ids of the leaf tasks on {@code displayId}. */
    public static List<Integer> taskIdsOn(String dump, int displayId) {
        List<Integer> ids = new ArrayList<>();
        if (dump == null) return ids;
        boolean hot = false;
        for (String line : dump.split("\n")) {
            if (line.startsWith(ROOT_PREFIX)) {
                hot = displayOf(line) == displayId;
                continue;
            }
            String t = line.trim();
            if (!hot || !t.startsWith(LEAF_PREFIX)) continue;
            int s = LEAF_PREFIX.length(), e = s;
            while (e < t.length() && Character.isDigit(t.charAt(e))) e++;
            // "taskId=42: ..." yields 42; a prefix followed by no digits adds nothing.
            if (e > s) ids.add(Integer.parseInt(t.substring(s, e)));
        }
        return ids;
    }

    /** Field anchor for {@code displayId=N} inside a RootTask line. */
    private static final String DISPLAY_FIELD = " displayId=";

    /** Field anchor for {@code bounds=[l,t][r,b]}. */
    private static final String BOUNDS_FIELD = " bounds=[";

    /** Prefix on a dumped root-task header line. */
    private static final String ROOT_PREFIX = "RootTask id=";

    /** Prefix on a dumped leaf task line. */
    private static final String LEAF_PREFIX = "taskId=";

    /** Visibility token inside a leaf task line. */
    private static final String VISIBLE = " visible=true";

    /** Start of the top activity's component inside a task line. */
    private static final String TOP_FIELD = "topActivity=ComponentInfo{";

    /** Display id of a RootTask header, or -1 if absent. */
    static int displayOf(String line) {
        // DISPLAY_FIELD starts with a space, so a field name that merely ends in "displayId=" is
        // not matched. "... displayId=2 ..." gives 2. A missing field, no digits or a leading sign
        // gives -1, which matches no non-negative display.
        int i = line.indexOf(DISPLAY_FIELD);
        if (i < 0) return -1;
        int s = i + DISPLAY_FIELD.length(), e = s;
        while (e < line.length() && Character.isDigit(line.charAt(e))) e++;
        return (e == s) ? -1 : Integer.parseInt(line.substring(s, e));
    }

    /** Package of a leaf task line, taken from the "pkg/Activity" after ": ". */
    static String packageOf(String line) {
        // "taskId=7: com.a/.Main" gives "com.a". A space before the slash means the text is not a
        // package, and null is returned.
        int colon = line.indexOf(": ");
        if (colon < 0) return null;
        int start = colon + 2;
        int slash = line.indexOf('/', start);
        if (slash < 0) return null;
        String pkg = line.substring(start, slash);
        return pkg.indexOf(' ') < 0 ? pkg : null;
    }

    /**
     * True if {@code pkg} equals a non-empty {@code blocked} entry or starts
     * with that entry followed by '.'.
     */
    private static boolean isBlocked(String pkg, String[] blocked) {
        if (blocked == null) return false;
        for (String b : blocked) {
            if (b.isEmpty()) continue;
            // The prefix match needs the trailing dot: entry "com.a" blocks "com.a" and "com.a.b"
            // but not "com.ab".
            if (pkg.equals(b) || pkg.startsWith(b + ".")) return true;
        }
        return false;
    }

    /**
     * A root task's front package with its display and bounds.
     */
    public static final class Front {
        public final int displayId;

        public final String packageName;

        /** Bounds of the front leaf or of the root task; all 0 when unknown. */
        public final int left, top, right, bottom;

        Front(int displayId, String packageName, int[] bounds) {
            this.displayId = displayId;
            this.packageName = packageName;
            // A null bounds array leaves all four at 0, which isEmpty reports as empty.
            this.left = bounds == null ? 0 : bounds[0];
            this.top = bounds == null ? 0 : bounds[1];
            this.right = bounds == null ? 0 : bounds[2];
            this.bottom = bounds == null ? 0 : bounds[3];
        }

        /** True when the bounds enclose no area. */
        public boolean isEmpty() {
            return right <= left || bottom <= top;
        }
    }

    /**
     * The first root task whose front package (skipping {@code skip}) is in
     * {@code display}, or null.
     */
    public static Front frontTask(String dump, String[] display, String[] skip) {
        // A null or empty display list can match nothing, so the dump is not parsed.
        if (display == null || display.length == 0) return null;
        // Roots are visited in dump order, and the first qualifying one wins even if a later root
        // also matches.
        for (Root root : roots(dump)) {
            String handler = root.front(skip);
            if (handler != null && isListed(handler, display)) {
                return new Front(root.displayId, handler, root.boundsOf(handler));
            }
        }
        return null;
    }

    /**
     * One "displayId=package" entry per display, separated by spaces, from
     * the first root task on that display with a front package; "nothing"
     * if there is none.
     */
    public static String fronts(String dump) {
        StringBuilder line = new StringBuilder();
        Set<Integer> seen = new HashSet<>();
        for (Root root : roots(dump)) {
            String handler = root.front(null);
            // Because of short-circuiting, a display is marked seen only once a root on it has a
            // front. A later root on the same display can then still supply one.
            if (handler == null || !seen.add(root.displayId)) continue;
            if (line.length() > 0) line.append(' ');
            line.append(root.displayId).append('=').append(handler);
        }
        return line.length() == 0 ? "nothing" : line.toString();
    }

    private static List<Root> roots(String dump) {
        List<Root> out = new ArrayList<>();
        if (dump == null) return out;
        Root hot = null;
        for (String line : dump.split("\n")) {
            if (line.startsWith(ROOT_PREFIX)) {
                hot = new Root(displayOf(line), boundsOf(line));
                // A header without a display id still becomes the current root. Its leaves are
                // folded into a root that is not returned, instead of into the previous one.
                if (hot.displayId >= 0) out.add(hot);
                continue;
            }
            if (hot == null || !line.trim().startsWith(LEAF_PREFIX)) continue;
            // Hidden leaves contribute no package, top activity or bounds.
            if (!line.contains(VISIBLE)) continue;
            hot.note(packageOf(line.trim()), topPackageOf(line.trim()), boundsOf(line));
        }
        return out;
    }

    private static final class Root {
        final int displayId;
        final int[] bounds;
        final List<String> order = new ArrayList<>();
        final Map<String, int[]> leaves = new HashMap<>();
        String top;

        Root(int displayId, int[] bounds) {
            this.displayId = displayId;
            this.bounds = bounds;
        }

        /** Fold one visible leaf in, in dump order; the first top activity
         *  package seen is kept. */
        void note(String pkg, String top, int[] bounds) {
            // The top package is recorded even when the leaf's own package fails to parse.
            if (this.top == null && top != null) this.top = top;
            if (pkg == null) return;
            order.add(pkg);
            // A repeated package overwrites its bounds, so the last visible leaf's bounds win;
            // order keeps every occurrence.
            if (bounds != null) leaves.put(pkg, bounds);
        }

        /** The top activity's package, else the last leaf; if that is in
         *  {@code blocked}, the last leaf not in it, else the head itself. */
        String front(String[] blocked) {
            String pkg = top != null ? top : last();
            if (pkg == null) return null;
            // With a null list nothing is listed, and the head is returned unchanged. If every
            // leaf is listed, the listed head is still returned.
            if (!isListed(pkg, blocked)) return pkg;
            for (int i = order.size() - 1; i >= 0; i--) {
                String leaf = order.get(i);
                if (!isListed(leaf, blocked)) return leaf;
            }
            return pkg;
        }

        /** Bounds of the given package's leaf, or the root's own. */
        int[] boundsOf(String pkg) {
            int[] b = leaves.get(pkg);
            // May be null when the root header had no parsable bounds.
            return b != null ? b : bounds;
        }

        private String last() {
            return order.isEmpty() ? null : order.get(order.size() - 1);
        }
    }

    /** Package of the top activity's component on a task line, or null. */
    static String topPackageOf(String header) {
        int field = header.indexOf(TOP_FIELD);
        if (field < 0) return null;
        int pkgStart = field + TOP_FIELD.length(), slash = header.indexOf('/', pkgStart);
        if (slash < 0) return null;
        int brace = header.indexOf('}', pkgStart);
        // The slash must fall inside the braces, so a slash later on the line is not taken.
        // "topActivity=ComponentInfo{com.a/com.a.Main}" gives "com.a".
        if (brace < 0 || slash > brace) return null;
        return header.substring(pkgStart, slash);
    }

    /** {@code bounds=[l,t][r,b]} from a dumped root or leaf task line. */
    static int[] boundsOf(String line) {
        int field = line.indexOf(BOUNDS_FIELD);
        if (field < 0) return null;
        int start = field + BOUNDS_FIELD.length(), mid = line.indexOf(']', start);
        // "bounds=[0,0][1920,720]" gives {0,0,1920,720}. The second bracket must follow the first
        // ']' directly.
        if (mid < 0 || mid + 1 >= line.length() || line.charAt(mid + 1) != '[') return null;
        int end = line.indexOf(']', mid + 2);
        if (end < 0) return null;
        int[] a = pairOf(line.substring(start, mid)), b = pairOf(line.substring(mid + 2, end));
        return (a == null || b == null) ? null : new int[]{a[0], a[1], b[0], b[1]};
    }

    /** Two ints out of an "x,y" fragment. */
    private static int[] pairOf(String frag) {
        int comma = frag.indexOf(',');
        if (comma < 0) return null;
        // Spaces around each number are tolerated; a non-numeric part gives null.
        try {
            return new int[]{
                Integer.parseInt(frag.substring(0, comma).trim()),
                Integer.parseInt(frag.substring(comma + 1).trim())
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Exact membership over the caller's package list. */
    private static boolean isListed(String pkg, String[] list) {
        // Exact match only, unlike isBlocked, so "com.a" in the list does not cover "com.a.b".
        if (list == null) return false;
        for (String entry : list) if (pkg.equals(entry)) return true;
        return false;
    }
}
