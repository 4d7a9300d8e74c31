package com.welriro.wolfos.ui.wallpaper

/**
 * Default that yields null for every item, whatever its type or value.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item; every caller gets null whatever the list holds.
     */
    override fun invoke(item: Any?): Nothing? = null
}
