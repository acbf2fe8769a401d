package dev.libraries.magnetkit

import android.content.Context

/** The loaded magnet model: the [locator], the [presence] gate, and the [tap] model. */
class MagnetModel private constructor(
    val version: String,
    val locator: MagnetLocator,
    val presence: MagnetPresence,
    val tap: MagnetTap,
) {
    companion object {
        /**
         * Volatile lets the unlocked first read see a model published by another thread.
         */
        @Volatile
        private var cached: MagnetModel? = null

        /** The bundled model (`Magnet.mfxl` in the assets), parsed once; null if absent or malformed. */
        fun bundled(context: Context): MagnetModel? =
            cached ?: synchronized(this) {
                // A failed load is not cached, so later calls retry it.
                cached
                    ?: runCatching { context.assets.open("Magnet.mfxl").use { it.readBytes() } }
                        .getOrNull()?.let { parse(it) }?.also { cached = it }
            }

        /** Parse the combined `.mfxl` container into the three inference primitives, or null. */
        fun parse(data: ByteArray): MagnetModel? {
            val header = MfxlNet.header(data) ?: return null
            if (header.optString("kind") != "magnet") return null
            val parts = header.optJSONArray("parts") ?: return null
            // Part offsets are counted from headerLength + 8.
            val start = MfxlNet.headerLength(data) + 8

            fun part(name: String): ByteArray? {
                // The first part with a matching name is used.
                for (i in 0 until parts.length()) {
                    val p = parts.getJSONObject(i)
                    if (p.optString("name") == name) {
                        val off = start + p.getInt("offset")
                        val len = p.getInt("length")
                        // A part running past the end of the data makes the lookup fail.
                        return if (off + len <= data.size) data.copyOfRange(off, off + len) else null
                    }
                }
                return null
            }

            // Any missing or malformed part makes the whole model null.
            val locator = MagnetLocator.parse(part("locator") ?: return null) ?: return null
            val presence = MagnetPresence.parse(part("presence") ?: return null) ?: return null
            val tap = MagnetTap.parse(part("tap") ?: return null) ?: return null
            return MagnetModel(header.optString("version", "1.0"), locator, presence, tap)
        }
    }
}
