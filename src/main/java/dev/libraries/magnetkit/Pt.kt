/*
 * Immutable value type whose operators each return a new Pt, with times scaling both coordinates
 * by one Double factor.
 */
package dev.libraries.magnetkit

import kotlin.math.sqrt

// Minimal planar point/vector with Double coordinates.

data class Pt(val x: Double, val y: Double) {
    operator fun plus(o: Pt) = Pt(x + o.x, y + o.y)
    operator fun minus(o: Pt) = Pt(x - o.x, y - o.y)
    operator fun times(k: Double) = Pt(x * k, y * k)
    /**
     * Euclidean norm: Pt(3.0, 4.0) gives 5.0.
     */
    val length get() = sqrt(x * x + y * y)

    companion object {
        val ZERO = Pt(0.0, 0.0)
    }
}
