/*
 * A singleton function object that returns null for every input, including null.
 */
package com.dalnero.mobile.ui

object LibraryScreenItemContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
