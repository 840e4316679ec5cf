package com.dalnero.mobile.ui

import androidx.compose.runtime.Composer

// Restarts the home screen composition with the captured arguments.
class HomeScreenExternalSyntheticLambda2(
    val firstList: List<*>,
    val secondList: List<*>,
    val thirdList: List<*>,
    val fourthList: List<*>,
    val text: String,
    val fifthList: List<*>,
    val tasteLoading: Boolean,
    val sixthList: List<*>,
    val seventhList: List<*>,
    val onEditTaste: Function0<*>,
    val onPlay: Function2<*, *, *>,
    val onAction: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are passed by position, so their order must match homeScreen's parameter list
     * exactly, with composer and flags last.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return homeScreen(
            firstList, secondList, thirdList, fourthList, text, fifthList, tasteLoading, sixthList,
            seventhList, onEditTaste, onPlay, onAction, changed, changed1, defaults, composer, flags
        )
    }
}
