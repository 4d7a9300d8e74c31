package com.welriro.wolfos.data.library

/** One page of a paged listing: its entries plus the opaque cursor for the next. */
data class LibraryPage<T>(val items: List<T>, val nextCursor: String?)
