package com.dalnero.mobile.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.dalnero.mobile.data.Settings

/** Mixes [base] toward [tint] by [weight] (0 = base). */
private fun mix(base: Color, tint: Color, weight: Float) = Color(
    red = base.red + (tint.red - base.red) * weight,
    green = base.green + (tint.green - base.green) * weight,
    blue = base.blue + (tint.blue - base.blue) * weight,
)

/**
 * Fixed in both themes. The tokens below are getters, so each read follows Palette.
 */
val Danger = Color(0xFFFF4D4D)

/** A surface shade: the page neutral tinted faintly toward the accent. */
private fun shade(weight: Float): Color =
    mix(if (Palette.dark) Color.Black else Color.White, Palette.accent, weight)

// Surfaces are the neutral page with a faint accent wash, in both themes.
val Bg: Color get() = shade(if (Palette.dark) 0.15f else 0.12f)
/**
 * Dark shades mix from black, so each channel is the accent channel times the weight: a 0.8
 * channel at 0.11 gives 0.088. Alpha stays opaque.
 */
val SurfaceBase: Color get() = shade(if (Palette.dark) 0.11f else 0.05f)
val Elevated: Color get() = shade(if (Palette.dark) 0.19f else 0.14f)
val Panel: Color get() = shade(if (Palette.dark) 0.24f else 0.20f)
val Dialog: Color get() = shade(if (Palette.dark) 0.13f else 0.04f)

/** The live accent. */
val Accent: Color get() = Palette.accent

/** Ink color over an accent fill: dark on a light accent, white on a dark one. */
val OnAccent: Color get() = if (Palette.accent.luminance() > 0.5f) Color(0xFF10140D) else Color.White

val TextPrimary: Color get() = Color(if (Palette.dark) 0xFFFFFFFF else 0xFF101010)
/**
 * 0xB3 is 179/255, about 70% opacity. 0x73 is about 45%, and 0x8A about 54%.
 */
val TextSecondary: Color get() = Color(if (Palette.dark) 0xB3FFFFFF else 0xB3101010)
val TextTertiary: Color get() = if (Palette.dark) Color(0x73FFFFFF) else Color(0x8A101010)

val Stroke: Color get() = Color(if (Palette.dark) 0x1FFFFFFF else 0x14000000)

// The lower-case names the screens import: the same tokens (JVM names kept apart from the getters above).
@get:JvmName("accentToken") val accent: Color get() = Accent
@get:JvmName("bgToken") val bg: Color get() = Bg
@get:JvmName("dangerToken") val danger: Color get() = Danger
@get:JvmName("dialogToken") val dialog: Color get() = Dialog
@get:JvmName("elevatedToken") val elevated: Color get() = Elevated
@get:JvmName("onAccentToken") val onAccent: Color get() = OnAccent
@get:JvmName("panelToken") val panel: Color get() = Panel
@get:JvmName("strokeToken") val stroke: Color get() = Stroke
@get:JvmName("surfaceBaseToken") val surfaceBase: Color get() = SurfaceBase
@get:JvmName("textPrimaryToken") val textPrimary: Color get() = TextPrimary
@get:JvmName("textSecondaryToken") val textSecondary: Color get() = TextSecondary
@get:JvmName("textTertiaryToken") val textTertiary: Color get() = TextTertiary

/** Parses a color string such as `#RRGGBB`, falling back to the default accent. */
fun colorFromHex(hex: String): Color = try {
    // parseColor throws on unknown formats, and any failure yields the default accent, the same as
    // Palette's initial value.
    Color(android.graphics.Color.parseColor(hex))
} catch (e: Exception) {
    Color(0xFFDCF4CA)
}

private fun resolvedAccent(dark: Boolean): Color {
    val pick = colorFromHex(Settings.accentHex())
    // Light mode uses the accent darkened toward black.
    return if (dark) pick else lerp(pick, Color.Black, 0.45f)
}

@Composable
fun LinerTheme(content: @Composable () -> Unit) {
    // Any mode other than "dark" or "light" follows the system setting.
    val mode = Settings.themeMode
    val system = isSystemInDarkTheme()
    val dark = when (mode) {
        Settings.THEME_DARK -> true
        Settings.THEME_LIGHT -> false
        else -> system
    }
    // In light mode each channel drops 45% toward black, so 0.8 becomes 0.44.
    val accent = resolvedAccent(dark)
    // Publish theme state for the token getters; they read it during composition, so a change
    // recomposes their readers.
    SideEffect {
        // Runs after this composition commits, so the getters used in the scheme below still read
        // the prior values on this pass. These writes then recompose their readers.
        Palette.dark = dark
        Palette.accent = accent
    }

    val view = LocalView.current
    // Previews have no Activity window, so bar styling is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // Light bars means dark icons, which the light theme needs.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }

    // Material scheme built from the token palette; unset roles keep Material's defaults.
    val scheme = if (dark) darkColorScheme(
        primary = accent,
        onPrimary = if (accent.luminance() > 0.5f) Color(0xFF10140D) else Color.White,
        secondary = accent,
        onSecondary = if (accent.luminance() > 0.5f) Color(0xFF10140D) else Color.White,
        background = Bg,
        onBackground = TextPrimary,
        surface = SurfaceBase,
        onSurface = TextPrimary,
        surfaceVariant = Elevated,
        onSurfaceVariant = TextSecondary,
        error = Danger,
        onError = Color.White,
        outline = Stroke,
    ) else lightColorScheme(
        primary = accent,
        onPrimary = if (accent.luminance() > 0.5f) Color(0xFF10140D) else Color.White,
        secondary = accent,
        onSecondary = if (accent.luminance() > 0.5f) Color(0xFF10140D) else Color.White,
        background = Bg,
        onBackground = TextPrimary,
        surface = SurfaceBase,
        onSurface = TextPrimary,
        surfaceVariant = Elevated,
        onSurfaceVariant = TextSecondary,
        error = Danger,
        onError = Color.White,
        outline = Stroke,
    )

    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(20.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        typography = Typography(),
        content = content,
    )
}
