package com.dalnero.mobile.ui

/** A library shelf filter. */
internal enum class Shelf(val key: String) {
    /**
     * Unlike Source, these carry a lookup key rather than a display label.
     */
    All("lib.all"),
    Liked("lib.liked"),
    Cached("lib.cached"),
    Device("lib.device"),
}
