package com.welriro.wolfos.data.keeper;

/**
 * The run/restart rule, without Android: with no pid for the package — the process is not alive at
 * all — the program is brought up again, but not at once and without cease. The pause between
 * attempts grows, and a pid that has lived long enough takes that pause away again.
 */
public final class RestartPolicy {

  private final long firstDelayMs;
  private final long maxDelayMs;
  private final long resetAfterAliveMs;

  private long currentDelayMs;
  /** 0 means: no attempt yet, no wait. */
  private long nextAllowedAt;
  private long aliveSince = -1;

  public RestartPolicy(long firstDelayMs, long maxDelayMs, long resetAfterAliveMs) {
    this.firstDelayMs = firstDelayMs;
    this.maxDelayMs = maxDelayMs;
    this.resetAfterAliveMs = resetAfterAliveMs;
  }

  /**
   * The decision, one per poll: must the program be brought up now?
   *
   * @param alive is there a package pid right now
   */
  public boolean shouldRestart(boolean alive, long nowMs) {
    if (alive) {
      if (aliveSince < 0) {
        aliveSince = nowMs;  // first poll that sees it alive
      } else if (nowMs - aliveSince >= resetAfterAliveMs) {
        // A long live process resets the pause.
        currentDelayMs = 0;
      }
      return false;
    }
    aliveSince = -1;  // the alive run, however long, is over
    // nextAllowedAt starts at 0, so the first loss restarts at once.
    return nowMs >= nextAllowedAt;
  }

  /** An attempt arms the wait: the first delay, then doubling up to the max. */
  public void attempted(long nowMs) {
    // With 3 000 and 120 000, the waits are 3 000, 6 000, 12 000, 24 000, 48 000, 96 000, then 120
    // 000 from there on.
    currentDelayMs = currentDelayMs == 0
        ? firstDelayMs
        : Math.min(maxDelayMs, currentDelayMs * 2);
    nextAllowedAt = nowMs + currentDelayMs;
  }

  public long currentDelayMs() {
    return currentDelayMs;
  }
}
