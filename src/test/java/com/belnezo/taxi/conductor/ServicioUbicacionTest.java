/*
 * Robolectric tests run ServicioUbicacion against an in-process ServidorTaxi on a loopback port.
 * They check how the replies from t_estado and t_disp reach the stored preferences, the
 * notifications and the service's own stop. setUp points the app at the server through a system
 * property, grants location and notification permissions, and leaves a paused MainActivity with a
 * saved token and "disponible" availability, which every test relies on. tearDown stops the server
 * and resets the static active flag so that no state carries into the next test. Results arrive
 * asynchronously, so most tests poll with until, which also drains the main looper.
 */
package com.belnezo.taxi.conductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.support.AppUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorTaxi;

@RunWith(RobolectricTestRunner.class)
public class ServicioUbicacionTest {
    /**
     * Shares the token that MainActivityTest saves, so the Bearer header the app sends matches the
     * server's account key.
     */
    static final String TOKEN = MainActivityTest.TOKEN;

    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ServidorTaxi server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, and url() reads back the port that was bound.
        server = new ServidorTaxi(0).start();
        // The property holds only for this test; tearDown clears it.
        System.setProperty(AppUtils.SERVER_PROPERTY, server.url());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The page saves the token and goes available; then the app goes to the background.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        // Calls the page-start callback by hand, because the shadow WebView loads no page, and
        // does so before the bridge saves the token.
        shadowOf(main.webView).getWebViewClient().onPageStarted(main.webView, MainActivityTest.START, null);
        MainActivityTest.bridge(main).guardarToken(TOKEN, "d0123456789ab");
        main.store.setDisp("disponible");
        // Pausing sends the activity to the background, the state in which the service is
        // exercised.
        c.pause();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppUtils.SERVER_PROPERTY);
        // active is static, so it would survive into the next test in the same JVM unless it is
        // reset here.
        ServicioUbicacion.active = false;
    }

    ServicioUbicacion start(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and startId 1; a null intent stands
        // for a plain start with no action.
        return Robolectric.buildService(ServicioUbicacion.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Polls against a 10-second wall-clock deadline. Each round idles the main looper so work
     * posted back from other threads can run, then sleeps 20 ms; fail throws and ends the loop.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so the assertion
        // fails with a readable value.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void statusRoundTripUpdatesStateAndNotification() throws Exception {
        // The approved account has server-side disp "ocupado" and a trip "en_curso". The test
        // expects the reply to set the local disp to "ocupado" and en_viaje to true.
        server.cuenta(TOKEN, "aprobado").disp = "ocupado";
        server.viaje(TOKEN, "en_curso");
        ServicioUbicacion s = start(null);
        assertTrue(ServicioUbicacion.active);
        until(() -> main.store.prefs.getBoolean("en_viaje", false));
        // No location fix is simulated here, so the first body carries only the ligero flag, with
        // no lat or lng.
        assertEquals("t_estado {\"ligero\":1}", server.recibidos.get(0));
        assertEquals("ocupado", main.store.prefs.getString("disp", null));
        assertEquals("En viaje", s.status);
        // The ongoing notification is looked up by id 10, and its title must end with the status
        // text.
        assertTrue(text(shadowOf(nm).getNotification(10),
                Notification.EXTRA_TITLE).endsWith("En viaje"));
        assertFalse(s.requestInFlight);
    }

    @Test
    public void newRequestRaisesAlertWithPassengerAndDistance() throws Exception {
        server.cuenta(TOKEN, "aprobado").disp = "disponible";
        // Request s1 from Ana expires in 60 seconds, with pickup at -12.06, -77.03.
        server.solicitud(TOKEN, "s1", "Ana", 60, -12.06, -77.03);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-12.05);
        fix.setLongitude(-77.03);
        fix.setAccuracy(8);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is 0.01 degrees of latitude from the pickup. The server's great-circle formula
        // gives about 1.112 km, which the alert shows as 1.1 km. The fix is stamped with the
        // current elapsed time.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        start(null);
        until(() -> shadowOf(nm).getNotification(20) != null);
        // Coordinates are sent with six decimals, for example -12.050000.
        assertTrue(server.recibidos.get(0).startsWith("t_estado {\"ligero\":1,\"lat\":-12.050000,\"lng\":-77.030000"));
        Notification alert = shadowOf(nm).getNotification(20);
        // The request alert uses id 20 on channel solicitudes_v1.
        assertEquals("solicitudes_v1", alert.getChannelId());
        assertEquals("Ana te pide un taxi · a 1.1 km. Toca para aceptar.", text(alert, Notification.EXTRA_TEXT));
        // ult_sol keeps the id of the request that was alerted.
        assertEquals("s1", main.store.prefs.getString("ult_sol", null));
    }

    @Test
    public void unauthorizedSignsOutAndStops() throws Exception {
        // No server.cuenta call is made, so the server finds no account for the token and answers
        // 401.
        ServicioUbicacion s = start(null);
        until(() -> shadowOf(s).isStoppedBySelf());
        assertNull(main.store.getToken());
        assertEquals("desconectado", main.store.prefs.getString("disp", null));
        // After sign-out, the notice is expected as id 30 on channel "avisos".
        assertEquals("avisos", shadowOf(nm).getNotification(30).getChannelId());
        assertFalse(ServicioUbicacion.active);
    }

    @Test
    public void notApprovedStopsButKeepsToken() throws Exception {
        // A "pendiente" account gets 403 from the server, and the test expects the token kept and
        // no notice posted.
        server.cuenta(TOKEN, "pendiente");
        ServicioUbicacion s = start(null);
        until(() -> shadowOf(s).isStoppedBySelf());
        assertEquals(TOKEN, main.store.getToken());
        assertNull(shadowOf(nm).getNotification(30));
    }

    @Test
    public void fueraPostsOfflineAndStops() throws Exception {
        server.cuenta(TOKEN, "aprobado").disp = "disponible";
        // The FUERA action sets the local disp to "desconectado" before startCommand returns, as
        // the unpolled assertion shows; the t_disp POST follows.
        ServicioUbicacion s = start(new Intent(app, ServicioUbicacion.class).setAction("com.belnezo.taxi.conductor.FUERA"));
        assertEquals("desconectado", main.store.prefs.getString("disp", null));
        until(() -> shadowOf(s).isStoppedBySelf());
        assertEquals("t_disp {\"disp\":\"desconectado\"}", server.recibidos.get(0));
        // The server copied the body's disp into the account.
        assertEquals("desconectado", server.cuentas.get(TOKEN).disp);
    }

    @Test
    public void noTokenOrUnavailableDoesNotTrack() {
        // With availability "desconectado", the service stops itself within startCommand, so no
        // polling is needed.
        main.store.setDisp("desconectado");
        ServicioUbicacion s = start(null);
        assertFalse(ServicioUbicacion.active);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
    }
}
