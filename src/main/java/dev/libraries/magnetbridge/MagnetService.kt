package dev.libraries.magnetbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.IBinder

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress

/**
 * The bridge: a foreground service that runs [ModelStream] and sends every
 * frame and gesture to the hosts connected to its WebSocket server on
 * 127.0.0.1:[PORT] (from a computer: `adb forward tcp:8765 tcp:8765`).
 */
class MagnetService : Service() {

    private var server: WebSocketServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's "Calibrate" action comes back here.
        if (intent?.action == ACTION_CALIBRATE) { ModelStream.calibrate(); return START_STICKY }
        // A service launched with startForegroundService must call startForeground promptly.
        // Calling it here, before the running check, covers repeat starts too.
        startForeground(NOTIFICATION_ID, notification())
        // A repeat start keeps the existing server and stream and only reloads the grab settings.
        // Going on would build a second server on the same port while the first still holds it.
        if (ModelStream.running) { ModelStream.reloadGrab(this); return START_STICKY }
        // The server is bound to loopback only, so only the device itself, or a port forwarded by
        // adb, can reach it.
        val s = object : WebSocketServer(InetSocketAddress("127.0.0.1", PORT)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = Unit
            // A reply goes to the host that asked.
            override fun onMessage(conn: WebSocket, message: String) = ModelStream.onMessage(message) { conn.send(it) }
            override fun onError(conn: WebSocket?, ex: Exception) = Unit
            override fun onStart() = Unit
        }
        // Address reuse lets a new server bind the port at once after an earlier one closed, even
        // while old sockets linger in TIME_WAIT.
        s.isReuseAddr = true
        // start() runs the server on its own thread and returns at once. The port may not be bound
        // yet when onStartCommand returns.
        s.start()
        server = s
        // The broadcast callback captures the local s, not the nullable field. It keeps working
        // however the field changes.
        ModelStream.start(this) { s.broadcast(it) }
        return START_STICKY
    }

    override fun onDestroy() {
        ModelStream.stop()
        // Waits for the server's thread, so the port is free when this returns.
        server?.stop()
        server = null
        super.onDestroy()
    }

    /**
     * The channel is created on every call, which is harmless because Android keeps an existing
     * channel with the same id. The PendingIntent targets this same service with ACTION_CALIBRATE,
     * so tapping the action re-enters onStartCommand on its calibrate path.
     */
    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Magnet bridge", NotificationManager.IMPORTANCE_LOW))
        val calibrate = PendingIntent.getService(this, 0,
            Intent(this, MagnetService::class.java).setAction(ACTION_CALIBRATE), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentTitle("Magnet bridge running")
            .setContentText("Hosts connect on port $PORT")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_rotate), "Calibrate", calibrate).build())
            .build()
    }

    companion object {
        const val PORT = 8765
        const val ACTION_CALIBRATE = "dev.libraries.magnetbridge.CALIBRATE"
        private const val CHANNEL = "bridge"
        private const val NOTIFICATION_ID = 1
    }
}
