/*
 * Holds a fixed set of values for homeScreen and repeats that call on demand. Each call supplies
 * only a Composer and an Int.
 */
package com.dalnero.mobile.ui

import androidx.compose.runtime.Composer

// Restarts the home screen composition with the captured arguments.
class HomeScreenRestart(
    val liked: List<*>,
    val recent: List<*>,
    val downloads: List<*>,
    val local: List<*>,
    val currentId: String,
    val mixes: List<*>,
    val mixesLoading: Boolean,
    val charts: List<*>,
    val albums: List<*>,
    val onEditTaste: Function0<*>,
    val onPlay: Function2<*, *, *>,
    val onToggleLike: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {

    /**
     * The composer and flags given at each invocation are placed after the stored values. The
     * stored values are the same on every call.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        // The positional order here must match homeScreen's parameter order exactly, or values
        // land in the wrong parameters.
        return homeScreen(
            liked, recent, downloads, local, currentId, mixes, mixesLoading, charts,
            albums, onEditTaste, onPlay, onToggleLike, changed, changed1, defaults, composer, flags
        )
    }
}
