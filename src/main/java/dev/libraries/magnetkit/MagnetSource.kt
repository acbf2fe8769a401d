package dev.libraries.magnetkit

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray

/**
 * Reads, calibrates, and models the phone's magnetometer, and fans processed
 * readings out to any number of features. Singleton - [get] returns the one
 * instance.
 */
class MagnetSource private constructor(private val app: Context) : SensorEventListener {

    companion object {
        private const val CAL_DURATION = 0.35
        private const val SETTLE_DELAY = 0.25
        private const val ZEROS_KEY = "zeros"

        @Volatile private var instance: MagnetSource? = null
        /**
         * This is double-checked locking on the volatile field. The application context keeps the
         * singleton from holding an Activity.
         */
        fun get(context: Context): MagnetSource = instance ?: synchronized(this) {
            instance ?: MagnetSource(context.applicationContext).also { instance = it }
        }
    }

    /** Tunables (see `MagnetConfig`). */
    var config = MagnetConfig()

    // Hooks that replace the raw hardware sensors for tests (synthesized
    // fields); normally null. `simulatedField` stands in for the raw readings;
    // `simulatedAmbient` for the ambient field seen during calibration.
    var simulatedField: Vec3? = null
    var simulatedAmbient: Vec3? = null

    /**
     * Diagnostic/test hook: when true, the zero baseline is frozen - no
     * drift correction, no phantom re-zero, no snap-onto-zero. Lets an outer
     * harness apply its own policy on top.
     */
    var holdBaseline: Boolean = false

    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val magSensor =
        sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
            ?: sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val poseSensor = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val gyroSensor = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /** The bundled neural-engine model, loaded on first use; may be null. */
    val model: MagnetModel? by lazy { MagnetModel.bundled(app) }

    @Volatile private var latestRaw: Vec3? = null
    /** Game rotation vector as quaternion (w, x, y, z). */
    @Volatile private var latestPose: FloatArray? = null
    @Volatile private var gyroRate = 0.0
    private var subscribers = 0
    private var smoothed: Vec3? = null
    private var lastT = 0.0

    // Baseline calibration
    private var baseline: Vec3? = null
    private var calPose: FloatArray? = null
    private var calStart = -1.0
    private var calSum = Vec3.ZERO
    private var calCount = 0
    private var stillSince = -1.0

    // Orientation-independence
    private var lastSign = 1.0
    private var lastToward = Pt.ZERO
    private var lastPolarity = 1.0

    // Spatial estimate
    private val targets = ArrayDeque<Pair<Double, Pt>>() // (t, screen point)
    private val lnHistory = ArrayDeque<Triple<Double, Double, Double>>() // (t, ln strength, distance estimate)
    private var motionRate = 0.0 // smoothed d(ln strength)/dt
    private var located: Pt? = null // smoothed locator position
    private var locatedDistance: Double? = null

    // Phantom suppression. `zeroBeforePhantom` snapshots the zero before a
    // phantom was absorbed into it, so it can be reinstated when the field
    // returns there. `overloadedAt` is the latest overload instant;
    // `leftoverWatchUntil` is how long a steady field after an overload may be
    // treated as a leftover.
    private var zeroBeforePhantom: Vec3? = null
    private var zeroBeforePhantomAt = 0.0
    private var overloadedAt: Double? = null
    private var overloadAt = -10.0
    private var overloadPeak = 0.0
    private var leftoverWatchUntil = -10.0
    private val recent = ArrayDeque<Pair<Double, Vec3>>() // (t, smoothed) for zero vetting
    private var quietSince = -1.0
    private var phantomSince = -1.0

    // Known-zero library (persisted): newest last, bounded. `prefs` must be
    // declared before `knownZeros`, whose initializer reads it.
    private val prefs: SharedPreferences = app.getSharedPreferences("magnetkit", Context.MODE_PRIVATE)
    private val knownZeros: MutableList<Pair<Vec3, Double>> = loadZeros()

