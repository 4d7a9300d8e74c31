package com.welriro.wolfos.data.keeper

/** What the keeper's check showed, given what the last drive started. */
object AutostartStatus {

    /**
     * Judges autostart from the keeper's recorded PIDs and timestamps.
     *
     * Only a PID that changed says anything; the new process counts as started with
     * the car when the recorded boot post-dates the last connect.
     */
    fun evaluate(
        previousPid: Int?,
        currentPid: Int?,
        lastBootAt: Long?,
        lastConnectAt: Long?,
    ): AutostartVerdict = when {
        // Same PID or a missing one means no restart on record, so there is nothing to judge
        // either way.
        previousPid == null || currentPid == null || previousPid == currentPid -> AutostartVerdict.UNKNOWN
        // A restart that cannot be placed against a boot and a connect counts against autostart.
        lastBootAt == null || lastConnectAt == null -> AutostartVerdict.DID_NOT_START
        // Strictly later: a boot stamped the same millisecond as the connect does not count.
        lastBootAt > lastConnectAt -> AutostartVerdict.STARTED_WITH_CAR
        else -> AutostartVerdict.DID_NOT_START
    }

    /** What the last autostart test showed, judged from timestamps alone. */
    fun testOutcome(startedAt: Long?, receivedAt: Long?, now: Long): AutostartTest = when {
        startedAt == null -> AutostartTest.NONE
        // A start received after the test began means the test got through.
        receivedAt != null && receivedAt >= startedAt -> AutostartTest.ALLOWED
        // Still within the wait for a result.
        now - startedAt < RESULT_WAIT_MS -> AutostartTest.RUNNING
        else -> AutostartTest.BLOCKED
    }

    /** How long a test's result is waited for, measured from its start. */
    const val RESULT_WAIT_MS: Long = 20_000
}
