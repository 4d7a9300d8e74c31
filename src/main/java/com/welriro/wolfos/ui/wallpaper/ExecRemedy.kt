package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.data.privilege.ExecResult
import com.welriro.wolfos.data.privilege.PrivilegedShell

/**
 * Executes a remedy command through the privileged shell, using the default timeout,
 * and returns the result.
 */
internal fun execRemedy(model: WallpaperViewModel, command: String): ExecResult {
    // The cast throws ClassCastException unless model.privilege is a PrivilegedShell; there is no
    // fallback.
    val shell: PrivilegedShell = model.privilege as PrivilegedShell
    return shell.exec(command)
}
