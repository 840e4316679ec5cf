package com.dalnero.mobile.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Global theme state read by the token getters; written from [LinerTheme]. */
internal object Palette {
    /**
     * Backed by Compose state, so getters read during composition recompose when it changes.
     * Starts dark.
     */
    var dark by mutableStateOf(true)
    /** The live theme accent. */
    var accent by mutableStateOf(Color(0xFFDCF4CA))
}
