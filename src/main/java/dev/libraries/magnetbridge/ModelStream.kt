/*
 * Runs a main-thread loop that reads a MagnetSource about every 20 ms and sends each reading
 * through a callback as a JSON frame built by hand. Before each read, the loop re-applies the grab
 * settings to the source's config. Gestures go out through the same callback as they arrive. start
 * must run before onMessage or helloJson, because it is what sets grab. Host messages are posted
 * to the main looper, so they change settings in turn with the ticks. stop removes the pending
 * tick and the gesture listener and drops the callback.
 */
package dev.libraries.magnetbridge

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import dev.libraries.magnetkit.MagnetGesture
import dev.libraries.magnetkit.MagnetReading
import dev.libraries.magnetkit.MagnetSource
import dev.libraries.magnetkit.Pt
import org.json.JSONObject
import java.util.Locale

/**
 * Streams live [MagnetSource] readings and gestures to the host as JSON, applying the
 * grab settings to the source's config on every frame.
 */
object ModelStream {

    /**
     * Guards start and stop against repeated calls and stops the tick from posting itself again;
     * it is volatile so other threads see the change.
     */
    @Volatile var running = false
        private set
    /**
     * Null after stop, so a late gesture or frame is dropped by the safe call instead of being
     * sent.
     */
    private var sink: ((String) -> Unit)? = null
    private var source: MagnetSource? = null
    private var gestureId = 0
    @Volatile var last = MagnetReading()
        private set
    private val main = Handler(Looper.getMainLooper())
    /**
     * Target time for the next tick, in uptimeMillis, the clock that postAtTime expects.
     */
    private var nextAt = 0L
    private var lastContext: Context? = null

    var screen = Pt(0.0, 0.0)
        private set

    lateinit var grab: GrabSettings
        private set

    /**
     * The steps run in order: the sink is set before the gesture listener is added, and running
     * becomes true before the first tick is posted, since a tick returns at once while running is
     * false.
     */
    fun start(ctx: Context, send: (String) -> Unit) {
        if (running) return
        sink = send
        lastContext = ctx.applicationContext
        grab = GrabSettings(ctx)
        screen = screenDp(ctx)
        source = MagnetSource.get(ctx).also { it.attach() }
        // The id is kept so stop can remove this listener.
        gestureId = source!!.addGestureListener { g -> sink?.invoke(gestureJson(g)) }
        running = true
        nextAt = SystemClock.uptimeMillis()
        main.post(tick)
    }

    fun stop() {
        if (!running) return
        // Cleared first so a tick that still runs returns without posting itself again.
        running = false
        main.removeCallbacks(tick)
        source?.let { it.removeGestureListener(gestureId); it.detach() }
        sink = null
    }

    fun calibrate() { source?.calibrate() }

    /** Reloads the grab settings. */
    fun reloadGrab(ctx: Context) { grab = GrabSettings(ctx) }

    /**
     * Text that is not valid JSON is dropped with no reply, and unknown types are ignored.
     */
    fun onMessage(text: String, reply: (String) -> Unit) {
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        main.post {
            when (j.optString("type")) {
                "calibrate" -> source?.calibrate()
                "set-magnet" -> {
                    val arr = j.optJSONArray("sensor")
                    // A sensor array without two numbers is taken as no array: the spot stays.
                    val at = if (arr != null && !arr.optDouble(0).isNaN() && !arr.optDouble(1).isNaN()) Pt(arr.getDouble(0), arr.getDouble(1))
                             else grab.sensor(screen, 62.99212598425197)
                    // A missing face defaults to 1 and a missing strength defaults to 5000.
                    grab.setLearned(j.optInt("face", 1),
                                    j.optDouble("strength", 5000.0), at)
                    // The change goes to the config at once instead of waiting for the next tick,
                    // and the hello reply then echoes the new settings to the host.
                    source?.let { grab.apply(it.config, screen) }
                    lastContext?.let { reply(helloJson(it)) }
                }
                "hello" -> lastContext?.let { reply(helloJson(it)) }
            }
        }
    }

