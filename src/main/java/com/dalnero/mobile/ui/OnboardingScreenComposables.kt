/*
 * Keeps the onboarding skip label as one shared composable lambda.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dalnero.mobile.ui.theme.textTertiary

internal object OnboardingScreenComposables {

/**
 * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton.
 */
internal val skipLabel: @Composable RowScope.() -> Unit = @Composable {
                Text(t("taste.skip"), color = textTertiary, fontSize = 13.sp)
            }

}
