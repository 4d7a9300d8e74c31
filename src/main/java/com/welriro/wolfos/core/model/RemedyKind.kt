/*
 * Lists the remedy kinds; Remedy's adbCommand is documented only for RUN_ADB_COMMAND.
 */
package com.welriro.wolfos.core.model

enum class RemedyKind {
    RUN_ADB_COMMAND,

    OPEN_SYSTEM_SETTINGS,

    GRANT_CONSENT,

    NOT_FIXABLE,
}
