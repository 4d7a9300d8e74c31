package com.welriro.wolfos.ui.root

/**
 * Bound to the given component; calling the lambda invokes recheck on that instance.
 */
@Suppress("FunctionName")
private fun RecheckRef(component: VerificationViewModel): () -> Unit =
    component::recheck
