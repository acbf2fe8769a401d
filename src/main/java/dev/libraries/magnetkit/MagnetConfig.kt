package dev.libraries.magnetkit

/**
 * Tunable settings for reading and interpreting the magnetometer.
 */
data class MagnetConfig(
    // --- cursor control ---
    var fullScale: Double = 60.0,
    var scale: Double = 10.0,
    var deadzone: Double = 3.0,
    var smoothing: Double = 0.06,
    var autoRecalibrate: Boolean = true,
    var poseTolerance: Double = 10.0,
    var settleSeconds: Double = 0.8,
    // --- screen geometry; null when unknown ---
    var sensorPosition: Pt? = null,
    var screenSize: Pt? = null,
    var distanceK: Double = 16.0,
    var pointsPerCm: Double = 62.99212598425197,
    // --- drift handling ---
    var driftSeconds: Double = 2.0,
    var driftThreshold: Double? = null,
    var steadyRezero: Boolean = true,
    var tooCloseStrength: Double = 2000.0,
    var presenceModel: Boolean = true,
    var tapModel: Boolean = true,
    // --- magnet locator ---
    var locatorEnabled: Boolean = false,
    var magnetStrength: Double? = null,
    var magnetFace: Int? = null,
    var locatorMode: MagnetLocatorMode = MagnetLocatorMode.NETWORK,
    var dipoleMaxHeight: Double? = 4.0,
    var deskPrior: Boolean = true,
    // --- gesture detector thresholds ---
    var gesturePushRate: Double = 5.0,
    var gesturePullRate: Double = 5.0,
    var gestureTapWindow: Double = 0.45,
    var gestureMinPull: Double = 0.2,
    var gestureSwipeSpeed: Double = 1500.0
)
