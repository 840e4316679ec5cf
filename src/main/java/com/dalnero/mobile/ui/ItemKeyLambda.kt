/*
 * Looks up the item at index and returns key applied to it.
 */
package com.dalnero.mobile.ui

class ItemKeyLambda(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
