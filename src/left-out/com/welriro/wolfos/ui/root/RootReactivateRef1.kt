/*
 * Exposes the view model's reactivate as a no-argument callback through a bound reference.
 */
package com.welriro.wolfos.ui.root

@Suppress("FunctionName")
private fun RootReactivateRef(component: RootViewModel): () -> Unit =
    component::reactivate
