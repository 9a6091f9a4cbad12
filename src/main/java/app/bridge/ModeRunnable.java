/*
 * Runnable with two modes chosen by constructor argument order. Mode 0 hands the text to the
 * permissions bridge's activity through handleRequest. Mode 1 posts a "t_disp" request with a
 * disconnected body, passing the text as the third argument, then queues an ActivityCheckTask with
 * code 1 on the service's handler.
 */
package app.bridge;

import app.support.AppUtils;

import com.belnezo.taxi.conductor.ServicioUbicacion;

public final class ModeRunnable implements Runnable {
   public final int mode;
   public final String text;
   /**
    * Either a PermissionsBridge or a ServicioUbicacion, depending on mode; run casts it to match.
    */
   public final Object target;

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            ((PermissionsBridge)this.target).activity.handleRequest(this.text);
            return;
         default:
            AppUtils.postRequest("t_disp", "{\"disp\":\"desconectado\"}", this.text);
            ServicioUbicacion service = (ServicioUbicacion)this.target;
            // Posted on the service's own handler, so the check runs on that handler's thread
            // after the request call returns.
            service.handler.post(new ActivityCheckTask(service, 1));
            return;
      }
   }

   public ModeRunnable(String text, ServicioUbicacion target) {
      this.mode = 1;
      this.text = text;
      this.target = target;
   }

   public ModeRunnable(PermissionsBridge target, String text) {
      this.mode = 0;
      this.target = target;
      this.text = text;
   }
}
