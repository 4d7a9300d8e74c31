package com.welriro.wolfos.ui.engine

import android.content.Context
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
        showToast(context, packResultText(context, value), true)
    }
}
