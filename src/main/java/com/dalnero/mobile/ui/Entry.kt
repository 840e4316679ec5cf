package com.dalnero.mobile.ui

/** A localised string: its English, French and Arabic text. */
internal class Entry(val en: String, val fr: String, val ar: String)
