package com.welriro.wolfos.ui.util

import android.content.Context
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.ClearOutcome
import com.welriro.wolfos.core.model.MoveOutcome

/**
 * Lists of up to three app names are spelled out; four or more collapse to a count.
 */
private const val NAMED_AT_MOST = 3

/**
 * Maps a clear outcome to a [UiMessage] (resource id + arguments) instead of a fixed English string.
 */
fun ClearOutcome.toUiMessage(): UiMessage =
    when (this) {
        is ClearOutcome.Cleared -> UiMessage(R.string.mirroring_cleared)
        is ClearOutcome.Partial -> UiMessage(R.string.mirroring_clear_partial, listOf(refused.joinToString()))
        ClearOutcome.Empty -> UiMessage(R.string.mirroring_clear_empty)
        ClearOutcome.NoPrivilege -> UiMessage(R.string.mirroring_clear_no_privilege)
        is ClearOutcome.Failed -> UiMessage(R.string.mirroring_clear_failed)
    }

/**
 * Moved goes through brought, which switches between names and a count by list size.
 */
fun MoveOutcome.toUiMessage(): UiMessage =
    when (this) {
        is MoveOutcome.Moved -> brought(apps)
        is MoveOutcome.Partial -> UiMessage(R.string.move_here_partial, listOf(apps.joinToString(), refused.joinToString()))
        MoveOutcome.Empty -> UiMessage(R.string.move_here_empty)
        MoveOutcome.NoPrivilege -> UiMessage(R.string.move_here_no_privilege)
        is MoveOutcome.Failed -> UiMessage(R.string.move_here_failed)
    }

/**
 * "Brought B1 here" at ≤3 names; beyond that it's only a count.
 */
private fun brought(apps: List<String>): UiMessage =
    if (apps.size <= NAMED_AT_MOST) {
        UiMessage(R.string.move_here_done, listOf(apps.joinToString()))
    } else {
        // The argument is an Int count, so this string needs a numeric placeholder; five apps fill
        // it with 5.
        UiMessage(R.string.move_here_done_many, listOf(apps.size))
    }

/**
 * Maps a [UiMessage] to a locale-appropriate string, filling in its arguments.
 */
fun UiMessage.text(context: Context): String = context.getString(resId, *args.toTypedArray())
