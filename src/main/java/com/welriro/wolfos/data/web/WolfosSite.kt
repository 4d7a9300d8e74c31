package com.welriro.wolfos.data.web

/** Site endpoint and network timeouts for the WOLFOS API. */
object WolfosSite {
    val base: String = apiBase("https://site.example")
    const val CONNECT_TIMEOUT_MS = 10_000
    const val READ_TIMEOUT_MS = 20_000
}
