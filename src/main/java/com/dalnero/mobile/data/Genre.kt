package com.dalnero.mobile.data

/**
 * A music genre / style the user can follow to personalise Home & search.
 * [query] is the phrase sent to Innertube as a song search for that style.
 * Labels are localised in English / French / Arabic.
 */
data class Genre(
    val key: String,
    val en: String,
    val fr: String,
    val ar: String,
    val query: String,
    val group: String = "genre",
) {
    /**
     * Only "fr" and "ar" pick a translated label; any other language value shows the English one.
     */
    val label: String get() = when (Settings.language) {
        Settings.LANG_FR -> fr
        Settings.LANG_AR -> ar
        else -> en
    }

    /**
     * True only for entries built with group "rap"; the default group "genre" gives false.
     */
    val isRapSubgenre: Boolean get() = group == "rap"
}
