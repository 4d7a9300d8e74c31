package com.welriro.wolfos.ui.root

/**
 * Bound to the given component; calling the lambda invokes reactivate on that instance.
 */
@Suppress("FunctionName")
fun RootReactivateRef(component: RootViewModel): () -> Unit =
    component::reactivate