    // Gesture detection
    private val posHistory = ArrayDeque<Pair<Double, Pt>>()
    private val pullHistory = ArrayDeque<Pair<Double, Double>>()
    private var lastPushT = -10.0
    private var lastPullT = -10.0
    private var lastSwipeT = -10.0
    private var pushed = false
    private val listeners = mutableMapOf<Int, (MagnetGesture) -> Unit>()
    private var nextListenerId = 1
    private val main = Handler(Looper.getMainLooper())

    /** Whether this device has a magnetometer at all. */
    val isSensorAvailable: Boolean get() = magSensor != null

    // Presence classifier
    private val recentSize = ArrayDeque<Pair<Double, Double>>()
    private val rawHistory = ArrayList<Pair<Double, Vec3>>() // (t, raw) for the model windows
    private var presence = 1.0 // smoothed P(magnet near)
    private var offsetEstimate = Vec3.ZERO
    private var presenceAt = 0.0

    // Tap classifier
    private var lastTapT = -10.0
    private var tapP = 0.0
    private var tapAt = 0.0
    private var tapHigh = false
    private val tapPoints = ArrayDeque<Triple<Double, Pt, Double>>() // (t, pos, strength)

    /** Latest reading, memoized per frame time. */
    private var cached = MagnetReading()
    private var cachedNow = -1.0

    /**
     * Sensors are reference-counted, and only the first attach registers them. Rates are in
     * microseconds: 10000 is 100 Hz and 16000 is 62.5 Hz.
     */
    fun attach() {
        subscribers += 1
        if (subscribers != 1) return
        magSensor?.let {
            sensors.registerListener(this, it, 10000)
        }
        poseSensor?.let {
            sensors.registerListener(this, it, 16000)
        }
        gyroSensor?.let {
            sensors.registerListener(this, it, 16000)
        }
        if (baseline == null) calibrate()
    }

    fun detach() {
        // The count is clamped so an unmatched detach cannot go negative and block the next
        // attach.
        subscribers = max(0, subscribers - 1)
        if (subscribers != 0) return
        sensors.unregisterListener(this)
        // Smoothing is cleared so the next attach starts from the first raw sample, not a stale
        // one.
        smoothed = null
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, Sensor.TYPE_MAGNETIC_FIELD ->
                latestRaw = Vec3(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())
            // This is the gyro magnitude in rad/s, compared against 0.12 below as "still".
            Sensor.TYPE_GYROSCOPE -> gyroRate = sqrt(
                (e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]).toDouble()
            )
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                // A fresh array per event means readers never see one that is being written.
                val q = FloatArray(4)
                SensorManager.getQuaternionFromVector(q, e.values)
                latestPose = q
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // Gesture listeners
    /**
     * Register a callback fired on the main thread for every gesture (Push,
     * PullAway, Tap, Swipe). @return a token for [removeGestureListener].
     */
    fun addGestureListener(l: (MagnetGesture) -> Unit): Int {
        val id = nextListenerId++
        listeners[id] = l
        return id
    }

    fun removeGestureListener(id: Int) { listeners.remove(id) }

    /**
     * The listeners are copied now, so adds or removals before the post runs do not change who is
     * called. Callbacks run on the main thread.
     */
    private fun fire(g: MagnetGesture) {
        val ls = listeners.values.toList()
        main.post { ls.forEach { it(g) } }
    }

    // Baseline
    /** Start capturing the current field as the zero offset. */
    fun calibrate() {
        zeroBeforePhantom = null
        // -1 means "not calibrating" and 0 means "start on the next frame", where compute()
        // replaces it with the frame time. Any positive value is the real start.
        calStart = 0.0 // written at the first calibration frame
        calSum = Vec3.ZERO
        calCount = 0
    }

    // Known-zero library
    /** Previously adopted zeros, oldest first (kept for 48 hours). */
    private fun loadZeros(): MutableList<Pair<Vec3, Double>> {
        val now = System.currentTimeMillis() / 1000.0
        val out = mutableListOf<Pair<Vec3, Double>>()
        // Unparseable stored data yields an empty library.
        val a = runCatching { JSONArray(prefs.getString(ZEROS_KEY, "[]")) }.getOrNull() ?: return out
        for (i in 0 until a.length()) {
            val e = a.optJSONArray(i) ?: continue
            if (e.length() != 4) continue
            // Entries without exactly 4 numbers, or older than 48 hours, are dropped.
            if (now - e.getDouble(3) < 48 * 3600.0) out.add(Vec3(e.getDouble(0), e.getDouble(1), e.getDouble(2)) to e.getDouble(3))
        }
        return out
    }

