package com.welriro.wolfos.ui.wallpaper

/** Maps an item index to the key of the item at that position. */
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
