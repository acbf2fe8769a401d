package dev.libraries.magnetkit

import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/** The position estimator: a frozen `.mfxl` network plus its log-scale normalisation mids. */
class MagnetLocator private constructor(
    private val net: MfxlNet,
    private val logbMid: Float,
    private val logkMid: Float,
    private val logrMid: Float,
    private val lvMin: Float,
    private val lvMax: Float,
    /** v3 models take a seventh input flagging whether the face is known. */
    val takesFace: Boolean,
) {
    /**
     * The estimated position and its uncertainty. [strength] is the dipole strength when known;
     * [face]: -1/+1 when known (used only by models that take it), otherwise the field is
     * canonicalised by the sign of its z component.
     */
    fun locate(field: Vec3, strength: Double?, face: Int?): Pair<Vec3, Double>? {
        val nb = field.length
        if (nb <= 1e-6) return null
        // The face is ignored for models without the face input.
        val known = if (takesFace && face != null) { if (face < 0) -1.0 else 1.0 } else null
        // Without a known face, the field is mirrored so z is non-negative, matching the canonical
        // form the network expects.
        val f = when {
            known != null -> field * known
            field.z < 0 -> -field
            else -> field
        }
        val input = ArrayList<Float>(7)
        input.add((f.x / nb).toFloat())
        input.add((f.y / nb).toFloat())
        input.add((f.z / nb).toFloat())
        // Log field magnitude, centred on logbMid and halved.
        input.add((ln(nb).toFloat() - logbMid) / 2.0f)
        // Strengths of 1 or less give log 0; missing strength feeds 0 and is flagged by the next
        // input.
        input.add(if (strength != null) (ln(max(1.0, strength)).toFloat() - logkMid) / 1.5f else 0.0f)
        input.add(if (strength == null) 0.0f else 1.0f)
        // Input order and count must match the network: 6 inputs, plus the face flag for version
        // 3.
        if (takesFace) input.add(if (known != null) 1.0f else 0.0f)
        val o = net.forward(input.toFloatArray())
        val cart = Vec3(o[0].toDouble(), o[1].toDouble(), o[2].toDouble())
        val cl = cart.length
        // A near-zero direction output has no usable bearing.
        if (cl <= 1e-9) return null
        val r = exp((o[3] + logrMid).toDouble())
        // o[4] and o[5] are log-variances, turned into standard deviations and scaled by distance.
        val spread = hypot(sd(o[4]), sd(o[5])) * r
        return Pair(cart / cl * r, spread)
    }

    /**
     * Clamping to [lvMin, lvMax] bounds exp against extreme outputs.
     */
    private fun sd(v: Float): Double = exp(min(lvMax, max(lvMin, v)) * 0.5)

    companion object {
        /** Parse a locator part (raw `.mfxl` bytes), or null if malformed. */
        fun parse(data: ByteArray): MagnetLocator? {
            val net = MfxlNet.parse(data, "locator") ?: return null
            val h = net.header
            val version = h.optInt("version", 0)
            if (version != 2 && version != 3) return null       // only versions 2 and 3 are supported
            val clamp = h.optJSONArray("logvarClamp")
            // Version 3 needs 7 inputs, version 2 needs 6; both need 6 outputs.
            if (net.inputs != (if (version == 3) 7 else 6) || net.outputs != 6) return null
            return MagnetLocator(
                net = net,
                logbMid = h.optDouble("logbMid", ln(40.0)).toFloat(),
                logkMid = h.optDouble("logkMid", ln(10_000.0)).toFloat(),
                logrMid = h.optDouble("logrMid", ln(5.0)).toFloat(),
                lvMin = (clamp?.optDouble(0, -10.0) ?: -10.0).toFloat(),
                lvMax = (clamp?.optDouble(1, 4.0) ?: 4.0).toFloat(),
                takesFace = version == 3,
            )
        }
    }
}
