package com.welriro.wolfos.ui.home

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

// Watches the open apps only while the lifecycle is at least RESUMED.
private suspend fun watchOpenApps(
    lifecycle: Lifecycle,
    viewModel: HomeViewModel,
) {
    // The block is cancelled below RESUMED and restarted on each resume.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { viewModel.watchOpenApps() }
}
