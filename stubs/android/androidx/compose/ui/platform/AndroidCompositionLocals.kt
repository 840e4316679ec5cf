// Stand-in for Compose for Android's LocalContext and LocalView, which the desktop Compose jars
// used here don't have; the setContent stand-in provides both.
@file:JvmName("AndroidCompositionLocalsStub")
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
