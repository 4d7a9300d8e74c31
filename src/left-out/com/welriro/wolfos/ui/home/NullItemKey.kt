package com.welriro.wolfos.ui.home

// Default item key: no explicit key for any item.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy layout key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
