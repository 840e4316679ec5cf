package com.dalnero.mobile.ui

internal class LikedItemKey(
    private val key: (com.dalnero.mobile.data.Track) -> Any,
    private val items: List<com.dalnero.mobile.data.Track>
) : Function1<Int, Any> {
    /**
     * Index p1 must lie within items; the key comes from that track.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
