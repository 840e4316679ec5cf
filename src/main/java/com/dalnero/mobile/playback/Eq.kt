package com.dalnero.mobile.playback

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.Equalizer
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Equalizer for the current audio session, backed by the framework [Equalizer]
 * audio effect attached to the player's session id: on/off, a preset grouped
 * by [EqGroup], a reset, and per-band levels.
 *
 * State is observable Compose state, persisted to SharedPreferences. The effect
 * only exists while a session is attached ([attach]/[release]); when no effect
 * can be opened every control only updates the stored state.
 */
object Eq {
    /**
     * Log tag for every effect call that fails; those failures are logged and never thrown.
     */
    private const val TAG = "LinerEq"

    /** Whether there is a live effect to control. */
    var available by mutableStateOf(false)
        private set
    /** Master on/off. */
    var enabled by mutableStateOf(false)
        private set

    /** Currently selected preset, encoded `"groupKey:label"` (null if none). */
    var presetId by mutableStateOf<String?>(null)
        private set

    /** Selected preset group. */
    var group by mutableStateOf(EqGroup.Enhance)
        private set

    /** Band labels, low → high, from the device. */
    var bands by mutableStateOf(listOf("60 Hz", "230 Hz", "910 Hz", "3.6 kHz", "14 kHz"))
        private set
    /** Device gain range in dB. */
    var minDb by mutableStateOf(-15f)
        private set
    var maxDb by mutableStateOf(15f)
        private set
    /** Per-band gain in dB, keyed by band index. */
    var levels by mutableStateOf(List(5) { 0f })
        private set

    /**
     * Flattened across groups in declaration order, so one label can appear more than once.
     */
    val presets: List<EqPreset> get() = EqGroup.entries.flatMap { it.presets }

    private var appContext: Context? = null
    private var sessionId: Int = 0
    private var effect: Equalizer? = null

    private val prefs: SharedPreferences?
        get() = appContext?.getSharedPreferences("liner_eq", Context.MODE_PRIVATE)

    fun level(index: Int): Float = levels.getOrElse(index) { 0f }

    fun init(context: Context) {
        // Only the first call takes effect; before it, prefs is null and nothing is loaded or
        // saved.
        if (appContext != null) return
        appContext = context.applicationContext
        enabled = prefs?.getBoolean("enabled", false) ?: false
        group = EqGroup.entries.firstOrNull { it.key == prefs?.getString("group", null) }
            ?: EqGroup.Enhance
        presetId = prefs?.getString("presetId", null)
        // Seed band levels from the saved preset (re-sampled at attach time),
        // falling back to saved individual band levels.
        val preset = findPreset(presetId)
        // The fallback reads band0..band4 only, matching the five preset points.
        levels = preset?.gains?.map { it.toFloat() }
            ?: List(5) { i -> prefs?.getFloat("band$i", 0f) ?: 0f }
    }

    /** Switch the visible group (does not change the levels). */
    fun selectGroup(g: EqGroup) {
        group = g
        prefs?.edit()?.putString("group", g.key)?.apply()
    }

    /** Resolve the saved preset against the current device's bands. */
    private fun restore(eq: Equalizer, count: Int) {
        val preset = findPreset(presetId)
        levels = if (preset != null) {
            List(count) { i -> preset.gains[sampleIndex(i, count)].toFloat() }
        } else {
            // A stored id that no longer resolves to a preset is dropped, and the saved band
            // levels are used instead.
            if (presetId != null) presetId = null
            List(count) { i -> prefs?.getFloat("band$i", 0f) ?: 0f }
        }
    }

    private fun findPreset(id: String?): EqPreset? {
        if (id == null) return null
        // limit = 2 keeps any ':' inside the label as part of the label.
        val parts = id.split(':', limit = 2)
        val key = parts.getOrElse(0) { "" }
        val label = parts.getOrElse(1) { "" }
        return EqGroup.entries.firstOrNull { it.key == key }?.presets?.firstOrNull { it.label == label }
    }

