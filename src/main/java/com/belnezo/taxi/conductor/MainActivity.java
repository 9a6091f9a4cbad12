/*
 * Hosts a web page from the app's HTTPS host in a single WebView filling the activity and links it
 * to Android. onCreate configures the view, registers the JavaScript bridge, the page and chrome
 * clients and the download handler, then restores saved state or loads the start page. It also
 * opens PermisosActivity while vio_permisos is unset. Intents with a solicitud extra show the
 * activity over the lock screen, cancel a notification and fire a visibilitychange event in the
 * page. Permission and activity results answer a pending geolocation prompt in pendingGeo or a
 * file chooser in fileCallback, and the lifecycle methods keep resumed, cookies and WebView state
 * in step.
 */
package com.belnezo.taxi.conductor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.support.AppUtils;

import notify.ContextHolder;

import storage.LocalStore;

import java.io.File;

import app.bridge.DownloadHandler;
import app.bridge.LockScreenHelper;
import app.bridge.MainChromeClient;
import app.bridge.MainWebViewClient;
import app.bridge.WebBridge;

import model.HttpResult;

public final class MainActivity extends Activity {

    /**
     * Static and volatile: set in onResume and cleared in onPause, and readable from any thread
     * without holding this activity.
     */
    public static volatile boolean resumed = false;
    public volatile boolean bridgeEnabled = false;
    public boolean permissionsPrompted = false;
    public static final boolean DEBUG = false;

    public LocalStore store;
    public WebView webView;
    public ValueCallback fileCallback;
    public Uri cameraUri;

    public HttpResult pendingGeo;
    public boolean waitingPermission = false;

    /**
     * The activity parameter is not used; a null uri, another scheme or another host gives false.
     */
    public static final boolean isAppUrl(MainActivity activity, Uri uri) {
        return uri != null && AppUtils.equalsNullSafe(uri.getScheme(), "https")
                && AppUtils.equalsNullSafe(uri.getHost(), "taxis.example");
    }

    public final LocalStore getStore() {
        LocalStore store = this.store;
        if (store == null) {
            AppUtils.throwUninitialized("almacen");
            // throw null ends the method with a NullPointerException if the helper returns instead
            // of throwing.
            throw null;
        }
        return store;
    }

