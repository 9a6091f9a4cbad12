/*
 * Robolectric tests drive PermisosActivity through the object its WebView exposes to JavaScript as
 * "Permisos". They check the asset page the activity loads and the JSON state the bridge reports.
 * They also check that listo records that the page was seen and starts the location service, and
 * that pedir opens either the runtime permission dialog or a settings screen, depending on grants,
 * earlier asks and SDK level. The second test first needs a MainActivity holding a saved token and
 * "disponible" availability.
 */
package com.belnezo.taxi.conductor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import app.bridge.PermissionsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermisosActivityTest {

    /**
     * Fetches the bridge from the shadow WebView under the same name the page uses to call it.
     */
    static PermissionsBridge bridge(PermisosActivity a) {
        return (PermissionsBridge) shadowOf(a.webView).getJavascriptInterface("Permisos");
    }

    @Test
    public void showsBundledPageAndReportsGrants() throws Exception {
        // Only fine location is granted before setup, so estado should report "fina" true while
        // "fondo" stays false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermisosActivity a = Robolectric.buildActivity(PermisosActivity.class).setup().get();
        assertEquals("file:///android_asset/permisos.html", shadowOf(a.webView).getLastLoadedUrl());
        // Reads the packaged asset directly to check that the page calls back into the bridge,
        // since Robolectric's WebView runs no JavaScript.
        assertTrue(new String(a.getAssets().open("permisos.html").readAllBytes()).contains("Permisos.listo()"));
        JSONObject estado = new JSONObject(bridge(a).estado());
        assertTrue(estado.getBoolean("fina"));
        assertEquals(false, estado.getBoolean("fondo"));
        // Expects SDK level 35, the same value the third test restores SDK_INT to.
        assertEquals(35, estado.getInt("sdk"));
    }

    @Test
    public void listoStoresSeenAndFinishesStartingServiceWhenAllowed() {
        // The service start checked below depends on MainActivity state: a stored token and
        // availability set to "disponible".
        MainActivity main = MainActivityTest.started();
        MainActivityTest.bridge(main).guardarToken(MainActivityTest.TOKEN, "d0123456789ab");
        main.store.setDisp("disponible");
        PermisosActivity a = Robolectric.buildActivity(PermisosActivity.class).setup().get();
        bridge(a).listo();
        // The assertions are made only after the main looper has run its pending work.
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.store.prefs.getBoolean("vio_permisos", false));
        assertTrue(a.isFinishing());
        // Robolectric records service starts on the application's shadow, not on the activity's.
        assertEquals(ServicioUbicacion.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pedirReachesTheRequestOrSettings() {
        PermisosActivity a = Robolectric.buildActivity(PermisosActivity.class).setup().get();
        bridge(a).pedir("notif");
        shadowOf(a.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Discards any activity the first ask started, so the next read sees only what the second
        // ask starts.
        shadowOf(a).getNextStartedActivity();

        // Asked once already: the second time opens the notification settings.
        bridge(a).pedir("notif");
        shadowOf(a.getMainLooper()).idle();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());

        // At SDK 35, with fine location not yet granted, background location leads to the app
        // details settings screen.
        bridge(a).pedir("fondo");
        shadowOf(a.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());

        // API 29 asks for background location in the runtime dialog, once fine location is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // SDK_INT is changed by reflection, and the finally block puts back 35 so that later steps
        // don't run as API 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            bridge(a).pedir("fondo");
            shadowOf(a.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // An unknown permission kind is expected to start no activity.
        bridge(a).pedir("otra");
        shadowOf(a.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
