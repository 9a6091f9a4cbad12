/*
 * Helpers that create and configure the app's notification channels. There are three channels with
 * fixed ids: "avisos" at default importance, "servicio" at low importance, and "solicitudes_v1" at
 * high importance. The other methods switch on vibration, public lock-screen visibility, or turn
 * off badges and Do Not Disturb bypass on a given channel.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannels {
   public static NotificationChannel createAlertsChannel(String name) {
      return new NotificationChannel("avisos", name, NotificationManager.IMPORTANCE_DEFAULT);
   }

   public static void disableBadge(NotificationChannel channel) {
      channel.setShowBadge(false);
   }

   public static NotificationChannel createServiceChannel(String name) {
      return new NotificationChannel("servicio", name, NotificationManager.IMPORTANCE_LOW);
   }

   public static void setVibration(NotificationChannel channel) {
      channel.enableVibration(true);
   }

   public static NotificationChannel createRequestsChannel(String name) {
      return new NotificationChannel("solicitudes_v1", name, NotificationManager.IMPORTANCE_HIGH);
   }

   public static void setLockscreenPublic(NotificationChannel channel) {
      // The full notification shows on the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
   }

   public static void disableBypassDnd(NotificationChannel channel) {
      channel.setBypassDnd(false);
   }
}
