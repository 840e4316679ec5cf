package com.dalnero.mobile.ui

internal class LocalItemKey(
    private val key: (com.dalnero.mobile.data.Track) -> Any,
    private val items: List<com.dalnero.mobile.data.Track>
) : Function1<Int, Any> {
    /**
     * Index must lie within items; the key comes from that track.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
