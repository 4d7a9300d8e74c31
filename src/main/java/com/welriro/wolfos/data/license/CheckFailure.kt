package com.welriro.wolfos.data.license

/** Why the check could not be answered. */
sealed interface CheckFailure {
    /** Could not reach the server. */
    data class Network(val detail: String) : CheckFailure

    /** The server answered with an error status. */
    data class Server(val status: Int, val code: String?, val message: String?) : CheckFailure

    /** A body that was not a parseable license-check payload. */
    data class BadAnswer(val detail: String) : CheckFailure
}
