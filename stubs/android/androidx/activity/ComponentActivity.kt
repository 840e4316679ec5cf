// Stand-in for androidx.activity's ComponentActivity (the AndroidX AAR is not served here): a plain
// platform Activity that keeps the content setContent() hands it, for the host to show, and passes
// permission answers on to the launchers that asked for them.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** What setContent() kept, wrapped so LocalContext and LocalView are provided. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    internal val permissionCallbacks = HashMap<Int, (Boolean) -> Unit>()
    private var nextRequestCode = 1

    internal fun requestPermission(permission: String, onResult: (Boolean) -> Unit) {
        val code = nextRequestCode++
        permissionCallbacks[code] = onResult
        requestPermissions(arrayOf(permission), code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks.remove(requestCode)
            ?.invoke(grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED })
    }
}
