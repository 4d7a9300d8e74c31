package com.welriro.wolfos.ui.root

/** The privileged-access connection as [RootViewModel] reports it. */
enum class AccessState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
}
