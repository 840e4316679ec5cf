/*
 * Passes an index and its item to key, returning the resulting key.
 */
package com.dalnero.mobile.ui

class IndexedKeyLambda(private val key: Function2<Int, Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }

}
