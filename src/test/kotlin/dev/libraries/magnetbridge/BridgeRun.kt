/*
 * Replays a file of timed magnetometer readings into the app under Robolectric. readings parses
 * the file, and magnetometer registers a shadow sensor and returns a function that sends it
 * events. replay starts the service, and in grab mode GrabActivity, then walks 10 ms steps. Each
 * step sends the reading in force, advances the main looper and draws the activity. run() takes
 * the file and mode from system properties, while other tests call replay with realTime false and
 * a per-step callback to check state.
 */
package dev.libraries.magnetbridge

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import dev.libraries.magnetkit.Vec3
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

/**
 * The start of the app on this machine, kept out of the plain test run: Robolectric plays
 * Android and a file of readings plays the magnetometer (README):
 *     mvn -q test -Dtest=BridgeRun -Dreadings=stubs/readings-bridge.txt               (the bridge)
 *     mvn -q test -Dtest=BridgeRun -Dreadings=stubs/readings-grab.txt -Dgrab=true     (the teacher)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BridgeRun {
    @Test fun run() {
        // Fails with a usage message when the readings property is missing.
        val file = File(System.getProperty("readings") ?: error("give the readings: -Dreadings=FILE"))
        replay(readings(file), System.getProperty("grab") == "true", realTime = true, screens = File("target/screens"))
    }

    companion object {
        /** One reading a line, `t x y z` (s, µT); `#` starts a comment. */
        fun readings(file: File): List<Pair<Double, Vec3>> = file.readLines().mapIndexedNotNull { i, line ->
            val text = line.substringBefore('#').trim()
            // Blank and comment-only lines are dropped, but i still counts them, so an error names
            // the line number in the file.
            if (text.isEmpty()) return@mapIndexedNotNull null
            val v = text.split(Regex("\\s+")).map { it.toDoubleOrNull() }
            // Every kept line must be exactly four parseable numbers. For example "0.5 20 -5"
            // gives "FILE:3: not four numbers: 0.5 20 -5" when it is the third line.
            require(v.size == 4 && null !in v) { "$file:${i + 1}: not four numbers: $line" }
            v[0]!! to Vec3(v[1]!!, v[2]!!, v[3]!!)
        }

        /** A magnetometer added to Robolectric's SensorManager; returns what sends it a reading. */
        fun magnetometer(): (Vec3, Long) -> Unit {
            val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
            // The sensor is added to the shadow SensorManager, so the app under test can find a
            // magnetic-field sensor.
            val sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { shadowOf(sensors).addSensor(it) }
            // Coordinates are narrowed to Float for the event values. The timestamp is passed
            // through in nanoseconds.
            return { f, nanos -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(f.x.toFloat(), f.y.toFloat(), f.z.toFloat())).setTimestamp(nanos).build()) }
        }

        /**
         * Starts the app (the teacher as the launcher would, with the service that it asks for;
         * else the service as `am start-foreground-service` would), feeds [readings] to the
         * magnetometer at 100 Hz, each holding until the next one's time, draws the teacher's
         * window every frame, and at the end destroys both. [each] sees every step.
         */
        fun replay(readings: List<Pair<Double, Vec3>>, grab: Boolean, realTime: Boolean, screens: File? = null,
                   each: (Double, GrabActivity?) -> Unit = { _, _ -> }) {
            val app = RuntimeEnvironment.getApplication()
            val magnetometer = magnetometer()
            val teacher = if (!grab) null else Robolectric.buildActivity(GrabActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, GrabActivity::class.java)).setup()
            // From here on a frame that the teacher asks for waits for the clock, which the readings move on.
            ShadowChoreographer.setPaused(true)
            // In grab mode GrabActivity itself starts the service, so the intent it started is
            // taken from the shadow application. Otherwise the intent is built here.
            val intent = if (grab) shadowOf(app).nextStartedService else Intent(app, MagnetService::class.java)
            val service = Robolectric.buildService(MagnetService::class.java, intent).create().startCommand(0, 1)
            // readings.last() throws on an empty list, so the file must hold at least one reading.
            println("bridge: ws://127.0.0.1:${MagnetService.PORT}, ${readings.last().first} s of readings")
            val window = teacher?.get()?.window?.decorView
            // One bitmap the size of the decor view is reused for every drawn frame.
            val frame = window?.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888) }
            screens?.mkdirs()
            val started = System.nanoTime()
            var next = 0
            // One step per 10 ms up to the last reading's time. For example, a last time of 13.0
            // gives steps 0..1300 and t from 0.00 to 13.00.
            for (step in 0..(readings.last().first * 100).toInt()) {
                val t = step / 100.0
                // Advances to the latest reading whose time is at most t, so each reading holds
                // until the next one's time. With readings at 0 and 2 s, steps up to t 1.99 send
                // the first. Readings must be in time order.
                while (next + 1 < readings.size && readings[next + 1].first <= t) next++
                magnetometer(readings[next].second, step * 10_000_000L)
                // The main looper moves on with the wall clock, so that hosts are answered meanwhile.
                if (realTime) Thread.sleep(maxOf(0L, step * 10L - (System.nanoTime() - started) / 1_000_000))
                // Moves the looper clock one step, so work posted for that span runs, including
                // the paused frames.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                val activity = teacher?.get()
                // Draws every second step, that is every 20 ms, and stops once the activity is
                // finishing.
                if (activity != null && !activity.isFinishing && step % 2 == 0) {
                    // Clears to transparent, so nothing from the previous frame shows through.
                    frame!!.eraseColor(0)
                    window.draw(Canvas(frame))
                    // Saves one PNG per second of readings, named by the whole second. For
                    // example, step 300 writes grab-3.png.
                    if (screens != null && step % 100 == 0) {
                        File(screens, "grab-${step / 100}.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }
                each(t, activity)
            }
            // The activity is torn down first. Destroying the service then stops ModelStream and
            // the server.
            teacher?.pause()?.stop()?.destroy()
            service.destroy()
        }
    }
}
