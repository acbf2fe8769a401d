/*
 * Checks MagnetDipole against fields made by dipoleField, MfxlNet parsing and forward passes, and
 * the part parsers' layout checks and history waits. The containers come from mfxl.
 */
package dev.libraries.magnetkit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.exp

class MagnetMathTest {
    @Test fun dipoleLearnsAndLocatesTheMagnetThatMadeTheField() {
        val at = Vec3(3.0, 1.0, 1.6)
        val b = dipoleField(-1, 20000.0, at)
        // learn takes the field and the magnet's x and y offset, and returns the face and
        // strength.
        val (face, k) = MagnetDipole.learn(b, at.x, at.y)!!
        assertEquals(-1, face)
        assertEquals(20000.0, k, 200.0)
        val (p, _) = MagnetDipole.locate(b, -1, 20000.0)!!
        assertEquals(0.0, (p - at).length, 0.05)
        // Told the other face, the bearing turns half a circle.
        assertEquals(-at.x, MagnetDipole.locate(b, +1, 20000.0)!!.first.x, 0.5)
        assertNull(MagnetDipole.locate(Vec3.ZERO, -1, 20000.0))
    }

    @Test fun dipoleStrengthIsNullAtTheSensorFloorOrOnTheSensor() {
        val at = Vec3(3.0, 0.0, 2.4)
        assertEquals(30000.0, MagnetDipole.strength(dipoleField(1, 30000.0, at), 3.0, 0.0)!!, 1.0)
        assertNull(MagnetDipole.strength(Vec3.ZERO, 3.0, 0.0))
        assertNull(MagnetDipole.strength(Vec3(0.0, 0.0, 50.0), 0.3, 0.0))
    }

    /**
     * Each 16-bit half goes out low byte first.
     */
    private fun net(kind: String, halves: IntArray) =
        mfxl("""{"kind":"$kind","layers":[{"in":2,"out":2,"act":"silu"},{"in":2,"out":1}]}""",
            ByteArray(halves.size * 2) { (halves[it / 2] shr (8 * (it % 2))).toByte() })

    // f16: 1.0 = 0x3C00, 0.5 = 0x3800, -1.0 = 0xBC00, 2.0 = 0x4000, 0 = 0
    private val weights = intArrayOf(
        0x3C00, 0x3C00, 0x3800, 0xBC00, /* b */ 0, 0x3C00,   // layer 1: w = [[1, 1], [0.5, -1]], b = [0, 1]
        0x4000, 0xBC00, /* b */ 0x3800)                      // layer 2: w = [[2, -1]], b = [0.5]

    @Test fun mfxlNetParsesAndForwardsWithSilu() {
        val n = MfxlNet.parse(net("tap", weights), "tap")!!
        assertEquals(2, n.inputs); assertEquals(1, n.outputs)
        fun silu(a: Double) = a / (1 + exp(-a))
        // Layer 1 on (1, 0.5) gives (1+0.5+0, 0.5−0.5+1) = (1.5, 1.0), then silu. The last layer
        // names no activation and is taken as linear, giving 2·silu(1.5) − silu(1.0) + 0.5.
        val want = 2 * silu(1.5) - silu(1.0) + 0.5
        assertEquals(want, n.forward(floatArrayOf(1f, 0.5f))[0].toDouble(), 1e-5)
    }

    @Test fun mfxlNetRejectsWrongMagicKindOrTruncatedWeights() {
        val good = net("tap", weights)
        assertNotNull(MfxlNet.parse(good))
        // The first magic byte is changed.
        assertNull(MfxlNet.parse(good.copyOf().also { it[0] = 'X'.code.toByte() }))
        assertNull(MfxlNet.parse(good, "presence"))
        // The weights are one byte short.
        assertNull(MfxlNet.parse(good.copyOf(good.size - 1), "tap"))
    }

    @Test fun partsRejectALayoutThatDisagreesWithTheirNetAndWaitForHistory() {
        fun part(header: String, inputs: Int, outputs: Int) =
            mfxl("""{$header,"layers":[{"in":$inputs,"out":$outputs}]}""", ByteArray((inputs + 1) * outputs * 2))
        // A locator without a kind parses, but versions 4 and 2 do not.
        assertNotNull(MagnetLocator.parse(part(""""version":3""", 7, 6)))
        assertNull(MagnetLocator.parse(part(""""kind":"locator","version":4""", 7, 6)))
        assertNull(MagnetLocator.parse(part(""""kind":"locator","version":2""", 7, 6)))
        val presence = MagnetPresence.parse(part(""""kind":"presence"""", 236, 4))!!
        // With fewer than 200 frames, presence gives the fixed 1.0 and a zero vector. From 200
        // frames the all-zero net answers 0.5.
        assertEquals(1.0 to Vec3.ZERO, presence.evaluate(List(199) { Vec3(0.0, 0.0, 50.0) }))
        assertEquals(0.5, presence.evaluate(List(200) { Vec3(0.0, 0.0, 50.0) }).first, 1e-6)
        assertNull(MagnetPresence.parse(part(""""kind":"presence","context":2""", 236, 4)))
        val tap = MagnetTap.parse(part(""""kind":"tap"""", 257, 1))!!
        // Tap likewise answers 0.0 below 64 frames and 0.5 from 64.
        assertEquals(0.0, tap.evaluate(List(63) { Vec3.ZERO }), 0.0)
        assertEquals(0.5, tap.evaluate(List(64) { Vec3.ZERO }), 1e-6)
        assertNull(MagnetTap.parse(part(""""kind":"tap","window":32""", 257, 1)))
    }
}
