/*
 * Runs a two-step, full-screen teaching flow for the magnet and magnetometer. Each frame, GrabView
 * reads the shared ModelStream's grab settings, screen size and latest reading. It draws a ring at
 * the current stage's spot and feeds the reading to a GrabState, whose progress appears as an arc.
 * When GrabState yields a steady mean field, the view passes it to learnTop or learnFar, which
 * moves the stage on. At stage 2 the view marks the learnt sensor spot and finishes the activity
 * about 2.5 s later.
 */
package dev.libraries.magnetbridge

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import dev.libraries.magnetkit.Pt

/**
 * Full-screen teacher for where the phone's magnetometer is: the magnet is
 * held once over a ring near the top of the screen and once over a ring
 * further down, and the readings are handed to [GrabSettings].
 */
class GrabActivity : Activity() {

    private lateinit var view: GrabView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The readings come from the foreground service; start it if needed.
        if (!ModelStream.running) {
            startForegroundService(Intent(this, MagnetService::class.java))
        }
        // With system bars hidden and layout allowed into the cutout, rings can sit near the
        // physical top of the screen; toPx still subtracts the view's on-screen offset.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        view = GrabView(this)
        setContentView(view)
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    private inner class GrabView(ctx: Activity) : View(ctx) {
        private val density = resources.displayMetrics.density
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3 * density; color = Color.WHITE
        }
        private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 6 * density
            color = Color.rgb(80, 160, 255); strokeCap = Paint.Cap.ROUND
        }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 18 * density; textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(180, 180, 180); textSize = 14 * density; textAlign = Paint.Align.CENTER
        }
        /**
         * One GrabState is cached per stage; stateStage -1 forces a new one on the next frame, and
         * doneAt 0 means the finished stage has not been seen yet.
         */
        private var state: GrabState? = null
        private var stateStage = -1
        private var doneAt = 0L
        /**
         * The view's on-screen position, refreshed every frame by getLocationOnScreen, for
         * converting screen points to view pixels.
         */
        private val loc = IntArray(2)

        init {
            setBackgroundColor(Color.BLACK)
        }

        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            if (!ModelStream.running) {
                // Service not up yet; keep redrawing until it is
                c.drawText("Starting the bridge…", width / 2f, height / 2f, text)
                postInvalidateOnAnimation()
                return
            }
            val g = ModelStream.grab
            val screen = ModelStream.screen
            // Points per cm at 160 points per inch
            val ppcm = 160 / 2.54
            val r = ModelStream.last
            getLocationOnScreen(loc)
            val cx = width / 2f

            if (g.stage == 2) {
                // The time of the first frame at stage 2 is kept, so the summary stays up for 2500
                // ms before finish.
                if (doneAt == 0L) doneAt = SystemClock.uptimeMillis()
                c.drawText("Magnet learned", cx, height * 0.4f, text)
                val s = g.sensor(screen, ppcm)
                c.drawText("face ${if (g.face == 1) "north" else "south"} · strength %.0f µT·cm³".format(g.strength ?: 0.0), cx,
                    height * 0.4f + 32 * density, small)
                // Mark the learned sensor spot
                val p = toPx(s)
                c.drawCircle(p[0], p[1], 6f * density, arc)
                c.drawText("magnetometer", p[0], p[1] + 24 * density, small)
                if (SystemClock.uptimeMillis() - doneAt > 2500) { finish(); return }
                postInvalidateOnAnimation()
                return
            }

            // Teacher state per stage
            if (stateStage != g.stage) { state = g.grabState(); stateStage = g.stage }
            val spot = if (g.stage == 0) g.grabSpot(screen, ppcm) else g.farGrabSpot(screen)
            val pt = toPx(spot)
            val rad = 34f * density
            c.drawCircle(pt[0], pt[1], rad, ring)
            // This is non-null here because the line above assigns the state whenever the cached
            // stage doesn't match.
            val st = state!!
            // Seconds, the unit GrabState uses for its 0.6 s hold and 0.8 s buffer.
            val now = SystemClock.elapsedRealtimeNanos() / 1e9
            val field = st.tick(r, now)
            // The arc sweeps clockwise from 12 o'clock, 8 dp outside the ring; a progress of 0.5
            // draws 180°.
            c.drawArc(RectF(pt[0] - rad - 8 * density, pt[1] - rad - 8 * density,
                pt[0] + rad + 8 * density, pt[1] + rad + 8 * density),
                -90f, (360 * st.progress).toFloat(), false, arc)

            val msg = when {
                r.calibrating -> "Calibrating — keep the magnet away"
                g.stage == 0 -> "Hold the magnet over the ring, 1–2 cm above the glass"
                else -> "Now hold it over this ring"
            }
            // The prompt goes below a ring in the upper half and above a ring in the lower half,
            // so it never covers the ring.
            val ty = if (pt[1] < height / 2) pt[1] + rad + 60 * density else pt[1] - rad - 50 * density
            c.drawText(msg, cx, ty, text)
            c.drawText("Keep it still for a second · step ${g.stage + 1} of 2", cx, ty + 26 * density, small)
            // Live field strength
            c.drawText("field %.0f µT".format(r.strength), cx, height - 40 * density, small)

            // A GrabState yields a field only once. If learnTop finds no fit, the stage stays 0,
            // and the reset builds a fresh GrabState so the user can hold again. learnFar always
            // ends with farDone set, so stage 2 follows.
            if (field != null) {
                if (g.stage == 0) g.learnTop(field, spot, screen, ppcm) else g.learnFar(field, spot, screen, ppcm)
                stateStage = -1 // re-init for the next stage
            }
            postInvalidateOnAnimation()
        }

        /**
         * Points times density give screen pixels, minus the view's offset; with density 2.75 and
         * loc (0, 0), the point (200, 70) maps to (550, 192.5).
         */
        private fun toPx(p: Pt): FloatArray {
            return floatArrayOf((p.x * density - loc[0]).toFloat(), (p.y * density - loc[1]).toFloat())
        }
    }
}
