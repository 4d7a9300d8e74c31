package com.welriro.wolfos.data.mirror

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.util.Log
import com.welriro.wolfos.AppLauncherApplication

/**
 * The `<package>.mirror` provider: [MirrorHostDaemon] calls [MirrorHostDaemon.METHOD_ATTACH]
 * with its host binder under [MirrorHostDaemon.KEY_HOST]; the binder goes to the container's
 * [MirrorHostClient.attach] and the anchor comes back under [MirrorHostDaemon.KEY_ANCHOR].
 * Only root and shell (the daemon's uids) may call it.
 */
class MirrorHostProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != MirrorHostDaemon.METHOD_ATTACH) return null
        val caller = Binder.getCallingUid()
        if (caller != ROOT_UID && caller != SHELL_UID) {
            Log.w(TAG, "refusing attach from uid $caller")
            return null
        }
        val host = extras?.getBinder(MirrorHostDaemon.KEY_HOST) ?: return null
        val app = context?.applicationContext as? AppLauncherApplication ?: return null
        val anchor = app.container.mirrorHostClient.attach(host) ?: return null
        return Bundle().apply { putBinder(MirrorHostDaemon.KEY_ANCHOR, anchor) }
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private companion object {
        const val TAG = "MirrorHostProvider"
        const val ROOT_UID = 0
        const val SHELL_UID = 2000
    }
}
