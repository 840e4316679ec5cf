// Part of the start (README): the device's equalizer effect. Robolectric's own shadow reports five
// bands with no gain range, so nothing could be shaped; this one answers like a typical phone's:
// five bands at 60 Hz … 14 kHz, ±15 dB.
package com.dalnero.mobile.host

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer

@Implements(android.media.audiofx.Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    private val centres = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000) // milliHz

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        fun buffer(size: Int, fill: ByteBuffer.() -> Unit) =
            Optional.of(ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()).apply { fill(); rewind() })
        return when (p.getInt(0)) {
            1 -> buffer(4) { putShort(-1500); putShort(1500) } // PARAM_LEVEL_RANGE, millibels
            3 -> centres.getOrNull(p.getInt(4))?.let { hz -> buffer(4) { putInt(hz) } } ?: Optional.empty() // PARAM_CENTER_FREQ
            else -> super.getDefaultParameter(parameter)
        }
    }
}
