/*
 * Test helpers that build synthetic magnet fields and `.mfxl` containers, and feed a MagnetSource
 * through simulatedField at 50 Hz on one shared clock.
 */
package dev.libraries.magnetkit

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** The dipole formula: the field at the magnetometer of a magnet of [strength] and near pole [face] at [at] cm from it. */
fun dipoleField(face: Int, strength: Double, at: Vec3): Vec3 {
    val r = at.length
    // Unit vector from the magnet toward the sensor.
    val toSensor = -at / r
    val m = Vec3(0.0, 0.0, face.toDouble())
    // With u as that unit vector, the field is (3(m·u)u − m)·strength/r³. At (0,0,2) with face 1:
    // u = (0,0,−1), m·u = −1, and the result is (0,0,2)·strength/8, which is strength/4 along z.
    return (toSensor * (3 * m.dot(toSensor)) - m) * (strength / (r * r * r))
}

/** An `.mfxl` container: the magic, the header's length (u32, little-endian), the header, then [payload]. */
fun mfxl(header: String, payload: ByteArray): ByteArray {
    val h = header.toByteArray()
    // The length is written low byte first. For example, a 300-byte header gives 2C 01 00 00.
    return "MFXL".toByteArray() + ByteArray(4) { (h.size shr (8 * it)).toByte() } + h + payload
}

/**
 * One file-wide clock starting at 100 s, so time only moves forward across every hold in a test
 * run.
 */
private var t = 100.0

/** Holds [field] for [seconds] at 50 Hz, as ModelStream reads it; each field may depend on the time held. */
fun MagnetSource.hold(seconds: Double, field: (Double) -> Vec3): MagnetReading {
    for (i in 1..(seconds * 50).toInt()) {
        t += 0.02
        // The field function gets the time since this hold began, from 0.02 up to seconds.
        simulatedField = field(i * 0.02)
        reading(t)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // One more read at the same time returns the reading that the loop built up.
    return reading(t)
}
fun MagnetSource.hold(seconds: Double, field: Vec3) = hold(seconds) { field }
