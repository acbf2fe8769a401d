/*
 * Drives GrabActivity through BridgeRun.replay with dipole fields. The sequence is ambient at 0 s,
 * a 7 µT hold at 2 s, a full hold over the grab spot at 4 s, ambient at 6 s, a hold over the far
 * spot at 7 s, then ambient from 9 s. It checks four things: the stage stays 0 before 4 s, stage 2
 * arrives between 7 and 9 s, the activity finishes 2.5 s (±0.15) later, and a face and positive
 * strength were saved.
 */
package dev.libraries.magnetbridge

import dev.libraries.magnetkit.Pt
import dev.libraries.magnetkit.Vec3
import dev.libraries.magnetkit.dipoleField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GrabActivityTest {
    @Test fun teacherLearnsTheMagnetFromTwoHoldsAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val screen = ModelStream.screenDp(app)
        // 160 dpi is the mdpi density of the qualifier, where a dp is a pixel, giving about 63 dp
        // per cm.
        val ppcm = 160 / 2.54
        val grab = GrabSettings(app)
        val sensor = grab.sensor(screen, ppcm)
        val ambient = Vec3(22.0, -8.0, -41.0)
        // Screen y grows downward while field y grows upward, hence the minus. The magnet sits 2
        // cm above the screen.
        fun over(spot: Pt) = dipoleField(-1, 40000.0, Vec3((spot.x - sensor.x) / ppcm, -(spot.y - sensor.y) / ppcm, 2.0))
        val top = over(grab.grabSpot(screen, ppcm))
        val readings = listOf(0.0 to ambient,
            2.0 to ambient + top / (top.length / 7.0),   // 7 µT: below the threshold
            4.0 to ambient + top, 6.0 to ambient, 7.0 to ambient + over(grab.farGrabSpot(screen)), 9.0 to ambient, 13.0 to ambient)
        var learnedAt = -1.0
        var finishedAt = -1.0
        // realTime false skips the sleeps, so the 13 s of readings run as fast as the looper
        // allows.
        BridgeRun.replay(readings, grab = true, realTime = false) { t, activity ->
            if (t < 4.0) assertEquals(0, ModelStream.grab.stage)
            if (learnedAt < 0 && ModelStream.grab.stage == 2) learnedAt = t
            if (finishedAt < 0 && activity?.isFinishing == true) finishedAt = t
        }
        val saved = app.getSharedPreferences("bridge-grab", 0)
        assertEquals(-1, saved.getInt("face", 0))
        assertTrue(saved.getFloat("strength", 0f) > 0)
        assertTrue("$learnedAt", learnedAt in 7.0..9.0)
        assertEquals(2.5, finishedAt - learnedAt, 0.15)
    }
}
