/*
 * Tests GrabState's hold detector directly, without Android. run ticks it every 50 ms and keeps
 * the times at which tick returned a field.
 */
package dev.libraries.magnetbridge

import dev.libraries.magnetkit.MagnetReading
import dev.libraries.magnetkit.Vec3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GrabStateTest {
    /**
     * The strength is the delta's length, as a real reading would give.
     */
    private fun held(d: Vec3, calibrating: Boolean = false) =
        MagnetReading(strength = d.length, delta = d, calibrating = calibrating)

    /** Ticks every 50 ms from [from] to [to] s; the times at which tick gave a field. */
    private fun GrabState.run(from: Double, to: Double, r: (Double) -> MagnetReading): List<Pair<Double, Vec3>> {
        val got = ArrayList<Pair<Double, Vec3>>()
        var i = 0
        // The 1e-9 slack keeps the final tick at exactly to from being lost to floating-point
        // error in i * 0.05.
        while (from + i * 0.05 <= to + 1e-9) {
            val t = from + i++ * 0.05
            tick(r(t), t)?.let { got.add(t to it) }
        }
        return got
    }

    @Test fun steadyHoldYieldsItsMeanOnceAfterSixTenths() {
        val g = GrabState(threshold = 8.0)
        val progress = ArrayList<Double>()
        // y alternates between 20 and 21 each tick, since (t*20) counts ticks, so the hold is
        // steady but not constant. The expected mean is 20.5. Progress is recorded before each
        // tick.
        val got = g.run(0.0, 2.0) { t -> progress.add(g.progress); held(Vec3(0.0, if ((t * 20).toInt() % 2 == 0) 20.0 else 21.0, 0.0)) }
        assertEquals(1, got.size)
        // The ticks from 0.0 to 0.6 s are 13 ticks, and the field comes out on the last of them.
        assertEquals(0.6, got[0].first, 1e-6)
        assertEquals(20.5, got[0].second.y, 0.1)
        // Progress never falls during those 13 ticks.
        assertEquals(progress.sorted().take(13), progress.take(13))
        assertEquals(1.0, g.progress, 0.0)
    }

    @Test fun weakCeilingCalibratingOrJumpRestartsTheHold() {
        val steady = Vec3(0.0, 0.0, 20.0)
        val cases = mapOf<String, (Double) -> MagnetReading>(
            "weak" to { t -> if (t in 0.29..0.31) held(Vec3(0.0, 0.0, 8.0)) else held(steady) },
            "ceiling" to { t -> if (t in 0.29..0.31) held(Vec3(0.0, 0.0, 50.0)) else held(steady) },
            "calibrating" to { t -> held(steady, calibrating = t in 0.29..0.31) },
            "jump" to { t -> if (t > 0.29) held(Vec3(0.0, 0.0, 26.0)) else held(steady) },
        )
        for ((name, r) in cases) {
            val got = GrabState(threshold = 8.0, ceiling = 50.0).run(0.0, 2.0, r)
            // A jump has no single bad tick; the new level starts its own hold at 0.3 s, so the
            // field comes at 0.9 s.
            val restart = if (name == "jump") 0.3 else 0.35
            assertEquals(name, restart + 0.6, got.single().first, 1e-6)
        }
        // With the default settings, a steady 8 µT hold never yields a field.
        assertNull(GrabState().run(0.0, 2.0) { held(Vec3(0.0, 0.0, 8.0)) }.firstOrNull())
    }
}