    private fun rememberZero(z: Vec3) {
        val now = System.currentTimeMillis() / 1000.0
        // Zeros within 2 of the new one, or older than 172800 s (48 h), are replaced. At most the
        // 6 newest are kept.
        knownZeros.removeAll { (it.first - z).length < 2.0 || now - it.second > 172800.0 }
        knownZeros.add(z to now)
        while (knownZeros.size > 6) knownZeros.removeAt(0)
        val a = JSONArray()
        knownZeros.forEach { a.put(JSONArray(listOf(it.first.x, it.first.y, it.first.z, it.second))) }
        prefs.edit().putString(ZEROS_KEY, a.toString()).apply()
    }

    /** Map sensor-frame coordinates to screen-point space: flip Y, keep X. */
    private fun screenVector(x: Double, y: Double): Pt = Pt(x, -y)

    /**
     * Spatial estimate: the engine's position (cm) and spread (cm), blended
     * with the desk-placement prior when that is enabled and applies.
     */
    private fun locate(d: Vec3, c: MagnetConfig): Pair<Vec3, Double>? {
        val engine = engineLocate(d, c)
        val desk = if (c.deskPrior) deskPlacement(d, c) else null
        return if (desk == null) engine
        else if (engine == null) desk.first to desk.second
        else {
            val w = desk.third
            (engine.first * (1 - w) + desk.first * w) to
                (engine.second * (1 - w) + desk.second * w)
        }
    }

    /**
     * Desk-placement prior: for a mostly axial read from the magnet's away
     * face, place the magnet on the plane beside the screen (above it, below
     * it, or to the side the field points) at the range implied by the
     * strength. Needs magnetFace, sensorPosition and screenSize, else null.
     * @return Triple(position, spread, prior weight 0..1).
     */
    private fun deskPlacement(d: Vec3, c: MagnetConfig): Triple<Vec3, Double, Double>? {
        val face = c.magnetFace ?: return null
        val sp = c.sensorPosition ?: return null
        val sc = c.screenSize ?: return null
        val nb = d.length
        if (nb <= 1e-6) return null
        val sgn = if (face < 0) -1.0 else 1.0
        // The axial component must point against the face sign, otherwise there is no prior.
        if (d.z * sgn >= 0) return null
        val bPerp = sqrt(d.x * d.x + d.y * d.y)
        val xCol = bPerp / nb
        // The weight is 1 when the in-plane share is 0.15 or less and 0 at 0.30. Example: 0.2
        // gives 0.67.
        val w = min(1.0, max(0.0, (0.30 - xCol) / 0.15))
        if (w <= 0) return null
        // The range is the cube root of strength over field. Example: 30000 / 30 = 1000 gives 10
        // cm.
        val r = ((c.magnetStrength ?: 30000.0) / nb).pow(1.0 / 3.0)
        if (bPerp <= 1e-6) return null
        val xdir = (d.x * sgn) / bPerp
        val ydir = (d.y * sgn) / bPerp
        val pc = c.pointsPerCm
        val xMin = -sp.x / pc
        val xMax = (sc.x - sp.x) / pc
        val top = sp.y / pc
        val gap = 1.5 // cm beyond the screen edge
        val inRow = ydir > 0.85
        val inFlank = ydir < -0.85
        var cx: Double
        var cy: Double
        if (inRow) {
            cy = top + gap
            // When the range cannot reach the row above the screen, the magnet is put straight out
            // at r.
            if (r <= cy) { cy = r; cx = 0.0 }
            else { cx = (if (xdir >= 0) 1.0 else -1.0) * sqrt(r * r - cy * cy) }
        } else if (inFlank) {
            cx = xdir * r; cy = ydir * r
        } else {
            val side = if (xdir >= 0) 1.0 else -1.0
            cx = if (side > 0) xMax + gap else xMin - gap
            if (r <= abs(cx)) { cx = side * r; cy = 0.0 }
            else { cy = -sqrt(r * r - cx * cx) }
        }
        // Example: r = 10 cm gives a spread of 1.8 cm.
        return Triple(Vec3(cx, cy, 0.5), 0.15 * r + 0.30, w)
    }

