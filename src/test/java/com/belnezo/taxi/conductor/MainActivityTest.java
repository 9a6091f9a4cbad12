/*
 * Drives MainActivity under Robolectric through its WebView clients and the NexaNativo bridge: the
 * start page and the one-time permissions screen, error and link handling, geolocation and file
 * prompts, notification intents, back navigation, the encrypted token, and how estado and
 * cerrarSesion start and stop ServicioUbicacion. Most tests begin from started(), and queued
 * intents and services are read and consumed one at a time through the shadows.
 */
package com.belnezo.taxi.conductor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.bridge.WebBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 24 characters from the token pattern's set, inside its 20 to 512 range.
     */
    static final String TOKEN = "tok_0123456789abcdefghij";
    /**
     * The page MainActivity loads first; same-site links and subresource URLs below are built from
     * it.
     */
    static final String START = "https://taxis.example/taxista/?fuente=android";

    Application app = RuntimeEnvironment.getApplication();

    /** MainActivity with its start page reported as started, as the WebView would. */
    static MainActivity started() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, START, null);
        return a;
    }

    static WebBridge bridge(MainActivity a) {
        return (WebBridge) shadowOf(a.webView).getJavascriptInterface("NexaNativo");
    }

    /**
     * Only the URL and the main-frame flag vary; the rest is a plain user GET with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Asks to open one image, without capture; createIntent returns a GET_CONTENT pick of images.
     */
    static class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void loadsStartPageAndOpensPermissionsOnce() {
        MainActivity a = started();
        assertEquals(START, shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(a.bridgeEnabled);
        // The first launch queues PermisosActivity, read and consumed here.
        assertEquals(PermisosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Once vio_permisos is set, a new launch opens no permissions screen.
        a.store.prefs.edit().putBoolean("vio_permisos", true).apply();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void mainFrameErrorShowsOfflinePageAndDisablesBridge() {
        MainActivity a = started();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "sin red"; }
        };
        // A failed subresource leaves the loaded page alone.
        client.onReceivedError(a.webView, request(START + "img.png", false), error);
        assertEquals(START, shadowOf(a.webView).getLastLoadedUrl());

        // A failed main frame swaps in the offline asset and turns the bridge off.
        client.onReceivedError(a.webView, request(START, true), error);
        assertEquals("file:///android_asset/sin-conexion.html", shadowOf(a.webView).getLastLoadedUrl());
        assertFalse(a.bridgeEnabled);
        // With the bridge off the token is not saved, so tieneToken stays false.
        bridge(a).guardarToken(TOKEN, "d0123456789ab");
        assertFalse(bridge(a).tieneToken());
    }

    @Test
    public void outsideUrlGoesToAnotherApp() {
        MainActivity a = started();
        // Consumes the permissions intent from the first launch so the next one read is the
        // link's.
        shadowOf(a).getNextStartedActivity();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // False lets the WebView itself load a link under the start page.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request(START + "mapa", true)));
        // Another host is handled by the activity, which starts an ACTION_VIEW for it.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://maps.example/?q=1", true)));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://maps.example/?q=1", out.getDataString());
    }

    @Test
    public void geolocationPromptIsAnsweredAfterThePermissionResult() {
        MainActivity a = started();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        Boolean[] answer = new Boolean[1];
        // An origin other than the server's is refused at once.
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example", (o, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);

        answer[0] = null;
        // The server's origin starts a permission request with code 42 and keeps the callback
        // until its result.
        chrome.onGeolocationPermissionsShowPrompt("https://taxis.example", (o, allow, retain) -> answer[0] = allow);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(42, req.requestCode);
        assertNull(answer[0]);
        // One denied and one granted result still allows geolocation, and the held callback is
        // then cleared.
        a.onRequestPermissionsResult(42, req.requestedPermissions, new int[]{-1, 0});
        assertTrue(answer[0]);
        assertNull(a.pendingGeo);
    }

    @Test
    public void fileChooserAnswersPickedFileAndCameraCapture() throws Exception {
        MainActivity a = started();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;

        // True means the activity keeps the callback and answers it later from the result for code
        // 41.
        assertTrue(chrome.onShowFileChooser(a.webView, cb, new Chooser()));
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(41, sent.requestCode);
        Uri picked = Uri.parse("content://fotos/1");
        // A picked file returns in the result's data and is passed on alone.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        // The second chooser also offers a camera capture whose output goes to a content URI under
        // the app's file provider.
        assertTrue(chrome.onShowFileChooser(a.webView, cb, new Chooser()));
        sent = shadowOf(a).getNextStartedActivityForResult();
        Uri camera = a.cameraUri;
        assertEquals("content", camera.getScheme());
        assertEquals("com.belnezo.taxi.conductor.archivos", camera.getAuthority());
        // The capture intent rides in EXTRA_INITIAL_INTENTS with the camera URI as its output
        // extra.
        Intent capture = ((Intent[]) sent.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(camera, capture.getParcelableExtra("output"));
        // The camera app writes through the provider.
        ParcelFileDescriptor pfd = a.getContentResolver().openFileDescriptor(camera, "w");
        try (FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write(new byte[]{1, 2, 3});
        }
        // The written bytes land in a file named after the URI's last segment under the cache's
        // camara folder.
        assertEquals(3, new File(new File(a.getCacheDir(), "camara"), camera.getLastPathSegment()).length());
        // With no data in the result, the camera URI is what the page receives.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera}, got[0]);
    }

    @Test
    public void solicitudIntentClearsAlertAndWakesPage() {
        MainActivity a = started();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 20 on the requests channel is the alert the intent must clear.
        nm.notify(20, new Notification.Builder(app, "solicitudes_v1").setSmallIcon(R.drawable.ic_notif).build());
        // An intent carrying a solicitud extra cancels it and fires visibilitychange in the page.
        a.onNewIntent(new Intent(app, MainActivity.class).putExtra("solicitud", "s1"));
        assertNull(shadowOf(nm).getNotification(20));
        assertEquals("document.dispatchEvent(new Event('visibilitychange'))", shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInPageThenMovesTaskBack() {
        MainActivity a = started();
        ShadowWebView web = shadowOf(a.webView);
        web.setCanGoBack(true);
        // With history the page goes back and the task stays.
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        web.setCanGoBack(false);
        // With no history the task moves back instead of finishing, so the activity survives.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void tokenIsStoredEncryptedAndReadBack() {
        MainActivity a = started();
        WebBridge bridge = bridge(a);
        // corto is under 20 characters, and a device id starting with X is refused although the
        // same digits after d pass.
        bridge.guardarToken("corto", "d0123456789ab");
        bridge.guardarToken(TOKEN, "X0123456789ab");
        assertFalse(bridge.tieneToken());

        bridge.guardarToken(TOKEN, "d0123456789ab");
        assertTrue(bridge.tieneToken());
        assertEquals(TOKEN, a.store.getToken());
        assertEquals("d0123456789ab", bridge.dispId());
        // The stored value is Base64 of IV and ciphertext, so the plain token does not appear in
        // it.
        assertFalse(a.store.prefs.getString("tok", "").contains(TOKEN));

        // A value that does not decrypt under the stored key drops into getToken's catch and
        // yields null.
        a.store.prefs.edit().putString("tok", "bm8gdmFsZQ==").apply();
        assertNull(a.store.getToken());
    }

    @Test
    public void estadoStartsAndStopsTheService() {
        // Only fine location is granted, and the service still starts here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = started();
        WebBridge bridge = bridge(a);
        bridge.guardarToken(TOKEN, "d0123456789ab");
        bridge.estado("disponible", false);
        shadowOf(a.getMainLooper()).idle();
        assertEquals(ServicioUbicacion.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("disponible", a.store.prefs.getString("disp", null));
        assertFalse(a.store.prefs.getBoolean("en_viaje", true));

        // Marks the service as running, as desconectado then expects, and is reset afterwards
        // since the static field outlives this test.
        ServicioUbicacion.active = true;
        bridge.estado("desconectado", false);
        shadowOf(a.getMainLooper()).idle();
        assertEquals(ServicioUbicacion.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ServicioUbicacion.active = false;
    }

    @Test
    public void estadoWithoutLocationPermissionOpensPermissionsOnce() {
        MainActivity a = started();
        shadowOf(a).getNextStartedActivity();
        WebBridge bridge = bridge(a);
        bridge.guardarToken(TOKEN, "d0123456789ab");
        // Without location permission, ocupado and then disponible still save disp and en_viaje,
        // but open the permissions screen only once and start no service.
        bridge.estado("ocupado", false);
        bridge.estado("disponible", false);
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.store.prefs.getBoolean("en_viaje", false) == false && "disponible".equals(a.store.prefs.getString("disp", null)));
        assertEquals(PermisosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cerrarSesionRemovesTokenAndStopsService() {
        MainActivity a = started();
        WebBridge bridge = bridge(a);
        bridge.guardarToken(TOKEN, "d0123456789ab");
        // Logging out deletes the token, saves desconectado and stops the service.
        bridge.cerrarSesion();
        shadowOf(a.getMainLooper()).idle();
        assertNull(a.store.getToken());
        assertEquals("desconectado", a.store.prefs.getString("disp", null));
        assertEquals(ServicioUbicacion.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
