package dev.libraries.magnetkit

/** Everything a screen needs to draw the zones / fan / scaler / interaction layer. */
data class MagnetReading(
    var available: Boolean = false,
    var calibrated: Boolean = false,
    var calibrating: Boolean = false,
    var tooClose: Boolean = false,
    // network presence output
    var presence: Double = 1.0,
    var offsetEstimate: Vec3 = Vec3.ZERO,
    // display fields
    var raw: Vec3 = Vec3.ZERO,
    var delta: Vec3 = Vec3.ZERO,
    var strength: Double = 0.0,
    var pull: Double = 0.0,
    var toward: Pt = Pt.ZERO,
    var polarity: Double = 1.0,
    var distance: Double = Double.POSITIVE_INFINITY,
    var moving: Boolean = false,
    var screenPosition: Pt? = null,
    var screenSpread: Double = 0.0,
    // Phone height above the surface; null until known.
    var height: Double? = null,
    // Vertical and lateral kinematics.
    var approachRate: Double = 0.0,
    var approachSpeed: Double = 0.0,
    var lateralVelocity: Pt = Pt.ZERO,
)