    public final WebView getWebView() {
        WebView webView = this.webView;
        if (webView == null) {
            AppUtils.throwUninitialized("web");
            throw null;
        }
        return webView;
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.store = new LocalStore(this);
        this.webView = new WebView(this);
        this.getWebView().setBackgroundColor(-15593982);
        this.setContentView(getWebView());
        final WebSettings settings = this.getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setUserAgentString(settings.getUserAgentString() + " NexaTaxiConductorAndroid/1.0.0");
        CookieManager.getInstance().setAcceptCookie(true);
        this.getWebView().addJavascriptInterface(new WebBridge(this), "NexaNativo");
        this.getWebView().setWebViewClient(new MainWebViewClient(this));
        this.getWebView().setWebChromeClient(new MainChromeClient(this));
        this.getWebView().setDownloadListener(new DownloadHandler(this));
        // Runs for the launching intent here and for later intents in onNewIntent.
        this.handleRequestIntent(this.getIntent());
        // After recreation, the WebView history saved in onSaveInstanceState is restored instead
        // of loading the start page again.
        if (savedInstanceState != null) {
            this.getWebView().restoreState(savedInstanceState);
        } else {
            this.getWebView().loadUrl("https://taxis.example/taxista/?fuente=android");
        }

        // A missing vio_permisos key reads as false, so the permissions screen opens on every
        // creation until the key is stored as true.
        if (!this.getStore().prefs.getBoolean("vio_permisos", false)) {
            this.startActivity(new Intent(this, PermisosActivity.class));
        }

    }

    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        this.setIntent(intent);
        this.handleRequestIntent(intent);
    }

    public final void handleRequestIntent(Intent intent) {
        // Without the solicitud extra, nothing happens.
        String id = intent != null ? intent.getStringExtra("solicitud") : null;
        if (id == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showOverLockScreen(this);
            LockScreenHelper.turnScreenOn(this);
        } else {
            // show when locked and turn the screen on
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Cancels the untagged notification with id 20.
        new ContextHolder(this).notificationManager.cancel(null, 20);

        // Reads the field rather than calling getWebView, so a call before the view exists skips
        // the script instead of throwing.
        if (this.webView != null) {
            this.getWebView().evaluateJavascript("document.dispatchEvent(new Event('visibilitychange'))", null);
        }
    }

    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 42) {
            // ok becomes true if any grant result is PERMISSION_GRANTED; an empty array, as after
            // a cancelled prompt, leaves it false.
            boolean ok = false;
            int l = grantResults.length;
            for (int index = 0; index < l; ++index) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    ok = true;
                    break;
                }
            }

            HttpResult geo = this.pendingGeo;
            if (geo != null) {
                ((GeolocationPermissions.Callback) geo.second).invoke((String) geo.first, ok, false);
            }

            // Cleared even when no prompt was pending, so a later result cannot answer a prompt
            // twice.
            this.pendingGeo = null;
        }

    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 41) {
            return;
        }
        ValueCallback callback = this.fileCallback;
        if (callback == null) {
            return;
        }
        // Clearing the field first means this callback is answered once, here, with null whenever
        // nothing usable came back.
        this.fileCallback = null;
        Uri[] result = null;
        // Any result code other than RESULT_OK delivers null.
        if (resultCode == RESULT_OK) {
            Uri uri = data != null ? data.getData() : null;
            ClipData clip = data != null ? data.getClipData() : null;
            // A single data URI takes priority over clip data, and clip data over the camera file;
            // picking three images yields a three-element array from the clip.
            if (uri != null) {
                result = new Uri[]{uri};
            } else if (clip != null && clip.getItemCount() > 0) {
                int size = clip.getItemCount();
                result = new Uri[size];

                for (int index = 0; index < size; ++index) {
                    result[index] = clip.getItemAt(index).getUri();
                }
            } else {
                // The capture file is looked up by the last path segment of cameraUri in the
                // cache's camara folder; a missing file reports length 0.
                Uri camara = this.cameraUri;
                if (camara != null) {
                    String name = camara.getLastPathSegment();
                    // only a non-empty capture file counts as a result
                    if (new File(new File(this.getCacheDir(), "camara"), name != null ? name : "").length() > 0L) {
                        result = new Uri[]{camara};
                    }
                }
            }
        }

        callback.onReceiveValue(result);
    }

    public final void onBackPressed() {
        if (this.getWebView().canGoBack()) {
            this.getWebView().goBack();
        } else {
            // With no web history left, the task moves to the background instead of finishing,
            // which keeps the page loaded.
            this.moveTaskToBack(true);
        }
    }

    public final void onResume() {
        super.onResume();
        resumed = true;
        this.getWebView().onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void onPause() {
        resumed = false;
        // Cookies are flushed to storage before the WebView pauses, so the session survives if the
        // process is killed.
        CookieManager.getInstance().flush();
        this.getWebView().onPause();
        super.onPause();
    }

    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.getWebView().saveState(outState);
    }

    public final void onDestroy() {
        // The bridge is removed and the view is detached from its parent before destroy() releases
        // it.
        this.getWebView().removeJavascriptInterface("NexaNativo");

        ViewParent parent = this.getWebView().getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;

        if (group != null) {
            group.removeView(this.getWebView());
        }

        this.getWebView().destroy();
        super.onDestroy();
    }

    public final void openExternal(Uri uri) {
        try {
            Intent intent;
            // intent: URIs are parsed, limited to the browsable category and stripped of component
            // and selector, so they resolve only to activities that accept browsable links; other
            // schemes get a plain VIEW intent.
            if (AppUtils.equalsNullSafe(uri.getScheme(), "intent")) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent("android.intent.action.VIEW", uri);
            }

            // Any failure, such as an unparsable URI or no app to handle it, is ignored.
            this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }

    }

}
