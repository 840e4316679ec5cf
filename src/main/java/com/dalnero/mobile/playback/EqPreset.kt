package com.dalnero.mobile.playback

/**
 * An equalizer preset: a label and five gain points in dB (low → high),
 * re-sampled to the device's band count.
 */
data class EqPreset(val label: String, val gains: List<Int>)
