package com.welriro.wolfos.data.privilege

import android.annotation.SuppressLint
import android.content.Context

/**
 * The system [Context] of an app_process program (run as shell or root), taken from
 * `ActivityThread.systemMain().getSystemContext()` once and cached. Callers prepare the main
 * Looper first.
 */
object SystemContext {

    @Volatile
    private var cached: Context? = null

    /** The system context; throws when this process cannot make one. */
    @JvmStatic
    @SuppressLint("PrivateApi")
    @Synchronized
    fun get(): Context {
        cached?.let { return it }
        val systemMain = Class.forName("android.app.ActivityThread").getDeclaredMethod("systemMain")
        systemMain.isAccessible = true
        val activityThread = systemMain.invoke(null)
        val getSystemContext = activityThread.javaClass.getDeclaredMethod("getSystemContext")
        getSystemContext.isAccessible = true
        val context = getSystemContext.invoke(activityThread) as Context
        cached = context
        return context
    }

    /** Like [get], but null when no system context can be had. */
    @JvmStatic
    fun orNull(): Context? = runCatching { get() }.getOrNull()
}
