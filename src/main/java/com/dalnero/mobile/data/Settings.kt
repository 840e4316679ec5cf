package com.dalnero.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Persistent user preferences for Settings + Onboarding.
 * Backed by SharedPreferences; exposed as Compose-observable state so the whole
 * UI (wordmark, accent, theme) reacts the moment a setting changes.
 */
object Settings {

    const val LANG_EN = "en"
    const val LANG_AR = "ar"
    const val LANG_FR = "fr"

    const val THEME_DARK = "dark"
    const val THEME_LIGHT = "light"
    const val THEME_SYSTEM = "system"

    /** Curated accent palette (hex). Index order is what's persisted. */
    val accents = listOf(
        "#DCF4CA", // lime (default)
        "#A9F57C", // matcha
        "#FFFFFF", // crisp white
        "#7CC4FF", // cyan
        "#B79CFF", // violet
        "#7CF2DA", // mint
        "#FF8B8B", // coral
        "#E9E2FF", // pastel lavender
        "#FF3B30", // Apple systemRed
    )

    private var prefs: SharedPreferences? = null

    var language: String by mutableStateOf(LANG_EN)
        private set
    var themeMode: String by mutableStateOf(THEME_DARK)
        private set
    var accentIndex: Int by mutableStateOf(0)
        private set
    var taste: List<String> by mutableStateOf(emptyList())
        private set
    var onboarded: Boolean by mutableStateOf(false)
        private set

    /** Loads persisted values; later calls are ignored. */
    fun init(context: Context) {
        // Runs once. Setters called before init change state only and persist nothing, because
        // prefs is still null.
        if (prefs != null) return
        val sp = context.applicationContext.getSharedPreferences("liner_settings", Context.MODE_PRIVATE)
        prefs = sp
        language = sp.getString("language", LANG_EN) ?: LANG_EN
        themeMode = sp.getString("theme", THEME_DARK) ?: THEME_DARK
        // Clamped so that a stored index outside the palette cannot break accentHex.
        accentIndex = sp.getInt("accent", 0).coerceIn(0, accents.lastIndex)
        // A missing key gives one empty entry from split, and the filter removes it to leave an
        // empty list.
        taste = (sp.getString("taste", null) ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        onboarded = sp.getBoolean("onboarded", false)
    }

    fun setLang(value: String) {
        language = value
        // State changes first so the UI reacts at once. apply then writes asynchronously.
        prefs?.edit()?.putString("language", value)?.apply()
    }

    fun setTheme(value: String) {
        themeMode = value
        prefs?.edit()?.putString("theme", value)?.apply()
    }

    fun setAccent(index: Int) {
        // The clamped value is the one stored, so disk and state agree.
        accentIndex = index.coerceIn(0, accents.lastIndex)
        prefs?.edit()?.putInt("accent", accentIndex)?.apply()
    }

    fun accentHex(): String = accents[accentIndex.coerceIn(0, accents.lastIndex)]

    /** Stores up to 8 distinct, trimmed, non-empty taste keys. */
    fun saveTaste(keys: List<String>) {
        // Because of take(8), a ninth new key added by toggleTaste is dropped.
        taste = keys.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(8)
        prefs?.edit()?.putString("taste", taste.joinToString(","))?.apply()
    }

    fun toggleTaste(key: String) {
        saveTaste(if (key in taste) taste - key else taste + key)
    }

    fun finishOnboarding() {
        onboarded = true
        prefs?.edit()?.putBoolean("onboarded", true)?.apply()
    }

    /** Diagnostic: a compact snapshot of what's persisted. */
    fun storedSummary(context: Context): String {
        // Reads disk directly rather than in-memory state. Missing keys show as - or -1.
        val p = context.getSharedPreferences("liner_settings", Context.MODE_PRIVATE)
        return "disk: ${p.getString("theme", "-")} / ${p.getInt("accent", -1)} / ${p.getString("language", "-")}"
    }
}
