/*
 * Shows a permissions page bundled in the app's assets and exposes to it a JavaScript object named
 * Permisos, built around this activity. handleRequest maps a short keyword to a runtime permission
 * request or a system settings screen. On every resume and after each permission result, the
 * page's window.actualizar function is called if defined, so the page can redraw once the user
 * returns from a dialog or settings. askedPermissions records which permissions this instance has
 * already requested, and for notifications that record decides between the system dialog and the
 * settings screen.
 */
package com.belnezo.taxi.conductor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import app.support.AppUtils;

import notify.ContextHolder;
import notify.NotificationSupport;

import storage.LocalStore;

import java.util.LinkedHashSet;

import app.bridge.BlockingWebViewClient;
import app.bridge.PermissionsBridge;

public final class PermisosActivity extends Activity {

    public WebView webView;
    public LocalStore store;

    /**
     * add returns true only the first time a permission is stored, and the set lasts only as long
     * as this activity instance.
     */
    public final LinkedHashSet askedPermissions = new LinkedHashSet();

    private final WebView getWebView() {
        WebView webView = this.webView;
        if (webView == null) {
            AppUtils.throwUninitialized("web");
            throw null;
        }
        return webView;
    }

    /**
     * The field check avoids a throw before onCreate, and the script guard skips the call when the
     * page defines no actualizar.
     */
    public final void refreshPage() {
        if (this.webView != null) {
            this.getWebView().evaluateJavascript("window.actualizar && window.actualizar()", null);
        }

    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.store = new LocalStore(this);
        this.webView = new WebView(this);
        this.getWebView().setBackgroundColor(-15593982);
        this.setContentView(this.getWebView());
        this.getWebView().getSettings().setJavaScriptEnabled(true);
        this.getWebView().getSettings().setAllowFileAccess(false);
        this.getWebView().setWebViewClient(new BlockingWebViewClient());
        this.getWebView().addJavascriptInterface(new PermissionsBridge(this), "Permisos");
        this.getWebView().loadUrl("file:///android_asset/permisos.html");
    }

    public final void onResume() {
        super.onResume();
        this.refreshPage();
    }

    /**
     * Every result refreshes the page, whatever the request code or outcome; the codes 1 to 3 used
     * below are not checked.
     */
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.refreshPage();
    }

    /**
     * Unknown keywords reach the default case and do nothing.
     */
    public final void handleRequest(String cual) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            Intent intent;
            // Each case re-checks the string with equals, because distinct strings can share a
            // hash code.
            switch(cual.hashCode()) {
                case 3143094:
                    if (cual.equals("fina")) {
                        String[] paraSolicitar = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                        this.requestPermissions(paraSolicitar, 1);
                        return;
                    }
                    break;
                case 97614864:
                    if (cual.equals("fondo")) {
                        // foreground location has to be granted before background location
                        int algunaConcedida;
                        if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION")) {
                            algunaConcedida = NotificationSupport.areNotificationsEnabled(new ContextHolder(this).notificationManager) ? 0 : -1;
                        } else {
                            String id1 = "android.permission.ACCESS_FINE_LOCATION";
                            // checkPermission for this process returns 0 when fine location is
                            // granted; otherwise the request goes to fina first.
                            algunaConcedida = this.checkPermission(id1, android.os.Process.myPid(), android.os.Process.myUid());
                        }

                        if (algunaConcedida != 0) {
                            this.handleRequest("fina");
                            return;
                        }

                        // Background location is a separate permission from SDK 29; earlier
                        // versions have nothing more to ask, so only the page is refreshed.
                        if (sdk >= Build.VERSION_CODES.Q) {
                            this.requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 2);
                            return;
                        }

                        this.refreshPage();
                        return;
                    }
                    break;
                case 105008944:
                    if (cual.equals("notif")) {
                        // the first request always goes to the system dialog
                        if (sdk >= Build.VERSION_CODES.TIRAMISU && (this.askedPermissions.add("android.permission.POST_NOTIFICATIONS")
                                || this.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))) {
                            this.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 3);
                            return;
                        }

                        this.openNotificationSettings();
                        return;
                    }
                    break;
                case -331674598:
                    if (cual.equals("bateria")) {
                        // Opens the system prompt to exempt this package from battery
                        // optimizations.
                        intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + this.getPackageName()));
                        this.startActivity(intent);
                        return;
                    }
                    break;
                case -960173509:
                    if (cual.equals("ajustes")) {
                        intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.getPackageName()));
                        this.startActivity(intent);
                        return;
                    }
                    break;
                case 1074105047:
                    // Below SDK 34, this keyword starts nothing.
                    if (cual.equals("pantalla") && sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + this.getPackageName()));
                        this.startActivity(intent);
                        return;
                    }
                    break;
                default:
            }

        } catch (Exception e) {
            // Any failure above falls back to the app details screen, and a failure there is
            // ignored.
            try {
                Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.getPackageName()));
                this.startActivity(settingsIntent);
            } catch (Exception ignored) {
            }

        }
    }

    public final void requestRuntimePermission(String permission) {
        this.requestPermissions(new String[]{permission}, 1);
    }

    public final void openNotificationSettings() {
        Intent intent;
        // From SDK 26 the app's notification settings open directly through the package extra;
        // older versions get the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
        } else {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + this.getPackageName()));
        }

        AppUtils.checkNotNull(intent);
        this.startActivity(intent);
    }
}
