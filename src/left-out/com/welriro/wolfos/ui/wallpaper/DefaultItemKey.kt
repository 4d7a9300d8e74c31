package com.welriro.wolfos.ui.wallpaper

/**
 * Returns null for every item, whatever its type or value.
 */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
