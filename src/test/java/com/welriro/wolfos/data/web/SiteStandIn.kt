package com.welriro.wolfos.data.web

import java.io.File

/**
 * Starts stubs/site/site.py (the stand-in for the app's web site) on a free port of 127.0.0.1
 * for one test class, and stops it again. It serves [data] when given, else its own data folder.
 */
class SiteStandIn(data: File? = null) : AutoCloseable {
    private val process: Process = ProcessBuilder(
        listOf("python3", script().path, "--port", "0") + listOfNotNull(data?.let { "--data" }, data?.path),
    )
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    /** The base URL the app's `wolfos.site` setting would hold, e.g. http://127.0.0.1:40123. */
    val base: String = process.inputStream.bufferedReader().readLine()
        ?.removePrefix("LISTENING ")
        ?: error("stubs/site did not start")

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    private companion object {
        fun script(): File {
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                File(dir, "stubs/site/site.py").takeIf { it.isFile }?.let { return it }
                dir = dir.parentFile
            }
            error("stubs/site/site.py not found")
        }
    }
}
