/*
 * Foreground service that keeps a location fix current while the stored state allows it.
 * onStartCommand checks the token and availability. When it runs, it enters the foreground,
 * registers GPS and network listeners on the main looper, takes a partial wake lock and posts
 * pollRunnable, a LocationPollTask given this service. onLocationChanged keeps only the newest
 * accepted fix in lastLocation. stopTracking and onDestroy remove the listeners, the poll and the
 * wake lock. The companion flag active is shared by every instance, so repeated start commands do
 * not register twice.
 */
package com.belnezo.taxi.conductor

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import app.bridge.AvailabilityUtil
import app.bridge.LocationBackoff
import app.bridge.LocationFix
import app.bridge.LocationPollTask
import app.bridge.NotificationBuilder
import app.bridge.ModeRunnable
import storage.LocalStore
import app.support.AppUtils
import java.util.concurrent.Executors

class ServicioUbicacion : Service(), LocationListener {

    lateinit var almacen: LocalStore
    var locationManager: LocationManager? = null
    /**
     * Null until the first accepted reading. It is replaced whole on each accepted reading, and
     * stopTracking does not clear it.
     */
    @JvmField
    var lastLocation: LocationFix? = null

    // Momento (ms, reloj elapsedRealtime) del último fix de GPS.
    var lastFixTime = 0L
    @JvmField
    var requestInFlight = false
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Main-looper handler, so pollRunnable runs on the same thread as the location callbacks.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so the server calls run off the main thread in the order they were queued.
     */
    @JvmField
    val executor = Executors.newSingleThreadExecutor()
    @JvmField
    val trackingState = LocationBackoff()
    @JvmField
    var status = "Disponible"

    companion object {
        /**
         * Volatile makes a write visible at once to readers on other threads. Because it lives in
         * the companion, it outlives a single service instance.
         */
        @Volatile
        @JvmField
        var active = false
    }

    override fun onCreate() {
        super.onCreate()
        almacen = LocalStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        // The "FUERA" action stores "desconectado" right away. If a token exists, the
        // ModeRunnable that posts the offline disposition is queued on the executor. Without a token, tracking
        // stops directly.
        if (action == "com.belnezo.taxi.conductor.FUERA") {
            // A service started with startForegroundService must call startForeground promptly, or
            // the system stops the app. For that reason every exit path here enters the foreground
            // before stopTracking.
            enterForeground()
            val tok = almacen.getToken()
            almacen.setDisp("desconectado")
            if (tok == null) {
                stopTracking()
            } else {
                executor.execute(ModeRunnable(tok, this))
            }
            return START_NOT_STICKY
        }

        val tok = almacen.getToken()
        // The service runs only with a token, and only when AvailabilityUtil accepts the stored
        // "disp" value and "en_viaje" flag. Missing prefs default to "desconectado" and false.
        if (tok == null || !AvailabilityUtil.isAvailable(almacen.prefs.getString("disp", "desconectado") ?: "desconectado", almacen.prefs.getBoolean("en_viaje", false))) {
            enterForeground()
            stopTracking()
            return START_NOT_STICKY
        }

        if (!enterForeground()) {
            stopTracking()
            return START_NOT_STICKY
        }

        // If active is already true, the listeners, wake lock and poll stay untouched, and only
        // START_STICKY is returned.
        if (!active) {
            active = true
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Coarse permission alone still allows the network listener below. GPS additionally
            // requires fine location.
            if (AppUtils.hasFineLocation(this) || AppUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                try {
                    // GPS (4 s / 8 m) y red (10 s / 25 m), solo si el proveedor existe en el dispositivo.
                    if (AppUtils.hasFineLocation(this) && locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                        locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000L, 8f, this, Looper.getMainLooper())
                        val lastGps = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        if (lastGps != null) {
                            onLocationChanged(lastGps)
                        }
                    }
                    if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 25f, this, Looper.getMainLooper())
                        // A cached network fix seeds lastLocation only when GPS supplied none.
                        if (lastLocation == null) {
                            val lastNet = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                            if (lastNet != null) {
                                onLocationChanged(lastNet)
                            }
                        }
                    }
                } catch (_: SecurityException) {
                } catch (_: IllegalArgumentException) {
                }
            }

            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NexaTaxi:ubicacion").apply {
                setReferenceCounted(false)
                // The 12 h timeout (43,200,000 ms) ends the lock even if it is never released.
                // Because the lock is not reference-counted, one release frees it however many
                // times it was acquired.
                acquire(12 * 60 * 60 * 1000L)
            }

            handler.post(pollRunnable)
        }

        // After a kill, the system restarts a sticky service with a null intent, so the token and
        // availability checks above run again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        val isGps = location.provider == LocationManager.GPS_PROVIDER
        // elapsedRealtimeNanos is the fix's timestamp on the elapsedRealtime clock. Dividing by
        // 1,000,000 gives milliseconds comparable with SystemClock.elapsedRealtime().
        val fixTimeMs = location.elapsedRealtimeNanos / 1_000_000
        val nowMs = SystemClock.elapsedRealtime()
        
        // Las lecturas de red se ignoran durante 20 s tras un fix de GPS.
        if (!isGps && nowMs - lastFixTime < 20_000) return
        
        // Example: a GPS fix stamped at 100,000 ms is followed by a network reading. At now
        // 115,000 the difference is 15,000 < 20,000, so the reading is dropped. At now 125,000 it
        // is kept and replaces lastLocation.
        if (isGps) lastFixTime = fixTimeMs
        
        // rumbo and prec are null, not 0, when the reading carries no bearing or accuracy.
        lastLocation = LocationFix(
            location.latitude,
            location.longitude,
            if (location.hasBearing()) location.bearing else null,
            if (location.hasAccuracy()) location.accuracy else null,
            fixTimeMs
        )
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    val pollRunnable = LocationPollTask(this)

    /**
     * Clearing active and inForeground lets a later start command register everything again and
     * re-enter the foreground. The poll and listeners are removed before the wake lock is released
     * and the service stops itself.
     */
    fun stopTracking() {
        active = false
        handler.removeCallbacks(pollRunnable)
        try {
            locationManager?.removeUpdates(this)
        } catch (_: Exception) {
        }
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        inForeground = false
        stopSelf()
    }

    /**
     * Set only after a successful foreground call, which makes enterForeground return early on
     * repeat calls.
     */
    var inForeground = false

    /**
     * Returns true when already in the foreground or when the call succeeds. Any exception returns
     * false, and onStartCommand then stops tracking. Notification id 10 shows the current status
     * text.
     */
    fun enterForeground(): Boolean {
        if (inForeground) return true
        return try {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            }
            val notif = NotificationBuilder.shared.buildServiceNotification(this, status)
            // From API 29 the location type is passed along with id 10 and the notification. Below
            // that, the two-argument startForeground is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(10, notif, type)
            } else {
                startForeground(10, notif)
            }
            inForeground = true
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Repeats the cleanup of stopTracking without stopSelf. executor.shutdown lets availability
     * calls already queued finish but accepts no new ones.
     */
    override fun onDestroy() {
        active = false
        handler.removeCallbacks(pollRunnable)
        try {
            locationManager?.removeUpdates(this)
        } catch (_: Exception) {
        }
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        executor.shutdown()
        super.onDestroy()
    }
}
