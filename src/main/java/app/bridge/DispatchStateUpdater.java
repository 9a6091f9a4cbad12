/*
 * Saves a new driver state and trip flag, then starts or stops the location service to match. A
 * driver counts as available when on a trip or "disponible" or "ocupado"; with a token and
 * location permission the service is started if needed. Without location permission, or to collect
 * the other permissions, the permission screen opens at most once, using the activity's
 * permissionsPrompted flag. When not available or with no token, a running service is stopped.
 */
package app.bridge;

import android.content.Intent;
import android.content.SharedPreferences;

import app.support.AppUtils;

import com.belnezo.taxi.conductor.MainActivity;
import com.belnezo.taxi.conductor.PermisosActivity;
import com.belnezo.taxi.conductor.ServicioUbicacion;

public final class DispatchStateUpdater implements Runnable {
   public final WebBridge owner;
   public final String disp;
   public final boolean onTrip;

   @Override
   public final void run() {
      MainActivity activity = this.owner.activity;
      SharedPreferences prefs = activity.getStore().prefs;
      String previous = "desconectado";
      // The old state is read before setDisp overwrites it, so the state change can be detected
      // later; a missing value means "desconectado".
      String stored = prefs.getString("disp", "desconectado");
      if(stored != null) {
         previous = stored;
      }

      activity.getStore().setDisp(this.disp);
      activity.getStore().prefs.edit().putBoolean("en_viaje", this.onTrip).apply();
      if(AvailabilityUtil.isAvailable(this.disp, this.onTrip) && activity.getStore().getToken() != null) {
         if(!AppUtils.hasFineLocation(activity) && !AppUtils.hasPermission(activity, "android.permission.ACCESS_COARSE_LOCATION")) {
            if(!activity.permissionsPrompted) {
               activity.permissionsPrompted = true;
               activity.startActivity(new Intent(activity, PermisosActivity.class));
            }
         } else {
            if(!ServicioUbicacion.active) {
               AppUtils.startLocationService(activity);
            }

            // Ask for the remaining permissions only once, and only when the state changed.
            if(!AppUtils.hasAllPermissions(activity) && !activity.permissionsPrompted && !previous.equals(this.disp)) {
               activity.permissionsPrompted = true;
               activity.startActivity(new Intent(activity, PermisosActivity.class));
            }
         }
      } else if(ServicioUbicacion.active) {
         activity.stopService(new Intent(activity, ServicioUbicacion.class));
      }
   }

   public DispatchStateUpdater(WebBridge owner, String disp, boolean onTrip) {
      this.owner = owner;
      this.disp = disp;
      this.onTrip = onTrip;
   }
}
