package com.welriro.wolfos.data.web

/** Site endpoint and network timeouts for the WOLFOS API. */
object WolfosSite {
    /** The Java system property `wolfos.site` points the app at another site (e.g. a local one). */
    val base: String = apiBase(System.getProperty("wolfos.site") ?: "https://site.example")
    const val CONNECT_TIMEOUT_MS = 10_000
    const val READ_TIMEOUT_MS = 20_000
}
