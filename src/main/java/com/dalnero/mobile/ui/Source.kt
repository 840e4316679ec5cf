package com.dalnero.mobile.ui

/** A streaming source to filter by, with its display label. */
internal enum class Source(val label: String) {
    /**
     * The label is display text used as it stands, not a key like Shelf's.
     */
    All("All"),
    YouTube("YouTube"),
    SoundCloud("SoundCloud"),
}
