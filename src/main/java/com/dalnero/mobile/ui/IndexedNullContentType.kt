/*
 * Reads items[index], throwing on a bad index, yet always returns null.
 */
package com.dalnero.mobile.ui

class IndexedNullContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
