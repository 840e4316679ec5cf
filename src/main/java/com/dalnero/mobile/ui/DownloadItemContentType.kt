package com.dalnero.mobile.ui

internal class DownloadItemContentType(
    private val contentType: (com.dalnero.mobile.data.Track) -> Any?,
    private val items: List<com.dalnero.mobile.data.Track>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; contentType decides the type for that track.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
