/*
 * Lets the permissions page in PermisosActivity read and request what the app needs. estado
 * reports current grants and device facts as one JSON object string. pedir opens the route for
 * granting background location or hands other keywords to handleRequest, and listo hands control
 * back to MainActivity. Calls that start activities go through runOnUiThread, because interface
 * methods are called off the UI thread.
 */
package app.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import app.support.AppUtils
import com.belnezo.taxi.conductor.MainActivity
import com.belnezo.taxi.conductor.PermisosActivity
import java.util.regex.Pattern

class PermissionsBridge(act: PermisosActivity) {

    @JvmField
    val activity: PermisosActivity = act

    @JavascriptInterface
    fun estado(): String {
        val sdk = Build.VERSION.SDK_INT
        val fina = AppUtils.hasFineLocation(activity)
        val fondo = AppUtils.hasBackgroundLocation(activity)
        val notif = AppUtils.hasNotificationPermission(activity)
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val bateria = pm.isIgnoringBatteryOptimizations(activity.packageName)

        // canUseFullScreenIntent exists only from API 34. Earlier versions have no such
        // permission, so true is reported.
        val pantalla = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.canUseFullScreenIntent()
        } else {
            true
        }

        // Only letters, digits and spaces are kept, so the value cannot break the hand-built JSON
        // string. For example, "X.Y-Z" becomes "XYZ".
        val marca = Build.MANUFACTURER.replace(Pattern.compile("[^A-Za-z0-9 ]").toRegex(), "")

        // Example result:
        // {"fina":true,"fondo":false,"notif":true,"bateria":false,"pantalla":true,"sdk":33,"marca":"Xyz"}.
        // The booleans and sdk are written unquoted.
        return "{\"fina\":${fina},\"fondo\":${fondo},\"notif\":${notif},\"bateria\":${bateria},\"pantalla\":${pantalla},\"sdk\":${sdk},\"marca\":\"$marca\"}"
    }

    @JavascriptInterface
    fun pedir(cual: String) {
        activity.runOnUiThread {
            // Other keywords go to activity.handleRequest through ModeRunnable. From API 30 background
            // location cannot be granted in the runtime dialog, so the app's settings page opens.
            // On API 29 activity.handleRequest asks for it in the dialog, after fine location.
            // Below that, fine location is requested through activity.requestRuntimePermission.
            if ("fondo" == cual) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        activity.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:${activity.packageName}"))
                        )
                    } catch (e: Exception) {
                        activity.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:${activity.packageName}"))
                        )
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    activity.handleRequest(cual)
                } else {
                    activity.requestRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            } else {
                ModeRunnable(this, cual).run()
            }
        }
    }

    @JavascriptInterface
    fun listo() {
        // Stores vio_permisos, starts the location service when the stored state allows it, and
        // finishes this screen, which returns to MainActivity below it.
        activity.runOnUiThread(ActivityCheckTask(this, 0))
    }
}
