package dev.libraries.magnetbridge

import android.content.Context

import dev.libraries.magnetkit.MagnetConfig
import dev.libraries.magnetkit.MagnetDipole
import dev.libraries.magnetkit.Pt
import dev.libraries.magnetkit.Vec3

/**
 * The magnet's face and strength and the magnetometer's screen position,
 * learnt from two grab passes and kept in shared preferences.
 */
class GrabSettings(context: Context) {
    private val prefs = context.getSharedPreferences("bridge-grab", Context.MODE_PRIVATE)

    /** Learned face: +1 north, -1 south, null not yet learnt. */
    var face: Int? = prefs.getInt("face", 0).let { if (it == 0) null else it }
        private set
    /**
     * A stored value of 0 or below reads back as null.
     */
    var strength: Double? = prefs.getFloat("strength", 0f).toDouble().let { if (it > 0) it else null }
        private set
    var farDone = prefs.getBoolean("farDone", false)
        private set
    /** The magnetometer's screen position, learnt by holding the magnet on
     *  a ring. Null until learnt; [sensor] supplies a default until then. */
    var sensorSpot: Pt? = if (prefs.contains("sensorX"))
        Pt(prefs.getFloat("sensorX", 0f).toDouble(), prefs.getFloat("sensorY", 0f).toDouble()) else null
        private set

    /** 0 = nothing learnt, 1 = top done, 2 = both done. */
    val stage: Int get() = if (face == null) 0 else if (farDone) 2 else 1
    val ready: Boolean get() = stage == 2

    /** Where the magnetometer is — the learnt spot if we have it, else
     *  centred 1.1 cm below the top of the screen. */
    fun sensor(screen: Pt, ppcm: Double): Pt =
        sensorSpot ?: Pt(screen.x / 2, 1.1 * ppcm)

    /** Pass-1 "hold it here" spot: centred, 5 cm below the sensor. */
    fun grabSpot(screen: Pt, ppcm: Double): Pt =
        Pt(screen.x / 2, sensor(screen, ppcm).y + 5.0 * ppcm)

    /** Pass-2 "hold it over this ring": centred, 80% down the screen. */
    fun farGrabSpot(screen: Pt): Pt = Pt(screen.x / 2, screen.y * 0.8)

    /** The teacher for the current pass: with a top reading on record the
     *  far pass only accepts readings below 0.4 of its length. */
    fun grabState(): GrabState {
        val top = topField
        return if (stage == 1 && top != null)
            GrabState(threshold = 4.0, ceiling = top.length * 0.4)
        else
            GrabState(threshold = if (stage == 1) 4.0 else 8.0)
    }

    /**
     * Kept in memory only. After the object is recreated, the far pass runs with no ceiling and
     * leaves the sensor spot unchanged.
     */
    private var topField: Vec3? = null   // kept for the far pass
    private var topSpot: Pt? = null

    /**
     * The offset is in cm. The y sign is flipped so that positive b points up the screen.
     */
    private fun offset(p: Pt, s: Pt, ppcm: Double): Pair<Double, Double> =
        Pair((p.x - s.x) / ppcm, -(p.y - s.y) / ppcm)

    /** Pass 1: solve face + strength from the reading at the grab spot.
     *  False (nothing saved) if no fit is found. */
    fun learnTop(field: Vec3, spot: Pt, screen: Pt, ppcm: Double): Boolean {
        val (a, b) = offset(spot, sensor(screen, ppcm), ppcm)
        val (f, kTop) = MagnetDipole.learn(field, a, b) ?: return false
        face = f; strength = kTop; topField = field; topSpot = spot; farDone = false
        save()
        return true
    }

    /** Pass 2: strength from the far reading. With the top pass on record,
     *  four rounds of locating the magnet from the top reading move the
     *  sensor spot and re-measure the strength. Without a strength the far
     *  pass is skipped. */
    fun learnFar(field: Vec3, spot: Pt, screen: Pt, ppcm: Double) {
        var s = sensor(screen, ppcm)
        val (x, y) = offset(spot, s, ppcm)
        // If the strength can't be fitted, the pass is marked done and the stored strength is left
        // as it was.
        var kFar = MagnetDipole.strength(field, x, y) ?: return skipFar()
        val f = face; val top = topField; val topAt = topSpot
        if (f != null && top != null && topAt != null) {
            repeat(4) {
                val p = MagnetDipole.locate(top, f, kFar, 4.0) ?: return@repeat
                // This inverts offset(): it is the sensor spot that would put the top grab spot at
                // offset p.first.
                val next = Pt(topAt.x - p.first.x * ppcm, topAt.y + p.first.y * ppcm)
                // Ignore spots off the screen or below its upper part
                if (next.x < -20 || next.x > screen.x + 20 || next.y < -40 || next.y > screen.y * 0.45) return@repeat
                s = next
                val (fx, fy) = offset(spot, s, ppcm)
                kFar = MagnetDipole.strength(field, fx, fy) ?: kFar
            }
            // Saved even when every round was rejected. In that case the default spot is saved.
            sensorSpot = s
        }
        strength = kFar; farDone = true; save()
    }

    fun skipFar() { farDone = true; save() }

    /** Set face, strength and sensor spot directly, as if both passes
     *  were done. Saved like a learnt value. */
    fun setLearned(f: Int, k: Double, spot: Pt) {
        // The sign is normalised to ±1 so a learnt face is never stored as 0.
        face = if (f < 0) -1 else 1; strength = k; sensorSpot = spot
        farDone = true; topField = null; save()
    }

    /** Forget the learned face and the far pass. */
    fun release() { face = null; farDone = false; topField = null; save() }

    fun apply(cfg: MagnetConfig, screen: Pt) {
        cfg.screenSize = screen
        cfg.sensorPosition = sensor(screen, cfg.pointsPerCm)
        cfg.magnetFace = face
        cfg.magnetStrength = strength
        cfg.locatorEnabled = true
    }

    /**
     * The sensorX and sensorY keys are never removed, so a learnt spot survives release().
     */
    private fun save() {
        prefs.edit()
            .putInt("face", face ?: 0)
            .putFloat("strength", (strength ?: 0.0).toFloat())
            .putBoolean("farDone", farDone)
            .apply { sensorSpot?.let { putFloat("sensorX", it.x.toFloat()); putFloat("sensorY", it.y.toFloat()) } }
            .apply()
    }
}
