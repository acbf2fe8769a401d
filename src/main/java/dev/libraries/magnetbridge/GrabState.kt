package dev.libraries.magnetbridge

import dev.libraries.magnetkit.MagnetReading
import dev.libraries.magnetkit.Vec3

import kotlin.collections.ArrayDeque

/**
 * "Hold it over the ring": readings above [threshold] and below [ceiling],
 * not calibrating, whose deltas stay close to their mean for 0.6 s yield
 * that mean once.
 */
class GrabState(
    private val threshold: Double = 8.0,
    /** Readings at or above this strength don't count as a hold. */
    private val ceiling: Double = Double.POSITIVE_INFINITY,
) {
    var progress = 0.0; private set
    private var done = false
    private val buffer = ArrayDeque<Pair<Double, Vec3>>()  // (t, delta)

    // How long a steady hold must last, in seconds
    private val window = 0.6

    fun tick(r: MagnetReading, now: Double): Vec3? {
        if (done) return null
        // Both bounds are exclusive.
        val outside = r.strength <= threshold || r.strength >= ceiling
        if (outside || r.calibrating) { buffer.clear(); progress = 0.0; return null }
        buffer.addLast(now to r.delta)
        // Keep the last 0.8 s of readings
        while (buffer.isNotEmpty() && now - buffer.first().first > 0.8) buffer.removeFirst()
        val mean = buffer.fold(Vec3.ZERO) { a, (_, d) -> a + d } / buffer.size
        // Largest deviation from the mean
        val spread = buffer.maxOf { (it.second - mean).length }
        // The tolerance is 10% of the mean, with a floor of 2. For example, a mean of 50 µT gives
        // 5 µT and a mean of 10 µT gives 2 µT.
        if (spread > maxOf(2.0, mean.length * 0.10)) {
            // The hold restarts from this reading, not from empty.
            buffer.clear(); buffer.addLast(now to r.delta); progress = 0.0; return null
        }
        val span = now - buffer.first().first
        progress = (span / window).coerceAtMost(1.0)
        if (span < window) return null
        // From here on, tick() always returns null.
        done = true
        return mean
    }
}
