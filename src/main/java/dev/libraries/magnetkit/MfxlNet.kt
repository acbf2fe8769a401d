package dev.libraries.magnetkit

import kotlin.math.exp
import org.json.JSONObject

// Runtime reader + forward for .mfxl networks. The reader stays generic: it
// parses whatever layers the header lists and exposes the raw final-layer
// output, leaving how to interpret it to the caller. f16 weights are
// promoted to f32 when loaded.

class MfxlNet private constructor(private val layers: List<Layer>, val header: JSONObject) {
    /**
     * Weights are row-major, one row of inN values per output: w[o * inN + i].
     */
    private class Layer(val inN: Int, val outN: Int, val w: FloatArray, val b: FloatArray, val silu: Boolean)

    val inputs: Int get() = layers.first().inN
    val outputs: Int get() = layers.last().outN

    fun forward(input: FloatArray): FloatArray {
        var cur = input
        // Extra trailing input values are ignored; only the first inN are read.
        require(input.size >= layers.first().inN) { "input has ${input.size} values, expected ${layers.first().inN}" }
        for (l in layers) {
            val out = FloatArray(l.outN)
            var wi = 0
            for (o in 0 until l.outN) {
                var a = l.b[o]
                for (i in 0 until l.inN) a += l.w[wi + i] * cur[i]
                wi += l.inN
                // SiLU: a * sigmoid(a), so a = 1 gives 1 / (1 + e^-1) ≈ 0.731.
                out[o] = if (l.silu) a / (1f + exp(-a)) else a
            }
            cur = out
        }
        return cur
    }

    companion object {
        // Reads the container magic, header json, and the weights of the
        // layers the header lists.
        //
        // [expectedKind] guards against loading the wrong net: a header whose
        // "kind" differs is rejected, except that "locator" also accepts a
        // header with no "kind" at all. Returns null for a kind mismatch, a
        // bad or missing header, or truncated weights.
        fun parse(data: ByteArray, expectedKind: String? = null): MfxlNet? {
            val root = header(data) ?: return null
            if (expectedKind != null) {
                val kind = root.optString("kind")
                if (kind != expectedKind && !(expectedKind == "locator" && !root.has("kind"))) return null
            }
            val specs = root.optJSONArray("layers") ?: return null
            val layers = ArrayList<Layer>()
            // Weights follow the 4-byte magic, the 4-byte length and the header json.
            var pos = 8 + headerLength(data)
            for (k in 0 until specs.length()) {
                val spec = specs.getJSONObject(k)
                val inN = spec.getInt("in"); val outN = spec.getInt("out")
                if (inN < 0 || outN < 0) return null
                // Keeps inN * outN * 2 bytes within Int, so the pos arithmetic below cannot
                // overflow.
                if (inN.toLong() * outN.toLong() > Int.MAX_VALUE / 2) return null
                // A layer may read fewer values than the previous one produced, never more.
                if (layers.isNotEmpty() && inN > layers.last().outN) return null
                val w = parseHalves(data, pos, inN * outN) ?: return null; pos += inN * outN * 2
                val b = parseHalves(data, pos, outN) ?: return null; pos += outN * 2
                layers.add(Layer(inN, outN, w, b, spec.optString("act") == "silu"))
            }
            // Guarantees that first() and last() have a layer to return.
            if (layers.isEmpty()) return null
            return MfxlNet(layers, root)
        }

        // null rather than a partial tensor if [data] isn't long enough to
        // hold count halves starting at pos, so a truncated file is rejected
        // as a whole.
        private fun parseHalves(data: ByteArray, pos: Int, count: Int): FloatArray? {
            if (pos < 0 || count < 0 || pos.toLong() + count.toLong() * 2 > data.size) return null
            val out = FloatArray(count)
            for (i in 0 until count) {
                val lo = data[pos + i * 2].toInt() and 0xFF
                val hi = data[pos + i * 2 + 1].toInt() and 0xFF
                // Halves are stored little-endian.
                out[i] = halfToFloat((hi shl 8) or lo)
            }
            return out
        }

        /**
         * Little-endian 32-bit length at bytes 4..7; the caller must ensure data holds at least 8
         * bytes.
         */
        fun headerLength(data: ByteArray): Int =
            (data[4].toInt() and 0xFF) or ((data[5].toInt() and 0xFF) shl 8) or
                ((data[6].toInt() and 0xFF) shl 16) or ((data[7].toInt() and 0xFF) shl 24)

        fun header(data: ByteArray): JSONObject? {
            if (data.size <= 8 || data[0] != 'M'.code.toByte() || data[1] != 'F'.code.toByte() ||
                data[2] != 'X'.code.toByte() || data[3] != 'L'.code.toByte()) return null
            val headerLen = headerLength(data)
            if (data.size < 8 + headerLen) return null
            return try { JSONObject(String(data, 8, headerLen)) } catch (_: Throwable) { null }
        }

        private fun halfToFloat(h: Int): Float {
            val sign = (h shr 15) and 0x1
            val e = (h shr 10) and 0x1F
            val m = h and 0x3FF
            val bits = when {
                e == 0 -> if (m == 0) sign shl 31 else {   // ±0 / subnormal
                    // Subnormal value is m * 2^-24, so m = 1 gives about 5.96e-8.
                    val v = m * 5.9604645e-8f; return if (sign == 1) -v else v
                }
                e == 0x1F -> (sign shl 31) or 0x7F800000 or (m shl 13)
                else -> (sign shl 31) or ((e - 15 + 127) shl 23) or (m shl 13)
            }
            return java.lang.Float.intBitsToFloat(bits)
        }
    }
}
