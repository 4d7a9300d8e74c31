package com.welriro.wolfos.data.launcher

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lets one screen job run at a time. A job that arrives while another is running is dropped, not
 * queued.
 */
class ScreenJobs {
    private val _running = MutableStateFlow(false)

    /** True while a job is running. */
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Runs [job] unless another job is already running, in which case it returns null.
     */
    suspend fun <T> run(job: suspend () -> T): T? {
        // An atomic test-and-set, so two callers racing here cannot both start a job.
        if (!_running.compareAndSet(expect = false, update = true)) return null
        try {
            return job()
        } finally {
            // Also runs when the job throws or is cancelled, so later jobs are not locked out.
            _running.value = false
        }
    }
}
