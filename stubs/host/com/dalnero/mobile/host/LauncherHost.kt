// Part of the start (README): plays the Android system's part for the app under Robolectric.
package com.dalnero.mobile.host

/** Shows an activity's Compose content in a desktop window. All members are called on the Android main thread. */
interface LauncherHost {
    /** True once the user closed the window (or [close] ran). */
    val closed: Boolean

    /** Called after each turn of the main Looper. */
    fun frame()

    /** Closes the window; idempotent. */
    fun close()
}
