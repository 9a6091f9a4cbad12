/*
 * Registers the app's notification channels when the process starts. Three channels are created in
 * order: one for the background service, one for incoming requests that rings with the device
 * ringtone and vibrates, and one for alerts. Each channel is built by NotificationChannels,
 * adjusted here, and then handed to the NotificationManager.
 */
package com.belnezo.taxi.conductor

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import app.bridge.NotificationBuilder
import app.bridge.NotificationChannels

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26. On older versions nothing is registered, and each
        // notification carries its own settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Canal del servicio en segundo plano.
            val servicio = NotificationChannels.createServiceChannel(getString(R.string.canal_servicio)).apply {
                description = getString(R.string.canal_servicio_desc)
                NotificationChannels.disableBadge(this)
            }
            mgr.createNotificationChannel(servicio)
            // Canal de solicitudes: tono de llamada y vibración.
            val solicitudes = NotificationChannels.createRequestsChannel(getString(R.string.canal_solicitudes)).apply {
                description = getString(R.string.canal_solicitudes_desc)
                NotificationChannels.setVibration(this)
                vibrationPattern = NotificationBuilder.vibrationPattern
                NotificationChannels.setLockscreenPublic(this)
                NotificationChannels.disableBypassDnd(this)
                // The platform fixes a channel's sound and vibration once the channel is created.
                // Changes here only reach fresh installs or a channel with a new id, because
                // calling createNotificationChannel again updates only the name and description.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            mgr.createNotificationChannel(solicitudes)
            // Canal de avisos.
            val avisos = NotificationChannels.createAlertsChannel(getString(R.string.canal_avisos))
            mgr.createNotificationChannel(avisos)
        }
    }
}
