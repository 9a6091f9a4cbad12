/*
 * Runnable that does one of two things for the bridge's activity: action 0 stops the
 * ServicioUbicacion location service, and any other action opens the PermisosActivity screen.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;

import app.support.AppUtils;

import com.belnezo.taxi.conductor.PermisosActivity;
import com.belnezo.taxi.conductor.ServicioUbicacion;

public final class ActionRunnable implements Runnable {
   public final int action;
   public final WebBridge owner;

   @Override
   public final void run() {
      switch (this.action) {
         case 0: {
            Context context = this.owner.activity;
            AppUtils.checkParameterNotNull(context, "c");
            // Stopping a service that is not running does nothing, so this needs no check of the
            // active flag.
            context.stopService(new Intent(context, ServicioUbicacion.class));
            return;
         }
         default: {
            Context context = this.owner.activity;
            // Every action code other than 0 ends up here.
            context.startActivity(new Intent(context, PermisosActivity.class));
            return;
         }
      }
   }

   public ActionRunnable(WebBridge owner, int action) {
      this.action = action;
      this.owner = owner;
   }
}
