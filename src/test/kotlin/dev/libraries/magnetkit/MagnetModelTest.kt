/*
 * Loads the bundled Magnet.mfxl asset and checks its parts. It rebuilds the container from the
 * asset's own header and payload, which parses, while dropping the tap part makes parsing fail. A
 * second test learns a magnet through GrabSettings and checks that each locator mode places it
 * about 3 cm right of the sensor spot.
 */
package dev.libraries.magnetkit

import dev.libraries.magnetbridge.GrabSettings
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MagnetModelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun bundledModelLoadsAndAContainerWithoutAPartDoesNot() {
        val model = MagnetModel.bundled(app)!!
        assertEquals(true, model.locator.takesFace)
        assertEquals(64, model.presence.short)
        assertEquals(64, model.tap.window)
        val data = app.assets.open("Magnet.mfxl").use { it.readBytes() }
        val header = MfxlNet.header(data)!!
        // The payload starts after the 4-byte magic, the 4-byte length and the header.
        val payload = data.copyOfRange(MfxlNet.headerLength(data) + 8, data.size)
        assertNotNull(MagnetModel.parse(mfxl(header.toString(), payload)))
        val parts = header.getJSONArray("parts")
        // Drops every part whose JSON text contains "tap".
        header.put("parts", JSONArray((0 until parts.length()).map { parts.get(it) }.filter { "tap" !in it.toString() }))
        assertNull(MagnetModel.parse(mfxl(header.toString(), payload)))
    }

    @Test fun sourceLocatesALearnedMagnetOnTheScreen() {
        val screen = Pt(411.0, 914.0)
        // Stores face −1, strength 5000 and sensor spot (200, 70) as if the teacher had learned
        // them.
        val grab = GrabSettings(app).apply { setLearned(-1, 5000.0, Pt(200.0, 70.0)) }
        val source = MagnetSource.get(app)
        val ambient = Vec3(20.0, -5.0, -40.0)
        for (mode in MagnetLocatorMode.values()) {
            grab.apply(source.config, screen)
            source.config.locatorMode = mode
            // The ambient field alone gives no screen position.
            assertNull(source.hold(1.0, ambient).screenPosition)
            // 3 cm to the right of the magnetometer, 1.5 cm above it.
            val r = source.hold(1.0, ambient + dipoleField(-1, 5000.0, Vec3(3.0, 0.0, 1.5)))
            val ppcm = source.config.pointsPerCm
            // Expects x = 200 + 3·ppcm at the sensor's y, within 1 cm.
            assertEquals("$mode", 0.0, (r.screenPosition!! - Pt(200.0 + 3 * ppcm, 70.0)).length, ppcm)
        }
    }
}
