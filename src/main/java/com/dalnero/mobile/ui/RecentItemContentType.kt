package com.dalnero.mobile.ui

internal class RecentItemContentType(
    private val contentType: (com.dalnero.mobile.data.Track) -> Any?,
    private val items: List<com.dalnero.mobile.data.Track>
) : Function1<Int, Any?> {
    /**
     * Index p1 must lie within items; contentType decides the type for that track.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
