package dev.libraries.magnetkit

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The magnetic-dipole model: a magnet treated as a pure dipole (`B = k·(3(p̂·p)p̂ − p)/r³`).
 *  · **position** – [locate] inverts one reading for a dipole of known strength;
 *  · **tap strength** (uncalibrated) – [strength] recovers `k` from one reading;
 *  · **learning** – [learn] guesses `[face, k]` from a field at a known offset.
 */
object MagnetDipole {
    /** cos²θ from the normalised axial field component [q0], by solving the dipole angle relation. */
    fun cos2(q0: Double): Double {
        // Clamped so rounding past ±1 stays on the valid curve.
        val q = min(1.0, max(-1.0, q0))
        // Positive root of u² − q·u − 2 = 0, where u = √(1+3cos²θ), since q = (3cos²θ−1)/u.
        val u = (sqrt(q * q + 8) + q) / 2
        // Examples: q = 1 gives u = 2 and cos²θ = 1; q = 0 gives u = √2 and 1/3; q = −1 gives u =
        // 1 and 0.
        return min(1.0, max(0.0, (u * u - 1) / 3))
    }

    /**
     * Invert one tri-axis sample for a dipole of known [strength] whose near pole is [face]
     * (`-1` or `+1` along z).
     * Returns the position (lateral offset along the field's in-plane bearing, height along z)
     * and the in-plane fraction of the field. When the height exceeds [maxHeight] it is capped
     * there and the rest of the distance goes into the lateral offset.
     * Null below the sensor floor or for a non-positive strength.
     */
    fun locate(
        b: Vec3,
        face: Int,
        strength: Double,
        maxHeight: Double? = null,
    ): Pair<Vec3, Double>? {
        val nb = b.length
        if (nb <= 1e-6 || strength <= 0.0) return null

        val f = if (face < 0) -1.0 else 1.0
        // Flipping z by the face makes the near pole point along +z before solving for the angle.
        val c2 = cos2(b.z * f / nb)
        val c = sqrt(c2)
        val s = sqrt(max(0.0, 1 - c2))
        // A −1 face reverses the in-plane bearing by half a turn.
        val phi = atan2(b.y, b.x) + if (f < 0) Math.PI else 0.0
        // ‖B‖ = k·√(1+3cos²θ)/r³ solved for r; e.g. k = 1000, ‖B‖ = 1000, cos²θ = 1 gives r =
        // 2^(1/3) ≈ 1.26.
        val r = (sqrt(1 + 3 * c2) * strength / nb).pow(1 / 3.0)
        val inPlane = sqrt(b.x * b.x + b.y * b.y) / nb
        var axis = r * c
        var off = r * s
        // Capping keeps the distance r and shifts the rest into the lateral offset.
        if (maxHeight != null && axis > maxHeight) {
            axis = maxHeight
            off = sqrt(max(0.0, r * r - axis * axis))
        }
        return Pair(Vec3(off * cos(phi), off * sin(phi), axis), inPlane)
    }

    /**
     * A field read at a KNOWN offset tells the near pole and the moment `k`.
     * Null below the sensor floor or when the best pole match is too weak.
     */
    fun learn(b: Vec3, offsetX: Double, offsetY: Double): Pair<Int, Double>? {
        val nb = b.length
        val off = sqrt(offsetX * offsetX + offsetY * offsetY)
        if (nb <= 1e-6 || off <= 0.5) return null
        val unit = b / nb
        // Scan both poles over a ladder of heights for the dipole direction that best matches the field.
        var bestFace: Int? = null
        var bestScore = 0.0
        var bestK = 0.0
        val minScore = 0.60
        // +1 is scanned first and only a strictly higher score replaces it, so ties keep +1.
        for (face in intArrayOf(+1, -1)) {
            val mUnit = Vec3(0.0, 0.0, face.toDouble())
            var h = 0.6
            // Sixteen rungs, 0.6 to 3.6 in steps of 0.2.
            while (h <= 3.6001) {   // tolerance keeps the 3.6 rung despite floating-point drift
                val rvec = Vec3(offsetX, offsetY, h)
                val r = rvec.length
                val rHat = -rvec / r
                val pred = rHat * (3 * mUnit.dot(rHat)) - mUnit
                val score = unit.dot(pred / pred.length)
                if (bestFace == null || score > bestScore) {
                    bestScore = score
                    bestFace = face
                    // Field magnitude is k·‖pred‖/r³, so k follows from the measured ‖B‖.
                    bestK = nb * r * r * r / pred.length
                }
                h += 0.2
            }
        }
        if (bestFace == null) return null
        // The score is a cosine between unit vectors, so it must exceed 0.60 to count as a match.
        return if (bestScore > minScore) Pair(bestFace, bestK) else null
    }

    /**
     * Uncalibrated tap strength: `k = ‖B‖·r³/√(1+3cos²θ)`. [offsetX]/[offsetY] are the measured
     * in-plane offset; [height] is the axial distance along the magnet's polar axis (default 2.4).
     * Returns null below the sensor floor. Higher = stronger magnet.
     */
    fun strength(b: Vec3, offsetX: Double, offsetY: Double, height: Double = 2.4): Double? {
        val nb = b.length
        val off = sqrt(offsetX * offsetX + offsetY * offsetY)
        if (nb <= 1e-6 || off <= 0.5) return null
        val r = sqrt(off * off + height * height)
        // e.g. offset 3, height 4: r = 5, c = 0.8, k = ‖B‖·125/√2.92 ≈ 73.1·‖B‖.
        val c = height / r
        return nb * r * r * r / sqrt(1 + 3 * c * c)
    }
}
