package com.welriro.wolfos.data.keeper

import android.content.Intent

/** The one table of boot broadcasts and what each one means. */
object BootActions {

    /**
     * The platform's Intent class has no constant for this action, so it is spelled out here.
     */
    const val ACTION_QUICKBOOT_POWERON: String = "android.intent.action.QUICKBOOT_POWERON"

    /** Sent by [KeeperScripts.autostartTest], never by the car. */
    const val ACTION_AUTOSTART_TEST: String = "com.welriro.wolfos.action.AUTOSTART_TEST"

    /** What kind of start a broadcast is, or null when it is none of ours. */
    fun kind(action: String?): BootKind? = when (action) {
        Intent.ACTION_BOOT_COMPLETED -> BootKind.BOOT
        ACTION_QUICKBOOT_POWERON -> BootKind.QUICKBOOT
        // Sent to this app after its own update, so a new build comes back up without a boot.
        Intent.ACTION_MY_PACKAGE_REPLACED -> BootKind.REPLACED
        ACTION_AUTOSTART_TEST -> BootKind.TEST
        else -> null
    }
}
