/*
 * Checks MagnetSource end to end through the hold helper, in two tests that the class comment says
 * share one source. Name order runs the calibration test first, so its stored known zeros are in
 * preferences before the first MagnetSource.get. That test covers calibration, delta, distance,
 * pull, drift, absorption and the 48-hour age limit on zeros. The second covers push, pull-away
 * and tap gestures, with and without the tap model, then a swipe located with the dipole locator.
 */
package dev.libraries.magnetkit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.log10

/** One MagnetSource for the whole class, so the methods run in order (the known zeros load first). */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MagnetSourceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ambient = Vec3(20.0, -5.0, -40.0)
    private val gestures = ArrayList<MagnetGesture>()

    @Test fun calibratesReadsAndRezeroesTheField() {
        // Known zeros: one an hour old, one 49 hours old.
        val now = System.currentTimeMillis() / 1000.0
        val fresh = ambient + Vec3(0.0, 60.0, 0.0)
        val stale = ambient + Vec3(60.0, 0.0, 0.0)
        // Each zero is written as [x, y, z, seconds].
        val zeros = listOf(fresh to now - 3600, stale to now - 49 * 3600).joinToString(",", "[", "]") { (z, at) -> "[${z.x},${z.y},${z.z},$at]" }
        // commit writes synchronously, so the zeros are stored before the source reads them.
        app.getSharedPreferences("magnetkit", 0).edit().putString("zeros", zeros).commit()
        val source = MagnetSource.get(app)

        assertTrue(source.hold(0.2, ambient).calibrating)
        assertTrue(source.hold(1.0, ambient).calibrated)
        val r = source.hold(1.0, ambient + Vec3(0.0, 0.0, 40.0))
        assertEquals(40.0, r.delta.z, 0.01)
        assertEquals(40.0, r.strength, 0.01)
        // 16/∛40 ≈ 4.68.
        assertEquals(16.0 / Math.cbrt(40.0), r.distance, 0.01)
        // log10(4.7)/log10(6.7) ≈ 0.672/0.826 ≈ 0.81.
        assertEquals(log10(1 + 37 / 10.0) / log10(1 + 57 / 10.0), r.pull, 0.01)
        assertFalse(r.tooClose)

        // A weak still field drifts into the zero.
        assertEquals(3.0, source.hold(0.4, ambient + Vec3(0.0, 3.0, 0.0)).strength, 0.5)
        val drifted = source.hold(4.0, ambient + Vec3(0.0, 3.0, 0.0))
        assertTrue("${drifted.strength}", drifted.strength < 1.0)
        // A steady field that the presence model calls no magnet is absorbed, and the zero comes
        // back when the field does.
        val zero = drifted.raw - drifted.delta
        assertTrue(source.hold(3.0, zero + Vec3(12.0, 0.0, 0.0)).strength < 5.0)
        assertTrue(source.hold(0.3, zero).strength < 1.0)

        // The field sits on a known zero: kept if fresh, not if older than 48 hours.
        assertTrue(source.hold(2.0, stale).strength > 55.0)
        assertTrue(source.hold(2.0, fresh).strength < 1.0)
        // An extra 2500 µT along z is flagged as too close.
        assertTrue(source.hold(0.2, fresh + Vec3(0.0, 0.0, 2500.0)).tooClose)
    }

    @Test fun sensesPushPullTapAndSwipe() {
        val source = MagnetSource.get(app)
        source.addGestureListener { gestures.add(it) }
        source.calibrate()
        source.hold(1.0, ambient)
        // In 0.1 s from nothing to 200 µT and back after 0.1 s.
        val spike = { s: Double -> ambient + Vec3(0.0, 0.0, 200.0 * minOf(s / 0.1, 1.0, maxOf(0.0, (0.3 - s) / 0.1))) }
        // The same spike must give all three gestures with the tap model off and on.
        for (tapModel in listOf(false, true)) {
            source.config.tapModel = tapModel
            gestures.clear()
            source.hold(1.0, spike)
            assertTrue("$gestures", gestures.any { it is MagnetGesture.Push })
            assertTrue("$gestures", gestures.any { it is MagnetGesture.PullAway })
            assertTrue("$gestures", gestures.any { it is MagnetGesture.Tap })
        }
        // Across the screen, 12 cm in 0.15 s, 2 cm above the magnetometer.
        source.config.apply {
            sensorPosition = Pt(200.0, 70.0); screenSize = Pt(411.0, 914.0); locatorEnabled = true
            magnetFace = 1; magnetStrength = 20000.0; locatorMode = MagnetLocatorMode.DIPOLE
        }
        gestures.clear()
        // x stays at −6 cm until 0.4 s, then moves at 80 cm/s to +6 at 0.55 s, at y −3 and 2 cm
        // up.
        source.hold(1.0) { s -> ambient + dipoleField(1, 20000.0, Vec3(-6.0 + 80.0 * minOf(maxOf(0.0, s - 0.4), 0.15), -3.0, 2.0)) }
        val swipe = gestures.filterIsInstance<MagnetGesture.Swipe>().single()
        // The swipe must point almost entirely rightward.
        assertTrue("$swipe", swipe.direction.x > 0.9)
    }
}