    /** The location engine without the prior: dipole model when configured, else the model's locator. */
    private fun engineLocate(d: Vec3, c: MagnetConfig): Pair<Vec3, Double>? {
        val face = c.magnetFace
        if (c.locatorMode == MagnetLocatorMode.DIPOLE && face != null) {
            MagnetDipole.locate(d, face, c.magnetStrength ?: 30000.0, c.dipoleMaxHeight)?.let { (p, inPlane) ->
                val rh = sqrt(p.x * p.x + p.y * p.y)
                // Spread grows with range and, for weak in-plane bearing, with lateral offset.
                val sigma = min(1.2, 0.12 / max(0.05, inPlane))
                return p to (p.length * 0.12 + 0.30 + rh * sigma)
            }
        }
        val m = model ?: return null
        return m.locator.locate(d, c.magnetStrength, c.magnetFace)
    }

    // Processing
    /** The current reading, memoized per [now] so engines agree on one sample. */
    fun reading(now: Double): MagnetReading {
        // Exact equality is used, so callers must pass the identical frame time to share a sample.
        if (now == cachedNow) return cached
        cachedNow = now
        cached = compute(now)
        return cached
    }

    /**
     * n samples at `hz`, ending now, as deltas from [zero].
     */
    private fun resample(now: Double, n: Int, hz: Double, zero: Vec3): List<Vec3> {
        val h = ArrayList<Vec3>(n)
        var j = 0
        for (i in 0 until n) {
            val tk = now - (n - 1 - i) / hz
            // This is sample-and-hold: each slot takes the newest raw sample at or before tk.
            // Slots earlier than the history reuse the oldest sample. rawHistory is never empty
            // here, because the current frame was appended first.
            while (j + 1 < rawHistory.size && rawHistory[j + 1].first <= tk) j += 1
            h.add(rawHistory[j].second - zero)
        }
        return h
    }

