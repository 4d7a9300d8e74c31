package com.welriro.wolfos.core.model

/**
 * Names the mechanism through which an operation is carried out.
 */
enum class Strategy {
    /** Operation executed through a privileged API. */
    PRIVILEGED_API,

    /** Operation executed through a hidden API. */
    HIDDEN_API,

    /** Public SDK call. */
    PUBLIC_API,

    /** Shell command. */
    SHELL,

    /** Emulated behavior. */
    EMULATED,
}
