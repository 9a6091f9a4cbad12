/*
 * Checks that starting the app registers its notification channels with their importance, name,
 * vibration and lock-screen visibility.
 */
package com.belnezo.taxi.conductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startRegistersTheThreeChannels() {
        // The test application is the app's own App, so its start-up has already run.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service channel is low importance and the notices channel default.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("servicio").getImportance());
        NotificationChannel solicitudes = nm.getNotificationChannel("solicitudes_v1");
        assertEquals("Solicitudes de viaje", solicitudes.getName().toString());
        assertTrue(solicitudes.shouldVibrate());
        // 1 is Notification.VISIBILITY_PUBLIC, so requests show in full on the lock screen.
        assertEquals(1, solicitudes.getLockscreenVisibility());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("avisos").getImportance());
    }
}