    /** Attach to the player's audio session. No-op if unchanged or unavailable. */
    fun attach(context: Context, audioSession: Int) {
        init(context)
        // Session 0 never gets an effect.
        if (audioSession == 0) return
        if (audioSession == sessionId && effect != null) return
        // The old effect is freed before a new one is opened, so only one is ever held.
        release()
        val eq = try {
            Equalizer(0, audioSession)
        } catch (e: Exception) {
            Log.w(TAG, "no equalizer for session $audioSession: ${e.message}")
            null
        } ?: return
        effect = eq
        sessionId = audioSession
        available = true

        // Bands and range are read before restore() so the levels are sized and clamped to this
        // device.
        val count = eq.numberOfBands.toInt().coerceAtLeast(1)
        bands = List(count) { i -> bandLabel(eq.getCenterFreq(i.toShort())) }
        eq.bandLevelRange.also { r ->
            minDb = r[0] / 100f
            maxDb = r[1] / 100f
        }

        // Restore saved shaping (preset or individual band levels), then push.
        restore(eq, count)
        applyAll()
        try {
            // Enabled last, after every band holds its restored level.
            eq.setEnabled(enabled)
        } catch (e: Exception) {
            Log.w(TAG, "cannot toggle: ${e.message}")
        }
    }

    fun release() {
        try {
            effect?.release()
        } catch (e: Exception) {
            Log.w(TAG, "release: ${e.message}")
        }
        effect = null
        // Clearing the id lets a later attach to the same session open a fresh effect.
        sessionId = 0
        available = false
    }

    fun enable(value: Boolean) {
        enabled = value
        try {
            effect?.setEnabled(value)
        } catch (e: Exception) {
            Log.w(TAG, "setEnabled: ${e.message}")
        }
        prefs?.edit()?.putBoolean("enabled", value)?.apply()
    }

    /** Apply a preset's curve across the device bands and remember it. */
    fun applyPreset(preset: EqPreset) {
        // Select the group owning the preset (except Mine), and base the id on
        // the owning group.
        val owner = EqGroup.entries.firstOrNull { g -> g.presets.any { it === preset } }
        val g = owner ?: group
        if (g != EqGroup.Mine) group = g
        presetId = "${g.key}:${preset.label}"
        levels = List(bands.size) { i -> preset.gains[sampleIndex(i, bands.size)].toFloat() }
        applyAll(); persist()
    }

    /** Flatten all bands to 0 dB. */
    fun resetLevels() {
        levels = List(bands.size) { 0f }
        presetId = null
        applyAll(); persist()
    }

    /** Set a single band's gain (dB). */
    fun setLevel(index: Int, db: Float) {
        // Out-of-range indices are ignored rather than extending the list.
        if (index !in levels.indices) return
        val next = levels.toMutableList().also { it[index] = db.coerceIn(minDb, maxDb) }
        levels = next
        presetId = null // manual tweak drops the preset selection
        // With no effect only the stored state changes.
        val eq = effect ?: return persist()
        try {
            // dB to millibels, e.g. -3.46 dB → -346.
            eq.setBandLevel(index.toShort(), (next[index] * 100f).roundToInt().toShort())
        } catch (e: Exception) {
            Log.w(TAG, "setBandLevel: ${e.message}")
        }
        persist()
    }

    private fun applyAll() {
        val eq = effect ?: return
        levels.forEachIndexed { i, db ->
            try {
                eq.setBandLevel(i.toShort(), (db * 100f).roundToInt().toShort())
            } catch (e: Exception) {
                Log.w(TAG, "apply band $i: ${e.message}")
            }
        }
    }

    private fun persist() {
        prefs?.edit()?.apply {
            putString("presetId", presetId)
            levels.forEachIndexed { i, db -> putFloat("band$i", db) }
            apply()
        }
    }

    /** Sample one of a preset's 5 fixed points for device band [i] of [count]. */
    private fun sampleIndex(i: Int, count: Int): Int =
        if (count <= 1) 2 else (i * 4f / (count - 1)).roundToInt().coerceIn(0, 4)

    private fun bandLabel(milliHz: Int): String {
        // getCenterFreq is in milliHz; 14 000 000 gives 14000 Hz → "14.0 kHz". Sub-hertz parts are
        // dropped.
        val hz = milliHz / 1000
        return if (hz >= 1000) "%.1f kHz".format(Locale.US, hz / 1000f) else "$hz Hz"
    }
}
