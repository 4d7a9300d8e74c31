package com.welriro.wolfos.ui.util

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.LaunchResult
import kotlinx.coroutines.flow.SharedFlow

/** Nói lại từng sự kiện khởi chạy bằng Toast; thất bại hiện lâu hơn. */
@Composable
fun LaunchFeedbackEffect(events: SharedFlow<LaunchEvent>) {
    val context = LocalContext.current
    // Keyed on the flow, so passing a different flow cancels this collector and starts a new one.
    LaunchedEffect(events) {
        events.collect { event ->
            val message = event.toMessage(context)
            if (message != null) {
                // Anything other than success shows as a long toast, so denials and failures stay
                // up longer.
                context.showToast(message, event.result != LaunchResult.Success)
            }
        }
    }
}

/** Một lần chạm trình khởi chạy → cách nói lại cho người lái. */
private fun LaunchEvent.toMessage(context: Context): String? =
    when (result) {
        LaunchResult.Success ->
            if (isLaunch) {
                context.getString(
                    R.string.launched_on,
                    appLabel,
                    display?.label(context) ?: "",
                )
            } else {
                // A success that is not a launch maps to null, so it shows no toast at all.
                null
            }
        LaunchResult.PrivilegeRequired -> context.getString(R.string.launch_denied_privilege, appLabel)
        is LaunchResult.Failed -> context.getString(R.string.launch_failed, appLabel)
    }
