/*
 * Runs the driver app end to end under Robolectric and prints what happened instead of asserting:
 * the server address, the loaded page, the service state, the stored disp, each posted
 * notification and, with the in-process server, every request it received.
 */
package com.belnezo.taxi.conductor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.bridge.WebBridge;
import app.support.AppUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorTaxi;

/**
 * The start: Robolectric plays the Android host. It creates App and MainActivity, does what the
 * web page does through NexaNativo, and lets ServicioUbicacion run against the taxi server for
 * 30 seconds of device time. Without -Dtaxi.servidor it starts the stand-in in-process with the
 * token below approved and one pending request.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    /**
     * 25 characters from the token pattern's set, inside its 20 to 512 range, so guardarToken
     * accepts it.
     */
    static final String TOKEN = "demo_0123456789abcdefghij";

    @Test
    public void arrancar() throws Exception {
        ServidorTaxi server = null;
        if (System.getProperty(AppUtils.SERVER_PROPERTY) == null) {
            server = new ServidorTaxi(0).start();
            server.cuenta(TOKEN, "aprobado").disp = "disponible";
            server.solicitud(TOKEN, "s-100", "Lucía", 90, -12.0464, -77.0428);
            // Set before the app starts; postRequest reads this property on each call.
            System.setProperty(AppUtils.SERVER_PROPERTY, server.url());
        }
        System.out.println("Servidor: " + System.getProperty(AppUtils.SERVER_PROPERTY));
        Application app = RuntimeEnvironment.getApplication();
        // Grants the three permissions that AppUtils.hasAllPermissions checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        String page = shadowOf(main.webView).getLastLoadedUrl();
        System.out.println("Página cargada: " + page);
        // Reported as started, as the WebView would, before the bridge gets any call.
        shadowOf(main.webView).getWebViewClient().onPageStarted(main.webView, page, null);
        WebBridge nativo = (WebBridge) shadowOf(main.webView).getJavascriptInterface("NexaNativo");
        // The page's steps: save the token with the device id, then report disponible.
        nativo.guardarToken(TOKEN, "d0123456789ab");
        nativo.estado("disponible", false);
        controller.pause();
        // Runs the work that estado queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Created directly so the test holds the instance whose status it prints.
        ServicioUbicacion servicio = Robolectric.buildService(ServicioUbicacion.class).create().startCommand(0, 1).get();

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int second = 0; second < 30; second++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Each step moves north by 0.0005 degrees of latitude, 0.0145 over the 30 fixes, at 6
            // m accuracy with the current clock.
            fix.setLatitude(-12.0600 + second * 0.0005);
            fix.setLongitude(-77.0400);
            fix.setAccuracy(6);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            // A real pause that lets threads outside the main looper run between fixes.
            Thread.sleep(150);
            // Advances the main looper's clock one second per fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Servicio activo: " + ServicioUbicacion.active + ", estado: " + servicio.status
                + ", disp guardada: " + main.store.prefs.getString("disp", null));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints the title and text of every notification posted during the run.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notificación [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (server != null) {
            server.recibidos.forEach(r -> System.out.println("Servidor recibió: " + r));
            // Stopped only when this test started it.
            server.stop();
        }
        servicio.stopTracking();
    }
}
