package com.welriro.wolfos.ui.wallpaper

/** Maps an index to the content type of the item at that index. */
internal class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null content type passes through; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
