/*
 * Helpers that create and configure the app's notification channels. There are three channels with
 * fixed ids: "avisos" at default importance, "servicio" at low importance, and "solicitudes_v1" at
 * high importance. The other methods switch on vibration, public lock-screen visibility, or turn
 * off badges and Do Not Disturb bypass on a given channel.
 */
package app.bridge;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
   public static NotificationChannel createAlertsChannel(String name) {
      return new NotificationChannel("avisos", name, 3);
   }

   public static void disableBadge(NotificationChannel channel) {
      channel.setShowBadge(false);
   }

   public static NotificationChannel createServiceChannel(String name) {
      return new NotificationChannel("servicio", name, 2);
   }

   public static void setVibration(NotificationChannel channel) {
      channel.enableVibration(true);
   }

   public static NotificationChannel createRequestsChannel(String name) {
      return new NotificationChannel("solicitudes_v1", name, 4);
   }

   public static void setLockscreenPublic(NotificationChannel channel) {
      // 1 is the public visibility, so the full notification shows on the lock screen.
      channel.setLockscreenVisibility(1);
   }

   public static void disableBypassDnd(NotificationChannel channel) {
      channel.setBypassDnd(false);
   }
}
