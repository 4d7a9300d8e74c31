/*
 * Exposes the view model's checkForPurchase as a no-argument callback through a bound reference.
 */
package com.welriro.wolfos.ui.root

@Suppress("FunctionName")
private fun CheckPurchaseRef(component: VerificationViewModel): () -> Unit =
    component::checkForPurchase
