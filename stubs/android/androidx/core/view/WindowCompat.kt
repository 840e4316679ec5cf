// Stand-in for androidx.core's WindowCompat / WindowInsetsControllerCompat (not served here),
// forwarding the bar appearance flags to the platform's WindowInsetsController.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/**
 * Forwards bar appearance flags to the window's own insets controller; the view argument is
 * ignored here, unlike androidx.core.
 */
object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(window.insetsController)
}

class WindowInsetsControllerCompat(private val controller: WindowInsetsController?) {
    var isAppearanceLightStatusBars: Boolean
        get() = has(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = set(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)
    var isAppearanceLightNavigationBars: Boolean
        get() = has(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = set(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun has(flag: Int) = ((controller?.systemBarsAppearance ?: 0) and flag) != 0
    private fun set(flag: Int, on: Boolean) {
        controller?.setSystemBarsAppearance(if (on) flag else 0, flag)
    }
}
