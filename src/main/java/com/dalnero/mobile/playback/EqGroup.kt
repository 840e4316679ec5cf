/*
 * Lists the equalizer's built-in presets in four groups, each preset a name and five whole-dB
 * gains from the lowest band to the highest.
 */
package com.dalnero.mobile.playback

/**
 * Preset groups shown as equalizer tabs (`eq.tab.<key>`). Each preset holds five gains in dB,
 * low → high; [Eq] stores the selection as `"key:label"`.
 */
enum class EqGroup(val key: String, val presets: List<EqPreset>) {
    /**
     * Boosts at one end or in the middle; Loudness lifts both ends.
     */
    Enhance("enhance", listOf(
        EqPreset("Bass boost", listOf(6, 4, 0, 0, 0)),
        EqPreset("Vocal", listOf(-2, 0, 4, 3, 0)),
        EqPreset("Treble", listOf(0, 0, 0, 4, 6)),
        EqPreset("Loudness", listOf(5, 2, 0, 2, 4)),
    )),
    /**
     * Most genres lift both ends; Pop instead lifts the middle.
     */
    Genres("genres", listOf(
        EqPreset("Rock", listOf(5, 2, -2, 2, 5)),
        EqPreset("Pop", listOf(-1, 2, 4, 2, -1)),
        EqPreset("Jazz", listOf(3, 1, -1, 2, 3)),
        EqPreset("Hip-Hop", listOf(6, 4, 0, 1, 2)),
        EqPreset("Classical", listOf(4, 2, -1, 2, 4)),
        EqPreset("Electronic", listOf(5, 2, 0, 2, 5)),
    )),
    /**
     * Gentle tilts: Warm lowers the top, Bright the bottom.
     */
    Accents("accents", listOf(
        EqPreset("Warm", listOf(2, 1, 0, -1, -2)),
        EqPreset("Bright", listOf(-2, -1, 0, 1, 2)),
        EqPreset("Mellow", listOf(1, 1, 0, -1, -1)),
        EqPreset("Crisp", listOf(-1, 0, 1, 2, 2)),
    )),
    /**
     * Flat keeps every band at 0 dB, leaving the sound unchanged.
     */
    Mine("mine", listOf(
        EqPreset("Flat", listOf(0, 0, 0, 0, 0)),
        EqPreset("Late night", listOf(-3, 0, 2, 0, -3)),
        EqPreset("Headphones", listOf(3, 1, 0, 1, 3)),
        EqPreset("Car", listOf(4, 2, 0, 2, 3)),
    )),
}
