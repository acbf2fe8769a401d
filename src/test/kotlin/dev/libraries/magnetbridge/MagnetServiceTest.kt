/*
 * Starts MagnetService under Robolectric and connects a real WebSocket client over loopback. It
 * feeds magnetometer readings step by step and checks streamed "m" frames, replies and gestures.
 * The cases are calibration frames, a 60 µT reading, hello, unparsable text, set-magnet with a
 * full and a short sensor array, a repeat start, calibrate by message and by notification action,
 * and a push gesture. It ends by binding the port itself to show that destroy released it.
 */
package dev.libraries.magnetbridge

import android.os.Looper
import dev.libraries.magnetkit.Vec3
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class MagnetServiceTest {
    /**
     * Registered when the test object is built, before the service starts.
     */
    private val magnetometer = BridgeRun.magnetometer()
    /**
     * The client's thread adds and the test thread polls, so a thread-safe queue is needed.
     */
    private val got = LinkedBlockingQueue<JSONObject>()
    private val ambient = Vec3(20.0, -5.0, -40.0)

    private fun host(): WebSocketClient {
        // Up to 50 tries 50 ms apart, about 2.5 s in all, because the server binds on its own
        // thread after startCommand returns.
        repeat(50) {
            val c = object : WebSocketClient(URI("ws://127.0.0.1:${MagnetService.PORT}")) {
                override fun onOpen(h: ServerHandshake) = Unit
                override fun onMessage(m: String) { got.add(JSONObject(m)) }
                override fun onClose(code: Int, reason: String?, remote: Boolean) = Unit
                override fun onError(ex: Exception) = Unit
            }
            if (c.connectBlocking()) return c
            Thread.sleep(50)
        }
        throw AssertionError("no server on port ${MagnetService.PORT}")
    }

    /** Feeds [field] to the magnetometer, 10 ms of the main looper a step, until a message matches [want] or [ms] pass. */
    private fun until(field: (Int) -> Vec3, ms: Int = 3000, want: (JSONObject) -> Boolean): JSONObject? {
        // Each 10 ms step sends a reading stamped t ms in nanoseconds, advances the looper and
        // sleeps 2 ms of real time for delivery. It then drains the queue. Messages that don't
        // match are discarded, so the next call sees only newer ones.
        for (t in 0 until ms step 10) {
            magnetometer(field(t), t * 1_000_000L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
            while (true) { val m = got.poll() ?: break; if (want(m)) return m }
        }
        return null
    }

    private fun JSONObject.type() = getString("type")
    /**
     * A reply is any message that is neither a frame nor a gesture.
     */
    private val reply = { m: JSONObject -> m.type() != "m" && m.type() != "gesture" }

    @Test fun bridgeStreamsFramesAndAnswersHosts() {
        val service = Robolectric.buildService(MagnetService::class.java).create().startCommand(0, 1)
        val host = host()
        val still = { _: Int -> ambient }
        // Waits first for a calibrating frame, then for a frame that is zeroed and no longer
        // calibrating.
        assertNotNull(until(still) { it.type() == "m" && it.getBoolean("cal") })
        assertNotNull(until(still) { it.type() == "m" && it.getBoolean("zeroed") && !it.getBoolean("cal") })
        // A magnet 60 µT strong, less the ambient field.
        val s = until({ ambient + Vec3(0.0, 35.0, 48.0) }) { it.type() == "m" && it.getDouble("s") > 59.0 }!!
        // Vec3(0, 35, 48) has a length of about 59.4, which both the s > 59 filter and the 1.0
        // tolerance accept.
        assertEquals(60.0, s.getDouble("s"), 1.0)

        host.send("""{"type":"hello"}""")
        val hello = until(still, want = reply)!!
        assertEquals("model-hello", hello.type())
        assertEquals(2, hello.getJSONArray("screenDp").length())
        assertEquals(0, hello.getInt("grabStage"))
        assertTrue(hello.getBoolean("model"))

        host.send("not json")
        // Unparsable text gets no reply within 300 ms.
        assertNull(until(still, 300, reply))

        host.send("""{"type":"set-magnet","face":-1,"strength":8000,"sensor":[200,70]}""")
        val set = until(still, want = reply)!!
        assertEquals(-1, set.getInt("face")); assertEquals(8000.0, set.getDouble("strength"), 0.01)
        // Setting the magnet directly moves the grab stage to 2.
        assertEquals(2, set.getInt("grabStage"))
        // A sensor array without two numbers leaves the learnt spot where it was.
        host.send("""{"type":"set-magnet","face":1,"strength":8000,"sensor":[10]}""")
        val short = until(still, want = reply)!!
        // The face changes to 1 while the sensor x stays at the earlier 200.
        assertEquals(1, short.getInt("face")); assertEquals(200.0, short.getJSONArray("sensorDp").getDouble(0), 0.01)

        // Started again while it runs, the bridge reloads what the teacher saved.
        GrabSettings(RuntimeEnvironment.getApplication()).release()
        // Taking the running path of onStartCommand reloads the released settings, so the stage
        // drops back to 0.
        service.startCommand(0, 2)
        assertEquals(0, ModelStream.grab.stage)

        host.send("""{"type":"calibrate"}""")
        assertNotNull(until(still) { it.type() == "m" && it.getBoolean("cal") })
        assertNotNull(until(still) { it.type() == "m" && !it.getBoolean("cal") })
        // So does the notification's "Calibrate" action.
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Calibrate" }
        // Replays the PendingIntent's saved intent, which carries ACTION_CALIBRATE, through
        // onStartCommand.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 3)
        assertNotNull(until(still) { it.type() == "m" && it.getBoolean("cal") })
        assertNotNull(until(still) { it.type() == "m" && !it.getBoolean("cal") })
        // Pushed in quickly: 10 µT to 400 µT in 0.2 s.
        val push = until({ t -> ambient + Vec3(0.0, 0.0, if (t < 500) 10.0 else 10.0 * Math.pow(40.0, minOf(1.0, (t - 500) / 200.0))) }) {
            it.type() == "gesture" && it.getString("g") == "push" }
        assertNotNull(push)

        host.close()
        service.destroy()
        // Binding the same address throws if the server still held it, so this checks that destroy
        // freed the port.
        ServerSocket(MagnetService.PORT, 1, InetAddress.getByName("127.0.0.1")).close()
    }
}
