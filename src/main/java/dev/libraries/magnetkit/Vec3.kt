/*
 * An immutable 3-D value type: every operator returns a new Vec3, and equality compares
 * coordinates.
 */
package dev.libraries.magnetkit

import kotlin.math.sqrt

// Minimal 3-D vector with Double coordinates.

data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Double) = Vec3(x * k, y * k, z * k)
    operator fun div(k: Double) = Vec3(x / k, y / k, z / k)
    /**
     * Lets a summed vector be divided by an integer count directly, for example a sum over 4
     * readings divided by 4.
     */
    operator fun div(n: Int) = div(n.toDouble())
    operator fun unaryMinus() = Vec3(-x, -y, -z)
    fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z
    /**
     * Euclidean norm, so Vec3(2.0, 3.0, 6.0).length is 7.0.
     */
    val length get() = sqrt(dot(this))

    companion object {
        val ZERO = Vec3(0.0, 0.0, 0.0)
    }
}
