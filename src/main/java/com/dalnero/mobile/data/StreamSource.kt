/*
 * Holds a stream URL with its HLS flag and file extension.
 */
package com.dalnero.mobile.data

data class StreamSource(val url: String, val hls: Boolean, val extension: String)
