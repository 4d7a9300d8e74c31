package com.welriro.wolfos.data.ambient;

/**
 * Hysteresis for hiding a panel while it is blocked.
 * Hides on the first "blocked" read; shows again only after [clearReadsToShow] consecutive "clear" reads.
 * An indeterminate (null) read keeps the previous decision.
 */
public final class HoldGate {

    public enum Decision { SHOW, HIDE, KEEP }

    private final int clearReadsToShow;
    private int clearReads = 0;

    public HoldGate(int clearReadsToShow) {
        // A threshold below 1 is raised to 1, so at least one clear read is always needed before
        // SHOW.
        this.clearReadsToShow = Math.max(1, clearReadsToShow);
    }

    /** blocked=true → hide; false → show once enough clear reads are counted, else keep; null → keep. */
    public Decision onRead(Boolean blocked) {
        if (blocked == null) return Decision.KEEP;
        if (blocked) {
            clearReads = 0;
            return Decision.HIDE;
        }
        // The count stops at the threshold, so long clear runs never overflow. With 3, reads
        // false, false, false give KEEP, KEEP, SHOW.
        if (clearReads < clearReadsToShow) clearReads++;
        return clearReads >= clearReadsToShow ? Decision.SHOW : Decision.KEEP;
    }
}
