/*
 * Holds fixed composable lambdas for the library list: a header, bottom spacing, two empty-state
 * hints, an on-device section title and a delete icon. Each is created once when the object
 * initializes, so every caller passes the same instance.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalnero.mobile.ui.theme.textTertiary

internal object LibraryScreenComposables {

/**
 * The LazyItemScope receiver matches the content type that LazyColumn's item() expects, so these
 * can be passed to it directly.
 */
internal val header: @Composable LazyItemScope.() -> Unit = @Composable { LibraryHeader() }

internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable { Spacer(Modifier.height(8.dp)) }

internal val emptyLiked: @Composable LazyItemScope.() -> Unit = @Composable { EmptyHint(t("lib.emptyLiked")) }

internal val emptyCached: @Composable LazyItemScope.() -> Unit = @Composable { EmptyHint(t("lib.emptyCached")) }

/**
 * It has no receiver, so it fits plain icon slots such as a button's content. The string is the
 * content description read by accessibility services.
 */
internal val removeDownloadIcon: @Composable () -> Unit = @Composable {
                            Icon(Icons.Rounded.Delete, "Remove download",
                                Modifier.size(18.dp), tint = textTertiary)
                        }

internal val onDeviceTitle: @Composable LazyItemScope.() -> Unit = @Composable { SectionTitle(t("lib.onDevice")) }

}
