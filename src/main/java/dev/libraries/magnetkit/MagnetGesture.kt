package dev.libraries.magnetkit

/** A gesture sensed from the magnet's field. */
sealed class MagnetGesture {
    /**
     * at is null when the tap position is unknown.
     */
    data class Tap(val at: Pt?) : MagnetGesture()                         // a tap, at a point if known

    /** A sweep in [direction] at [speed]. */
    data class Swipe(val direction: Pt, val speed: Double) : MagnetGesture()

    /** A push at [speed]. */
    data class Push(val speed: Double) : MagnetGesture()

    /** A pull away at [speed]. */
    data class PullAway(val speed: Double) : MagnetGesture()
}
