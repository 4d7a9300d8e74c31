package com.welriro.wolfos.data.ambient;

/**
 * Show/hide/release decisions for a panel based on whether frames arrive.
 * A frame shows the panel; a blocked read hides it without releasing.
 * After frames have been seen, release only after ≥[emptyReadsToRelease] consecutive no-signal reads;
 * if no frame was ever seen, release once ≥[graceMs] have passed since creation.
 */
public final class ScreenGate {

    public enum Decision { SHOW, HIDE, RELEASE, KEEP }

    private final int emptyReadsToRelease;
    private final long graceMs;
    private final long createdAtMs;
    private int emptyReads = 0;
    private boolean seen = false;

    public ScreenGate(int emptyReadsToRelease, long graceMs, long createdAtMs) {
        this.emptyReadsToRelease = Math.max(1, emptyReadsToRelease);
        this.graceMs = graceMs;
        this.createdAtMs = createdAtMs;
    }

    /**
     * hasFrame true(frame)/false(no-signal)/null(indeterminate→keep).
     * blocked=true hides the panel without releasing it.
     */
    public Decision onRead(Boolean hasFrame, Boolean blocked, long nowMs) {
        if (hasFrame == null) return Decision.KEEP;
        if (hasFrame) {
            seen = true;
            emptyReads = 0;
            return Decision.SHOW;           // shown regardless of blocked
        }
        // Checked only after the frame branch, so a frame still shows a blocked panel. Resetting
        // emptyReads means a blocked spell never counts toward release.
        if (Boolean.TRUE.equals(blocked)) {
            emptyReads = 0;
            return Decision.HIDE;             // hide, never release
        }
        if (seen) {
            // With emptyReadsToRelease 3, the reads frame, empty, empty give SHOW, HIDE, HIDE, and
            // the next empty read in a row gives RELEASE.
            if (++emptyReads >= emptyReadsToRelease) return Decision.RELEASE;
            return Decision.HIDE;
        }
        // Grace runs from createdAtMs, not from the first read. Blocked reads before any frame
        // hide the panel but do not delay this deadline.
        if (nowMs - createdAtMs >= graceMs) return Decision.RELEASE;     // never had frame
        return Decision.HIDE;
    }
}
