/*
 * Reads whether the user lets the app show notifications.
 */
package notify;

import android.app.NotificationManager;

public abstract class NotificationSupport {
   public static boolean areNotificationsEnabled(NotificationManager manager) {
      return manager.areNotificationsEnabled();
   }
}
