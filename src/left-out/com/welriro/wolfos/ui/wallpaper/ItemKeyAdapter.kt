package com.welriro.wolfos.ui.wallpaper

/** Maps an index to the key of the item at that index. */
internal class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