    private fun compute(now: Double): MagnetReading {
        val out = MagnetReading()
        val raw = simulatedField ?: latestRaw ?: return out
        out.available = true
        out.raw = raw
        val c = config
        // dt is clamped to 1–100 ms so a stall cannot jump the filters. The first frame assumes 60
        // Hz.
        val dt = if (lastT > 0) min(0.1, max(0.001, now - lastT)) else 1.0 / 60.0
        lastT = now

        val prev = smoothed ?: raw
        // This is first-order smoothing with alpha = 1 - exp(-dt/tau). Example: dt 1/60 s and
        // smoothing 0.05 s give alpha ≈ 0.28.
        val s = prev + (raw - prev) * (1 - exp(-dt / max(0.005, c.smoothing)))
        smoothed = s

        // Calibration in progress: average the ambient field after a settle
        // delay and adopt the mean at SETTLE_DELAY + CAL_DURATION.
        if (calStart >= 0) {
            if (calStart == 0.0) calStart = now
            out.calibrating = true
            out.calibrated = baseline != null
            val age = now - calStart
            if (age >= SETTLE_DELAY) {
                // While simulating, the ambient override is averaged in place of the synthetic
                // field if it is set.
                calSum += (if (simulatedField != null) simulatedAmbient else null) ?: raw
                calCount += 1
            }
            // The calCount > 0 check keeps the mean from dividing by zero if no frame fell inside
            // the averaging window.
            if (age >= SETTLE_DELAY + CAL_DURATION && calCount > 0) {
                val b = calSum / calCount
                baseline = b
                overloadedAt = null
                if (simulatedField == null) rememberZero(b) // simulated adoptions are not persisted
                smoothed = b // a fresh zero must not inherit filter inertia
                calPose = latestPose?.copyOf()
                calStart = -1.0
                stillSince = -1.0
            }
            return out
        }
        // There is no zero and no calibration is running, so one is started, and this frame
        // reports uncalibrated.
        if (baseline == null) {
            calibrate()
            return out
        }

        out.calibrated = true

        // Pose-change recalibration: once the phone has rotated past the
        // tolerance and the gyro has read still for settleSeconds, re-capture
        // the zero.
        val cp = calPose
        val lp = latestPose
        if (simulatedField == null && c.autoRecalibrate && cp != null && lp != null) {
            // The absolute value is needed because q and -q are the same rotation, and the
            // rotation angle between the poses is 2·acos(|dot|). Clamping to 1 stops float
            // rounding from sending acos a value above 1, which would give NaN. Example: dot
            // 0.9962 gives about 10°.
            val dot = abs(cp[0] * lp[0] + cp[1] * lp[1] + cp[2] * lp[2] + cp[3] * lp[3]).toDouble()
            val rotDeg = 2 * acos(minOf(1.0, dot)) * 180 / PI
            if (rotDeg > c.poseTolerance) {
                out.moving = true
                if (gyroRate < 0.12) {
                    if (stillSince < 0) stillSince = now
                    if (now - stillSince > c.settleSeconds) calibrate()
                } else {
                    stillSince = -1.0
                }
            } else {
                stillSince = -1.0
            }
        }

        // Zero vetting: the spread of the smoothed field over 0.8 s decides
        // whether the field is still enough to move the zero.
        recent.addLast(now to s)
        while (recent.isNotEmpty() && now - recent.first().first > 0.80) recent.removeFirst()
        var zero = baseline!!

        // Reinstate the pre-phantom zero when the field settles back on it
        // within two minutes.
        val zb = zeroBeforePhantom
        if (zb != null) {
            if (now - zeroBeforePhantomAt > 120.0) zeroBeforePhantom = null
            else if ((s - zb).length < max(2.0, (zb - zero).length * 0.05)) {
                zero = zb
                baseline = zb
                zeroBeforePhantom = null
            }
        }

        val smoothedStrength = (s - zero).length
        // By default the threshold is 8% of fullScale, but at least 5. Example: fullScale 100
        // gives 8.
        val weak = smoothedStrength < (c.driftThreshold ?: max(5.0, c.fullScale * 0.08))
        if (smoothedStrength > c.tooCloseStrength) {
            overloadPeak = max(overloadPeak, smoothedStrength)
            overloadAt = now
            overloadedAt = now
        } else if (overloadPeak > 0) {
            // If the field falls below 15% of the overload peak within 20 s, the next 10 s are
            // watched for a steady leftover. The peak is cleared either way.
            if (smoothedStrength < overloadPeak * 0.15 && now - overloadAt < 20) {
                leftoverWatchUntil = now + 10
                overloadPeak = 0.0
            } else if (now - overloadAt > 20) {
                overloadPeak = 0.0
            }
        }
        var devMax = Double.POSITIVE_INFINITY
        // With fewer than 4 samples devMax stays infinite, so no zero-moving branch below can run.
        if (recent.size >= 4) {
            var mean = Vec3.ZERO
            for ((_, p) in recent) mean += p
            mean /= recent.size
            devMax = recent.maxOf { (it.second - mean).length }
        }

        // Presence classifier + tap window share the raw history.
        val prs = if (c.presenceModel) model?.presence else null
        val tap = if (c.tapModel) model?.tap else null
        if (prs != null || tap != null) {
            rawHistory.add(now to raw)
            // The history covers the longer model window, in seconds. Example: a tap window of 32
            // at 100 Hz keeps 0.82 s.
            val keep = max(if (prs != null) prs.window + 1.0 else 0.0,
                if (tap != null) tap.window / tap.hz + 0.5 else 0.0)
            // The sample just added always passes the test, so cut is never -1. It is 0 when
            // nothing has aged out.
            val cut = rawHistory.indexOfFirst { now - it.first <= keep }
            if (cut > 0) rawHistory.subList(0, cut).clear()
        }
        if (tap != null && now - tapAt >= 0.02) {
            tapAt = now
            tapP = tap.evaluate(resample(now, tap.window, tap.hz, zero))
        } else if (tap == null) tapP = 0.0

        if (prs != null) {
            if (now - presenceAt >= 1.0 / 30) {
                presenceAt = now
                val h = resample(now, (prs.window * prs.hz).toInt(), prs.hz, zero)
                val sizeNow = (raw - zero).length
                recentSize.addLast(now to sizeNow)
                while (recentSize.isNotEmpty() && now - recentSize.first().first > 10.0) recentSize.removeFirst()
                val peakSize = recentSize.maxOf { it.second }
                // After a collapse from the recent peak, the model also gets
                // the time since the last overload.
                val collapsing = peakSize - sizeNow > max(15.0, peakSize * 0.12)
                val since = if (collapsing) overloadedAt?.let { now - it } else null
                val pv = prs.evaluate(h, since)
                // Presence moves about 28% of the way toward each model output, with at most about
                // 30 updates per second.
                presence += (pv.first - presence) * (1 - exp(-1.0 / 3.0))
                offsetEstimate = pv.second
            }
        } else {
            presence = 1.0
        }

        // Snap-onto-known-zero when a still field sits on a remembered zero.
        var snapZero = false
        // Snapping needs a clearly non-weak, very still field (spread under 1.5) within 2.5 of a
        // remembered zero.
        if (!holdBaseline && !weak && devMax < 1.5) {
            val nearest = knownZeros.minByOrNull { (it.first - s).length }
            if (nearest != null && (nearest.first - s).length < 2.5) {
                zero = nearest.first
                baseline = nearest.first
                zeroBeforePhantom = null
                overloadedAt = null
                snapZero = true
            }
        }

        // Without a presence model, only the post-overload watch window can flag a phantom, and
        // only with steadyRezero on.
        val phantom = if (prs != null) presence < 0.25 else c.steadyRezero && now < leftoverWatchUntil

        // Automatic re-zero: a weak, quiet field drifts the zero toward it; a
        // steady phantom (no presence, or a post-overload leftover) is absorbed
        // into the zero after 0.6 s.
        if (snapZero) {
            quietSince = -1.0
            phantomSince = -1.0
        } else if (!holdBaseline && weak && devMax < 0.8) {
            phantomSince = -1.0
            if (quietSince < 0) quietSince = now
            if (now - quietSince > 0.6) {
                zero = zero + (s - zero) * (1 - exp(-dt / max(0.2, c.driftSeconds)))
                baseline = zero
            }
        } else if (!holdBaseline && phantom && !weak && devMax < max(3.5, smoothedStrength * 0.03)) {
            quietSince = -1.0
            if (phantomSince < 0) phantomSince = now
            if (now - phantomSince > 0.6) {
                // The snapshot is taken once per 2 s, so later absorption frames do not overwrite
                // it with an already-shifted zero.
                if (zeroBeforePhantom == null || now - zeroBeforePhantomAt > 2.0) {
                    zeroBeforePhantom = zero
                    zeroBeforePhantomAt = now
                }
                // The time constant is 0.25 s, so after about 0.75 s the zero has covered roughly
                // 95% of the gap.
                zero = zero + (s - zero) * (1 - exp(-dt / 0.25))
                baseline = zero
                // Once the zero has caught up, the overload no longer counts as recent for the
                // presence model.
                if ((s - zero).length < 2.0) overloadedAt = null
            }
        } else {
            quietSince = -1.0
            phantomSince = -1.0
        }

        val delta = s - zero
        out.delta = delta
        val strength = delta.length
        out.strength = strength
        out.tooClose = strength > c.tooCloseStrength

        // Pull: log-scaled strength above the deadzone, 0..1
        val over = max(0.0, strength - c.deadzone)
        val k = max(0.5, c.scale)
        // The pull is log-scaled, so 1.0 is reached at fullScale. Example: deadzone 2, fullScale
        // 100, scale 10, strength 12 gives log10(2)/log10(10.8) ≈ 0.29. The max() guards cover
        // fullScale ≤ deadzone.
        out.pull = min(1.0, log10(1 + over / k) / max(0.01, log10(1 + max(1.0, c.fullScale - c.deadzone) / k)))
        out.presence = presence
        out.offsetEstimate = offsetEstimate
        // With a presence model, pull is gated by presence.
        if (prs != null) out.pull *= min(1.0, max(0.0, (presence - 0.15) / 0.35))

        // Distance read-out: dipole field falls off as ~R^-3.
        if (strength > 1.0) out.distance = c.distanceK * strength.pow(-1.0 / 3.0)

        // Spatial estimate
        val sp = c.sensorPosition
        val loc: Pair<Vec3, Double>? =
            if (!c.locatorEnabled || strength <= 2.5 || sp == null) null
            else locate(delta, c)

        if (loc != null && sp != null) {
            val (pos, spread) = loc
            val dv = screenVector(pos.x, pos.y)
            var target = Pt(sp.x + dv.x * c.pointsPerCm, sp.y + dv.y * c.pointsPerCm)
            // Median over a window that narrows as the field grows stronger.
            val pw = if (strength < 15.0) 0.2 else if (strength >= 40.0) 0.04 else 0.12
            targets.addLast(now to target)
            while (targets.isNotEmpty() && now - targets.first().first > pw) targets.removeFirst()
            // At least 3 points are needed for a median. With an even count the upper middle is
            // taken.
            if (targets.size >= 3) {
                val ordX = targets.map { it.second.x }.sorted()
                val ordY = targets.map { it.second.y }.sorted()
                target = Pt(ordX[ordX.size / 2], ordY[ordY.size / 2])
            }
            // Display smoothing: slower when the estimate's spread is larger.
            val tau = min(1.0, spread / 1.5) * 0.22 + 0.04
            val cur = located
            if (cur != null) target = cur + (target - cur) * (1 - exp(-dt / tau))
            located = target
            out.screenPosition = located
            out.screenSpread = spread * c.pointsPerCm
            out.height = pos.z - 0.4
            locatedDistance = pos.length
        } else if (strength <= 2.5) {
            // Out of range: drop the position.
            located = null
            targets.clear()
            locatedDistance = null
        }

        // Approach-speed via d ln|h| / dt (change in proximity)
        val rForSpeed = locatedDistance ?: out.distance
        // Weak readings are not logged, because ln of noise-level strength swings wildly and would
        // fake approach or withdrawal.
        if (strength > max(3.0, c.deadzone * 1.5)) {
            lnHistory.addLast(Triple(now, ln(strength), rForSpeed))
        }
        while (lnHistory.isNotEmpty() && now - lnHistory.first().first > 0.12) lnHistory.removeFirst()
        var rUnbounded = 0.0
        if (lnHistory.size >= 3) {
            val nF = lnHistory.size.toDouble()
            val mt = lnHistory.sumOf { it.first } / nF
            val ml = lnHistory.sumOf { it.second } / nF
            var cov = 0.0
            var vart = 0.0
            for ((tt, yy, _) in lnHistory) {
                cov += (tt - mt) * (yy - ml)
                vart += (tt - mt) * (tt - mt)
            }
            // This is the least-squares slope of ln strength against time over the last 0.12 s,
            // which estimates d ln|B|/dt. It stays 0 with fewer than 3 samples or when all samples
            // share one timestamp.
            rUnbounded = if (vart > 1e-9) cov / vart else 0.0
        }
        motionRate += (rUnbounded - motionRate) * (1 - exp(-dt / 0.03))
        out.approachRate = motionRate
        val r = lnHistory.lastOrNull()?.third ?: rForSpeed
        // Since |B| ∝ r^-3, d ln|B|/dt = -3·(dr/dt)/r, so the closing speed is rate·r/3. It is
        // positive while the field grows. Example: a rate of 3 /s at r = 4 cm gives 4 cm/s.
        out.approachSpeed = if (r.isFinite()) motionRate * r / 3 else 0.0

        // Lateral swipe velocity
        val st = out.screenPosition
        if (st != null) {
            posHistory.addLast(now to st)
            while (posHistory.isNotEmpty() && now - posHistory.first().first > 0.10) posHistory.removeFirst()
            val first = posHistory.first()
            // A span of 30 ms or more is needed, so that tiny time bases do not inflate the
            // velocity.
            if (now - first.first > 0.03) {
                val span = now - first.first
                out.lateralVelocity = Pt((st.x - first.second.x) / span, (st.y - first.second.y) / span)
            }
        } else {
            posHistory.clear()
        }

        // Gesture detection
        pullHistory.addLast(now to out.pull)
        while (pullHistory.isNotEmpty() && now - pullHistory.first().first > 0.5) pullHistory.removeFirst()

        val recentPull = pullHistory.maxOfOrNull { it.second } ?: 0.0
        // Push: fast approach. The 0.3 s debounce separates repeated pushes.
        if (motionRate > c.gesturePushRate && out.pull >= c.gestureMinPull && !pushed && now - lastPushT > 0.3) {
            pushed = true
            lastPushT = now
            fire(MagnetGesture.Push(max(0.0, out.approachSpeed)))
        } else if (motionRate < c.gesturePushRate * 0.3) {
            pushed = false
        }
        // Pull Away: fast withdrawal; without a tap model, a push followed by
        // a pull within the tap window is also a tap.
        if (motionRate < -c.gesturePullRate && recentPull >= c.gestureMinPull && now - lastPullT > 0.3) {
            lastPullT = now
            fire(MagnetGesture.PullAway(max(0.0, -out.approachSpeed)))
            if (tap == null && now - lastPushT < c.gestureTapWindow) fire(MagnetGesture.Tap(out.screenPosition))
        }
        // Model tap: fires on the rising edge of the tap probability.
        if (tap != null) {
            out.screenPosition?.let { tapPoints.addLast(Triple(now, it, strength)) }
            while (tapPoints.isNotEmpty() && now - tapPoints.first().first > 1.0) tapPoints.removeFirst()
            // The 0.5 rising and 0.3 falling thresholds, plus a 0.35 s refractory period, give one
            // tap per probability peak.
            if (tapP > 0.5 && !tapHigh && now - lastTapT > 0.35 && strength > c.deadzone) {
                tapHigh = true
                lastTapT = now
                // fire at the position of the strongest recent field
                fire(MagnetGesture.Tap(tapPoints.maxByOrNull { it.third }?.second))
            } else if (tapP < 0.3) {
                tapHigh = false
            }
        }
        if (hypot(out.lateralVelocity.x, out.lateralVelocity.y) > c.gestureSwipeSpeed && now - lastSwipeT > 0.4) {
            lastSwipeT = now
            val vx = out.lateralVelocity.x
            val vy = out.lateralVelocity.y
            val mag = hypot(vx, vy)
            fire(MagnetGesture.Swipe(Pt(vx / mag, vy / mag), mag))
        }

        // Polarity and direction. The Z sign is latched only when Z is clearly
        // non-zero; a mostly-Z (flat) reading keeps the latched sign, otherwise
        // the in-plane direction is kept consistent with the previous one.
        if (abs(delta.z) > strength * 0.15 + 0.5) lastSign = if (delta.z >= 0) 1.0 else -1.0
        val inPlane = hypot(delta.x, delta.y)
        if (out.pull > 0 && inPlane > 0.06 * strength + 1.5) {
            val flat = abs(delta.z) > strength * 0.6
            val hi = if (flat) lastSign else {
                val rejX = delta.x / inPlane
                val rejY = delta.y / inPlane
                val rv = screenVector(rejX, rejY)
                // With no prior direction, the first in-plane reading is flipped (-1).
                if (lastToward == Pt.ZERO) -1.0 else if (rv.x * lastToward.x + rv.y * lastToward.y >= 0) 1.0 else -1.0
            }
            lastToward = screenVector(delta.x * hi / inPlane, delta.y * hi / inPlane)
            if (flat) lastPolarity = -lastSign
        } else if (out.pull == 0.0) {
            lastToward = Pt.ZERO
        }
        out.toward = lastToward
        out.polarity = lastPolarity

        return out
    }
}
