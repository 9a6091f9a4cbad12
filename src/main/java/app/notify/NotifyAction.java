/*
 * The status notification's action: it takes the driver out of service through its intent.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;

public final class NotifyAction {
   public final PendingIntent intent;

   public NotifyAction(PendingIntent intent) {
      this.intent = intent;
   }

   public Notification.Action build() {
      return new Notification.Action.Builder(null, "Fuera de servicio", intent).build();
   }
}
