package amplitude

import kotlin.math.abs

/** The loudest sample of the last chunk fed (16-bit PCM, little-endian). */
class AmplitudeCalculator {

    private var amplitude = 0

    fun feed(bytes: ByteArray) {
        var max = 0
        var i = 0
        while (i + 1 < bytes.size) {
            val sample = (bytes[i].toInt() and 0xFF) or (bytes[i + 1].toInt() shl 8)
            max = maxOf(max, abs(sample.toShort().toInt()))
            i += 2
        }
        amplitude = max
    }

    fun currentAmplitude(): Int = amplitude
}
