package com.dalnero.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalnero.mobile.ui.App
import com.dalnero.mobile.ui.theme.LinerTheme

/** The launcher activity: the whole app is one Compose tree. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LinerTheme { App() } }
    }
}
