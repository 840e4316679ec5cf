/*
 * Looks up the item at index and returns contentType applied to it.
 */
package com.dalnero.mobile.ui

class ItemContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
