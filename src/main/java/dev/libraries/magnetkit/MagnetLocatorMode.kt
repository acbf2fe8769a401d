package dev.libraries.magnetkit

/** Which locator backend is used. */
enum class MagnetLocatorMode {
    /** The trained network. */
    NETWORK,
    /** The analytic dipole model. */
    DIPOLE,
}
