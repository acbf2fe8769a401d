package dev.libraries.magnetkit

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min

/**
 * Presence network (MFXL, "presence" kind). Feature layout: `short*3` + `longN` + 4 scalars, plus
 * `context` proximity inputs when the model consumes them.
 */
class MagnetPresence private constructor(
    private val net: MfxlNet,
    val hz: Double,
    val short: Int,
    val longN: Int,
    val longStep: Int,
    val window: Double,
    val contextInputs: Int,
) {
    /** Return kept-probability 0…1 and the magnet-offset vector scaled back to the raw frame. */
    fun evaluate(history: List<Vec3>, overloadedFor: Double? = null): Pair<Double, Vec3> {
        val n = history.size
        // Until max(short, longN * longStep) samples exist (200 with the header defaults), report
        // fully kept with no offset.
        if (n < max(short, longN * longStep)) return 1.0 to Vec3.ZERO
        // The floor of 10 keeps normalization from blowing up when the latest magnitude is near
        // zero; the offset output is scaled back by the same factor.
        val scale = max(10.0, history[n - 1].length)
        val x = FloatArray(short * 3 + longN + 4 + contextInputs)
        var k = 0
        // Trailing samples normalized by the latest magnitude.
        for (i in (n - short) until n) {
            val v = history[i] / scale
            x[k++] = v.x.coerceIn(-6.0, 6.0).toFloat()
            x[k++] = v.y.coerceIn(-6.0, 6.0).toFloat()
            x[k++] = v.z.coerceIn(-6.0, 6.0).toFloat()
        }
        // Coarse log-magnitude profile, sampled every longStep samples.
        var j = n - longN * longStep
        repeat(longN) { x[k++] = (ln1p(history[j].length / 10.0) / 6.0).toFloat(); j += longStep }
        // Scalars: peak magnitude, time since peak, scale, saturation flag.
        var peak = 0.0; var peakAt = 0
        history.forEachIndexed { i, v -> if (v.length > peak) { peak = v.length; peakAt = i } }
        x[k++] = (ln1p(peak / 100.0) / 4.0).toFloat()
        // Seconds since the strongest sample in the whole history, divided by 15.
        x[k++] = (((n - 1 - peakAt) / hz) / 15.0).toFloat()
        x[k++] = (ln1p(scale / 10.0) / 6.0).toFloat()
        x[k++] = if (peak > 2000.0) 1f else 0f
        // Optional proximity context: overload flag and how long it has lasted.
        if (contextInputs >= 2) {
            x[k++] = if (overloadedFor == null) 0f else 1f
            // Reaches 1.0 after 600 s of overload, since ln1p(600 / 10) equals ln1p(60); capped at
            // 1.6.
            x[k++] = if (overloadedFor == null) 0f else
                min(1.6, ln1p(overloadedFor / 10.0) / ln1p(60.0)).toFloat()
        }
        val p = net.forward(x)
        val prob = 1.0 / (1.0 + exp(-p[0].toDouble()))
        val off = Vec3(p[1].toDouble(), p[2].toDouble(), p[3].toDouble()) * scale
        return prob to off
    }

    companion object {
        fun parse(data: ByteArray): MagnetPresence? {
            val net = MfxlNet.parse(data, "presence") ?: return null
            val h = net.header
            val short = h.optInt("short", 64)
            val longN = h.optInt("longN", 40)
            val context = h.optInt("context", 0)
            val expected = short * 3 + longN + 4 + context
            // A header whose layout disagrees with the network's input or output count yields
            // null.
            if (net.inputs != expected || net.outputs != 4) return null
            return MagnetPresence(net, h.optDouble("hz", 50.0), short, longN,
                h.optInt("longStep", 5), h.optDouble("window", 15.0), context)
        }
    }
}
