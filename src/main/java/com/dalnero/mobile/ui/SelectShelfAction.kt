package com.dalnero.mobile.ui

import androidx.compose.runtime.MutableState

/** Switches LibraryScreen to the given shelf. */
internal class SelectShelfAction(
  private val option: Shelf,
  private val shelfState: MutableState<Shelf>,
) : () -> Unit {
  override fun invoke() {
    // Any composable reading shelfState recomposes after this write.
    shelfState.value = option
  }
}
