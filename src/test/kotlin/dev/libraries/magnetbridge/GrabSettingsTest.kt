/*
 * GrabSettings learns a magnet from two holds: one over grabSpot, which moves stage to 1, then one
 * over farGrabSpot, which moves it to 2. A fresh instance on the same Context reads back the face,
 * the strength and a sensor spot within 5 dp of the true one. apply copies the face into a
 * MagnetConfig, and release clears the stored values so a new instance starts at null face and
 * stage 0.
 */
package dev.libraries.magnetbridge

import org.robolectric.RuntimeEnvironment
import dev.libraries.magnetkit.MagnetConfig
import dev.libraries.magnetkit.Pt
import dev.libraries.magnetkit.Vec3
import dev.libraries.magnetkit.dipoleField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrabSettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val screen = Pt(411.0, 914.0)
    /**
     * 160 dpi, about 63 dp per cm, so dp and pixels agree.
     */
    private val ppcm = 160 / 2.54

    /** The field of a magnet (face -1, 20000) held 1.6 cm above [spot], with the magnetometer at [sensor]. */
    private fun fieldAt(spot: Pt, sensor: Pt) =
        dipoleField(-1, 20000.0, Vec3((spot.x - sensor.x) / ppcm, -(spot.y - sensor.y) / ppcm, 1.6))

    @Test fun twoPassesLearnFaceStrengthAndSensorSpot() {
        val g = GrabSettings(ctx)
        val sensor = Pt(250.0, 90.0)
        val top = g.grabSpot(screen, ppcm)
        // learnTop reports whether it accepted the hold.
        assertTrue(g.learnTop(fieldAt(top, sensor), top, screen, ppcm))
        assertEquals(1, g.stage)
        val far = g.farGrabSpot(screen)
        g.learnFar(fieldAt(far, sensor), far, screen, ppcm)
        assertEquals(2, g.stage)

        // A new instance sees what the first stored, which shows the values persist beyond the
        // object.
        val again = GrabSettings(ctx)
        assertEquals(-1, again.face)
        // Allows 1.0 of the strength to be lost in storage.
        assertEquals(g.strength!!, again.strength!!, 1.0)
        // The spot moves from the default to where the magnetometer is.
        assertEquals(0.0, (again.sensor(screen, ppcm) - sensor).length, 5.0)
        val cfg = MagnetConfig()
        again.apply(cfg, screen)
        assertEquals(-1, cfg.magnetFace)

        again.release()
        // Two fresh instances check that release cleared both the face and the stage.
        assertNull(GrabSettings(ctx).face)
        assertEquals(0, GrabSettings(ctx).stage)
    }
}
