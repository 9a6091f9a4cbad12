/*
 * Holds a context's NotificationManager and posts untagged notifications through it.
 */
package notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class ContextHolder {
   public final NotificationManager notificationManager;

   public ContextHolder(Context context) {
      // Looked up once per holder and reused for every post.
      this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   public void notify(int id, Notification notification) {
      // The null tag leaves the id alone as the key, so posting the same id again replaces the
      // shown notification.
      notificationManager.notify(null, id, notification);
   }
}
