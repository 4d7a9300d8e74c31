package com.welriro.wolfos.data.keeper

/** A test's standing, as far as timestamps can show. */
enum class AutostartTest {
    /** No test recorded. */
    NONE,

    /** Sent recently enough that no answer is an answer yet. */
    RUNNING,

    /** A start arrived after the test began. */
    ALLOWED,

    /** A test was sent and nothing came back in time. */
    BLOCKED,
}
