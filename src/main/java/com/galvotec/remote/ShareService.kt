package com.galvotec.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Servicio en primer plano (tipo mediaProjection) mientras se comparte la pantalla: muestra la
 * notificación con "Detener" y entrega el permiso de captura a las sesiones.
 */
class ShareService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sessions = (application as App).sessions
        if (intent?.action == STOP) { sessions.endLocal("user"); return START_NOT_STICKY }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Pantalla compartida", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 0, Intent(this, ShareService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("Compartiendo pantalla")
            .setContentText("${intent?.getStringExtra("peer").orEmpty()} ve este teléfono")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Detener", stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(1, n)
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("data")
        if (data == null) { sessions.endLocal("error"); return START_NOT_STICKY }
        sessions.onProjectionReady(data)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "compartir"
        private const val STOP = "com.galvotec.remote.STOP"

        fun start(ctx: Context, data: Intent, peerName: String) {
            ctx.startForegroundService(Intent(ctx, ShareService::class.java).putExtra("data", data).putExtra("peer", peerName))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ShareService::class.java))
        }
    }
}
