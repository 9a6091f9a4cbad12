/*
 * Collects a notification's parts in public fields and builds it with the platform
 * Notification.Builder on the given channel. Fields set directly on notification (icon, sound,
 * vibration, audio attributes) and the flags from setFlag are carried into the built notification.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

public final class NotifyBuilder {
   /**
    * The longest text limitLength lets through, in chars.
    */
   public static final int MAX_LENGTH = 5120;

   public final Context context;
   public final String channelId;
   /**
    * Never posted itself; build copies its flags and sound fields onto the real notification.
    */
   public final Notification notification = new Notification();
   public final ArrayList<NotifyAction> actions = new ArrayList<>();
   public CharSequence contentTitle;
   public CharSequence contentText;
   public int color;
   public String category;
   public int visibility;
   public int priority;
   public long timeout;
   public PendingIntent contentIntent;
   public PendingIntent fullScreenIntent;

   public NotifyBuilder(Context context, String channelId) {
      this.context = context;
      this.channelId = channelId;
      // Keeps the default stream unless a caller changes it before build.
      this.notification.audioStreamType = Notification.STREAM_DEFAULT;
   }

   public static CharSequence limitLength(CharSequence text) {
      // A 6000-char text is cut to its first 5120 chars; null and shorter text come back
      // unchanged.
      if (text != null && text.length() > MAX_LENGTH) {
         return text.subSequence(0, MAX_LENGTH);
      }
      return text;
   }

   public void setFlag(int flag) {
      // Flags only accumulate by OR; none is ever cleared here.
      notification.flags |= flag;
   }

   public Notification build() {
      // The small icon comes from notification.icon, so it must be set before build.
      Notification.Builder builder = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setColor(color)
            .setCategory(category)
            .setVisibility(visibility)
            .setPriority(priority)
            .setContentIntent(contentIntent);
      if (fullScreenIntent != null) {
         // The true marks the full-screen intent as high priority.
         builder.setFullScreenIntent(fullScreenIntent, true);
      }
      // Zero or a negative value leaves no timeout.
      if (timeout > 0) {
         builder.setTimeoutAfter(timeout);
      }
      for (NotifyAction action : actions) {
         builder.addAction(action.build());
      }
      Notification built = builder.build();
      // ORed rather than assigned, so flags the platform builder set stay on.
      built.flags |= notification.flags;
      built.vibrate = notification.vibrate;
      built.sound = notification.sound;
      built.audioStreamType = notification.audioStreamType;
      // Left at the builder's own value when none was set.
      if (notification.audioAttributes != null) {
         built.audioAttributes = notification.audioAttributes;
      }
      return built;
   }
}
