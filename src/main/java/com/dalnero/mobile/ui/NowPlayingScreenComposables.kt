/*
 * Supplies icon lambdas for the now-playing controls. The close, previous and next icons never
 * change, while the shuffle and repeat icons read Playback state each time they compose to choose
 * their tint and, for repeat, the glyph. All are built once and shared through the object.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

import com.dalnero.mobile.playback.Playback
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary

internal object NowPlayingScreenComposables {

/**
 * A down arrow at 26 dp in textPrimary; its tint is fixed, unlike the shuffle and repeat icons.
 */
internal val closeIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.KeyboardArrowDown, "Close",
            Modifier.size(26.dp), tint = textPrimary) }

/**
 * The tint follows Playback.shuffle: true gives accent and false gives textSecondary, so the same
 * 20 dp icon shows whether shuffle is on.
 */
internal val shuffleIcon: @Composable () -> Unit = @Composable {
                        Icon(
                            Icons.Rounded.Shuffle, "Shuffle", Modifier.size(20.dp),
                            tint = if (Playback.shuffle) accent else textSecondary,
                        )
                    }

/**
 * The skip icons are 34 dp, larger than the 20 dp shuffle and repeat icons, and both always use
 * textPrimary.
 */
internal val previousIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.SkipPrevious, "Previous",
                            Modifier.size(34.dp), tint = textPrimary) }

internal val nextIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.SkipNext, "Next",
                            Modifier.size(34.dp), tint = textPrimary) }

// Repeat mode: off, repeat one, anything else = repeat all
internal val repeatIcon: @Composable () -> Unit = @Composable {
                        // The icon switches only for repeat one, and the tint dims only for off.
                        // Any other value, such as REPEAT_MODE_ALL, shows the plain Repeat icon in accent,
                        // meaning repeat all.
                        Icon(
                            if (Playback.repeatMode == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne
                            else Icons.Rounded.Repeat,
                            "Repeat",
                            Modifier.size(20.dp),
                            tint = if (Playback.repeatMode == Player.REPEAT_MODE_OFF) textSecondary else accent,
                        )
                    }

}
