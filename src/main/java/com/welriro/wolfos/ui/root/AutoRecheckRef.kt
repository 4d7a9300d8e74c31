package com.welriro.wolfos.ui.root

/**
 * Bound to the given component; calling the lambda invokes autoRecheck on that instance.
 */
@Suppress("FunctionName")
private fun AutoRecheckRef(component: VerificationViewModel): () -> Unit =
    component::autoRecheck
