/*
 * Exposes methods to the web page in MainActivity through @JavascriptInterface. Most calls do
 * nothing, or return false or an empty string, unless activity.bridgeEnabled is set. modelo,
 * version and permisosOk answer regardless. Session data lives in activity.store prefs:
 * guardarToken writes the encrypted token and id, cerrarSesion removes them and stops the location
 * service, and estado hands the state and trip flag to DispatchStateUpdater. Interface methods are
 * called on a WebView background thread, so work on the activity goes through runOnUiThread.
 */
package app.bridge

import android.content.Intent
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface
import app.support.AppUtils
import com.belnezo.taxi.conductor.MainActivity
import com.belnezo.taxi.conductor.PermisosActivity
import java.util.regex.Pattern
import javax.crypto.Cipher

class WebBridge(act: MainActivity) {

    @JvmField
    val activity: MainActivity = act

    @JavascriptInterface
    fun tieneToken(): Boolean {
        return activity.bridgeEnabled && activity.store.getToken() != null
    }

    @JavascriptInterface
    fun dispId(): String {
        if (!activity.bridgeEnabled) {
            return ""
        }
        return activity.store.prefs.getString("disp_id", "") ?: ""
    }

    @JavascriptInterface
    fun guardarToken(token: String, id: String) {
        if (!activity.bridgeEnabled) {
            return
        }
        // The token must match AvailabilityUtil.tokenPattern. The id must be "d" followed by 12
        // lowercase hex digits, for example "d0123456789ab". Otherwise the call returns silently
        // and nothing is stored.
        if (!AvailabilityUtil.tokenPattern.matches(token)) {
            return
        }
        if (!Pattern.compile("^d[a-f0-9]{12}$").matcher(id).matches()) {
            return
        }
        val editor = activity.store.prefs.edit()
        // El token se guarda cifrado con AES/GCM: IV seguido del texto cifrado, en Base64.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Initialising without IV parameters lets the provider pick a fresh random IV on each
        // save. GCM appends its authentication tag to the ciphertext, so a reader splits the IV
        // off the front and decrypts the rest with the same key.
        cipher.init(Cipher.ENCRYPT_MODE, AppUtils.getSecretKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        val combined = iv + encrypted
        val encoded = Base64.encodeToString(combined, Base64.NO_WRAP)
        // Token and id are written in one apply, so they change together.
        editor.putString("tok", encoded).putString("disp_id", id).apply()
    }

    @JavascriptInterface
    fun modelo(): String {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // Example: manufacturer "xyz" with model "M1" gives "Xyz M1". The result is cut to 40
        // characters.
        return "$manufacturer ${Build.MODEL}".take(40)
    }

    @JavascriptInterface
    fun version(): String {
        return "1.0.0"
    }

    @JavascriptInterface
    fun abrirPermisos() {
        if (activity.bridgeEnabled) {
            activity.runOnUiThread(ActionRunnable(this, 1))
        }
    }

    @JavascriptInterface
    fun permisosOk(): Boolean {
        // True only when fine location, notification and background location are all granted.
        return AppUtils.hasFineLocation(activity) && AppUtils.hasNotificationPermission(activity) && AppUtils.hasBackgroundLocation(activity)
    }

    @JavascriptInterface
    fun cerrarSesion() {
        if (!activity.bridgeEnabled) {
            return
        }
        // Removing tok makes tieneToken return false. recreate then reloads the activity in the
        // signed-out state.
        activity.store.prefs.edit().remove("tok").remove("disp_id").apply()
        activity.store.setDisp("desconectado")
        activity.runOnUiThread(ActionRunnable(this, 0))
        activity.runOnUiThread {
            activity.recreate()
        }
    }

    @JavascriptInterface
    fun estado(disp: String, enViaje: Boolean) {
        if (activity.bridgeEnabled) {
            val validos = setOf("disponible", "ocupado", "desconectado")
            if (validos.contains(disp)) {
                activity.runOnUiThread {
                    // Example: ("ocupado", false) gives true, ("disponible", true) gives true, and
                    // ("disponible", false) gives false. Other disp values are ignored.
                    val onTrip = if (enViaje) true else disp == "ocupado"
                    DispatchStateUpdater(this, disp, onTrip).run()
                }
            }
        }
    }
}
