/*
 * Suspends until the view model's window launcher reconnects its shell.
 */
package com.welriro.wolfos.ui.home

class ReconnectShellTask(
    private val model: HomeViewModel,
) {
    suspend fun invoke() {
        model.windowLauncher.reconnectShell()
    }
}
