package com.dalnero.mobile.ui

// Maps an item index to the key computed from the index and the item at that position.
class HomeScreenItemsKey<T>(
    private val key: (Int, T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return key(index, items[index])
    }
}
