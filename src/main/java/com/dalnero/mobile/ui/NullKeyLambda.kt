/*
 * Ignores its argument and always returns null.
 */
package com.dalnero.mobile.ui

object NullKeyLambda : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }

}
