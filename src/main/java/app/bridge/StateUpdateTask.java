/*
 * Carries one status update off the main thread: it posts the payload with the token to t_estado,
 * then hands the result, the send time and the sent fix to a RideResponseHandler on the service's
 * handler.
 */
package app.bridge;

import com.belnezo.taxi.conductor.ServicioUbicacion;

import app.support.AppUtils;

public final class StateUpdateTask implements Runnable {
    public final String payload;
    public final String token;
    public final ServicioUbicacion service;
    public final long timestamp;
    public final LocationFix fix;

    public StateUpdateTask(String payload, String token, ServicioUbicacion service, long timestamp, LocationFix fix) {
        this.payload = payload;
        this.token = token;
        this.service = service;
        this.timestamp = timestamp;
        this.fix = fix;
    }

    @Override
    public final void run() {
        // Runs on the service executor; the result may be null, which the handler treats as no
        // reply and answers with a backoff retry.
        model.HttpResult result = AppUtils.postRequest("t_estado", this.payload, this.token);
        ServicioUbicacion service = this.service;
        service.handler.post(new RideResponseHandler(service, result, this.timestamp, this.fix));
    }
}