    /**
     * Divides the full display's pixel size by density, so 1080×2400 px at density 2.75 gives
     * about 392.7×872.7 dp.
     */
    fun screenDp(ctx: Context): Pt {
        val density = ctx.resources.displayMetrics.density.toDouble()
        val bounds: Rect = if (Build.VERSION.SDK_INT >= 30) {
            ctx.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        } else {
            val m = DisplayMetrics()
            @Suppress("DEPRECATION")
            ctx.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(m)
            Rect(0, 0, m.widthPixels, m.heightPixels)
        }
        return Pt(bounds.width() / density, bounds.height() / density)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val src = source ?: return
            grab.apply(src.config, screen)            // keep the model current as settings change
            // Seconds as a double, so 12,345,000,000 ns gives 12.345; the frame sends it back as
            // milliseconds.
            val now = SystemClock.elapsedRealtimeNanos() / 1e9
            val r = src.reading(now)
            last = r
            sink?.invoke(frameJson(r, now))
            // The ticks keep to a fixed 20 ms grid. If the schedule has fallen more than 100 ms
            // behind, it restarts from now instead of firing catch-up ticks: with nextAt 1000 and
            // now 1200, 1020 is below 1100, so nextAt becomes 1200.
            nextAt += 20                              // ~50 Hz
            if (nextAt < SystemClock.uptimeMillis() - 100) nextAt = SystemClock.uptimeMillis()
            main.postAtTime(this, nextAt)
        }
    }

    // ---- JSON (no dependencies) ----

    /**
     * Writes null for NaN or infinity, which JSON can't hold. It formats with Locale.ROOT so
     * decimals keep '.' in every locale.
     */
    private fun n(v: Double?): String = if (v == null || !v.isFinite()) "null" else String.format(Locale.ROOT, "%.3f", v)
    /**
     * A point becomes a two-element array, or null.
     */
    private fun p(v: Pt?): String = if (v == null) "null" else "[${n(v.x)},${n(v.y)}]"

    /**
     * The sensor spot uses the source's pointsPerCm, or the same fallback constant when there is
     * no source; "model" tells whether the source has a model.
     */
    fun helloJson(ctx: Context): String {
        val g = grab
        return "{\"type\":\"model-hello\",\"screenDp\":${p(screen)},\"density\":${n(ctx.resources.displayMetrics.density.toDouble())}," +
            "\"grabStage\":${g.stage},\"face\":${g.face ?: "null"},\"strength\":${n(g.strength)}," +
            "\"sensorDp\":${p(g.sensor(screen, source?.config?.pointsPerCm ?: 62.99212598425197))}," +
            "\"model\":${source?.model != null}}"
    }

    /**
     * Keys are kept short because this frame goes out on every tick; booleans are written bare and
     * every number goes through n.
     */
    private fun frameJson(r: MagnetReading, now: Double): String = buildString {
        append("{\"type\":\"m\",\"t\":"); append(n(now * 1000))
        append(",\"pos\":"); append(p(r.screenPosition))
        append(",\"sp\":"); append(n(r.screenSpread))
        append(",\"h\":"); append(n(r.height))
        append(",\"p\":"); append(n(r.presence))
        append(",\"pull\":"); append(n(r.pull))
        append(",\"tw\":"); append(p(r.toward))
        append(",\"pol\":"); append(n(r.polarity))
        append(",\"s\":"); append(n(r.strength))
        append(",\"d\":["); append(n(r.delta.x)); append(','); append(n(r.delta.y)); append(','); append(n(r.delta.z)); append(']')
        append(",\"dist\":"); append(n(r.distance))
        append(",\"as\":"); append(n(r.approachSpeed))
        append(",\"lv\":"); append(p(r.lateralVelocity))
        append(",\"tc\":"); append(r.tooClose)
        append(",\"cal\":"); append(r.calibrating)
        append(",\"zeroed\":"); append(r.calibrated)
        append(",\"u\":["); append(n(r.raw.x)); append(','); append(n(r.raw.y)); append(','); append(n(r.raw.z)); append("]}")
    }

    /**
     * Each gesture becomes a "gesture" message carrying its name in "g" and only that kind's own
     * fields.
     */
    private fun gestureJson(g: MagnetGesture): String = when (g) {
        is MagnetGesture.Tap -> "{\"type\":\"gesture\",\"g\":\"tap\",\"at\":${p(g.at)}}"
        is MagnetGesture.Push -> "{\"type\":\"gesture\",\"g\":\"push\",\"speed\":${n(g.speed)}}"
        is MagnetGesture.PullAway -> "{\"type\":\"gesture\",\"g\":\"pullAway\",\"speed\":${n(g.speed)}}"
        is MagnetGesture.Swipe -> "{\"type\":\"gesture\",\"g\":\"swipe\",\"dir\":${p(g.direction)},\"speed\":${n(g.speed)}}"
    }
}
