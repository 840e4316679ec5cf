// Stand-in for androidx.activity:activity-compose (not served here): setContent keeps the content
// on the activity instead of attaching a ComposeView (the host renders it), and the activity-result
// launcher goes through the platform's Activity.requestPermissions / onRequestPermissionsResult,
// so whoever plays the system (the start, or a test) decides the answer.
package androidx.activity.compose

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(LocalContext provides activity, LocalView provides activity.window.decorView) {
            content()
        }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: () -> (O) -> Unit,
) {
    @Suppress("UNCHECKED_CAST")
    fun launch(input: I) {
        if (contract is ActivityResultContracts.RequestPermission) {
            val permission = input as String
            // As on Android, a permission already held is answered at once without asking.
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                onResult()(true as O)
            } else {
                activity.requestPermission(permission) { granted -> onResult()(granted as O) }
            }
        }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    return remember(activity, contract) { ManagedActivityResultLauncher(activity, contract) { current.value } }
}
