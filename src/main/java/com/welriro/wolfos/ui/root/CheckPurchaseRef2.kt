package com.welriro.wolfos.ui.root

/**
 * Bound to the given component; calling the lambda invokes checkForPurchase on that instance.
 */
@Suppress("FunctionName")
fun CheckPurchaseRef(component: VerificationViewModel): () -> Unit =
    component::checkForPurchase
