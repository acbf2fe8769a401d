/*
 * Computes a tap probability from recent 3-axis samples. parse loads an MFXL "tap" network and
 * accepts it only with window*4+1 inputs and one output. evaluate fills that vector from the last
 * window samples (scaled axes, then log magnitudes relative to the median, then one baseline
 * scalar), runs the net and applies a sigmoid.
 */
package dev.libraries.magnetkit

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max

/**
 * Tap network (MFXL, "tap" kind), normalised by the median magnitude of the last `window` samples.
 */
class MagnetTap private constructor(private val net: MfxlNet, val hz: Double, val window: Int) {
    /** Tap probability 0…1 for the most recent `window` samples. */
    fun evaluate(history: List<Vec3>): Double {
        // Too little history yields 0.0 without running the net.
        if (history.size < window) return 0.0
        val w = history.subList(history.size - window, history.size)
        val mags = w.map { it.length }
        // Lower median, floored at 10; with window 64 this is sorted index 31.
        val baseline = max(10.0, mags.sorted()[(window - 1) / 2])
        val x = FloatArray(window * 4 + 1)
        var k = 0
        for (v in w) { x[k++] = (v.x / baseline).coerceIn(-8.0, 8.0).toFloat()
            x[k++] = (v.y / baseline).coerceIn(-8.0, 8.0).toFloat()
            x[k++] = (v.z / baseline).coerceIn(-8.0, 8.0).toFloat() }
        for (m in mags) x[k++] = ln(max(m, 1.0) / baseline).coerceIn(-4.0, 4.0).toFloat()
        x[k] = (ln1p(baseline / 10.0) / 6.0).toFloat()
        val p = net.forward(x)
        return 1.0 / (1.0 + exp(-p[0].toDouble()))
    }

    companion object {
        fun parse(data: ByteArray): MagnetTap? {
            val net = MfxlNet.parse(data, "tap") ?: return null
            val window = net.header.optInt("window", 64)
            // A header window that disagrees with the net's shape rejects the model.
            if (net.inputs != window * 4 + 1 || net.outputs != 1) return null
            return MagnetTap(net, net.header.optDouble("hz", 50.0), window)
        }
    }
}
