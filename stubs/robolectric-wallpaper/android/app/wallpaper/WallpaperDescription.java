/*
 * Stand-in, for tests only, for the framework class android.app.wallpaper.WallpaperDescription (API 36).
 * Robolectric 4.18.1's ShadowWallpaperManager names it in its fields and methods, but the SDK 35
 * android-all jar used here lacks it, so WallpaperManager fails to initialise ("Could not initialize
 * class android.app.WallpaperManager"). With this class on the test class path the shadow loads; on
 * SDK 35 nothing calls it.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
    /** The only member the shadow calls (from its API 36 paths). */
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
