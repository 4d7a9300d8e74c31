package com.welriro.wolfos.ui.engine

import android.content.Context
import com.welriro.wolfos.R
import com.welriro.wolfos.data.engine.PackImport
import com.welriro.wolfos.ui.util.showToast
import kotlinx.coroutines.flow.FlowCollector

/** Announces the outcome of each pack import as a toast. */
internal class PackImportCollector(private val context: Context) :
    FlowCollector<PackImport> {
    /**
     * Each emitted import result shows its own toast, using text from packResultText.
     */
    override suspend fun emit(value: PackImport) {
        context.showToast(packResultText(context, value), true)
    }
}

/** The text shown for an import result; an added pack also tells how many files were skipped. */
internal fun packResultText(context: Context, result: PackImport): String = when (result) {
    is PackImport.Added -> {
        val info = result.info
        val added = context.getString(R.string.engine_pack_added, info.name, info.loops, info.minRpm, info.maxRpm)
        if (result.skipped > 0) added + " " + context.getString(R.string.engine_pack_skipped, result.skipped) else added
    }
    PackImport.NoAudio -> context.getString(R.string.engine_pack_no_audio)
    PackImport.NoRevsInNames -> context.getString(R.string.engine_pack_no_revs)
    PackImport.Undecodable -> context.getString(R.string.engine_pack_undecodable)
}
