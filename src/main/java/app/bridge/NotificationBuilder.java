/*
 * Builds the ongoing notification shown while the location service runs, titled with the driver's
 * current state. Tapping it opens MainActivity, and its one action sends the "FUERA" action to
 * ServicioUbicacion. A single shared instance and a vibration pattern are created when the class
 * loads.
 */
package app.bridge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.notify.NotifyAction;
import app.notify.NotifyBuilder;
import app.support.AppUtils;

import com.belnezo.taxi.conductor.MainActivity;
import com.belnezo.taxi.conductor.R;
import com.belnezo.taxi.conductor.ServicioUbicacion;

public final class NotificationBuilder {
   public static final NotificationBuilder shared;
   /**
    * Alternating wait and vibrate times in milliseconds, starting with no wait.
    */
   public static final long[] vibrationPattern;

   public final Notification buildServiceNotification(Context c, String state) {
      AppUtils.checkParameterNotNull(c, "c");
      AppUtils.checkParameterNotNull(state, "estado");
      // Request code 1 keeps this intent apart from the content intent, which uses 0.
      PendingIntent stopIntent = PendingIntent.getService(c, 1, (new Intent(c, ServicioUbicacion.class)).setAction("com.belnezo.taxi.conductor.FUERA"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // Posts on the "servicio" channel made in NotificationChannels.
      NotifyBuilder builder = new NotifyBuilder(c, "servicio");
      builder.notification.icon = R.drawable.ic_notif;
      builder.color = -15846;
      builder.contentTitle = NotifyBuilder.limitLength("Ruta Viva activo · " + state);
      builder.contentText = NotifyBuilder.limitLength("Tu ubicación se envía mientras trabajas, aunque uses Waze o Maps.");
      builder.setFlag(Notification.FLAG_ONGOING_EVENT);
      builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE);
      builder.category = "service";
      builder.visibility = Notification.VISIBILITY_PUBLIC;
      // A tap reuses the activity when it is already on top.
      Intent openIntent = (new Intent(c, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      AppUtils.checkNotNullExpression(openIntent, "addFlags(...)");
      PendingIntent contentIntent = PendingIntent.getActivity(c, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      AppUtils.checkNotNullExpression(contentIntent, "getActivity(...)");
      builder.contentIntent = contentIntent;
      builder.actions.add(new NotifyAction(stopIntent));
      Notification notification = builder.build();
      AppUtils.checkNotNullExpression(notification, "build(...)");
      return notification;
   }

   public NotificationBuilder() {
   }

   static {
      shared = new NotificationBuilder();
      vibrationPattern = new long[]{0L, 600L, 250L, 600L, 250L, 900L};
   }
}
