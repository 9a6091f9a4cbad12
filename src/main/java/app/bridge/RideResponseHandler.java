/*
 * Applies the reply to one status update on the service's handler thread. It first clears the
 * in-flight flag, then, only while tracking is active, feeds the outcome into trackingState: a
 * missing reply schedules a retry, any reply resets the backoff, and a 5xx or 429 then schedules a
 * retry as well. Other bodies are parsed into a RideResponse and mapped to a DriverAction, which
 * drives the side effects in order: logout and stop, or new-request alert, alert removal, storing
 * trip and disposition, then stopping or refreshing the status notification.
 */
package app.bridge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.SystemClock;

import com.belnezo.taxi.conductor.MainActivity;
import com.belnezo.taxi.conductor.R;
import com.belnezo.taxi.conductor.ServicioUbicacion;

import java.util.Locale;

import org.json.JSONObject;

import app.support.AppUtils;

public final class RideResponseHandler implements Runnable {
    public final ServicioUbicacion service;
    public final model.HttpResult result;
    public final long timestamp;
    public final LocationFix fix;

    public RideResponseHandler(ServicioUbicacion service, model.HttpResult result, long timestamp, LocationFix fix) {
        this.service = service;
        this.result = result;
        this.timestamp = timestamp;
        this.fix = fix;
    }

    @Override
    public final void run() {
        RideResponse respuesta;
        DriverAction action;
        ServicioUbicacion service = this.service;
        model.HttpResult result = this.result;
        long timestamp = this.timestamp;
        LocationFix locationFix = this.fix;
        boolean alert = false;
        // Cleared before the active check so LocationPollTask can send again even when this reply
        // is ignored; the poll set it just before the request went out.
        service.requestInFlight = false;
        boolean active = ServicioUbicacion.active;
        if (active) {
            if (result == null) {
                // A null result means no reply arrived; the backoff schedules the next try from
                // now and nothing else changes.
                service.trackingState.scheduleNext(SystemClock.elapsedRealtime());
            } else {
                LocationBackoff locationBackoff = service.trackingState;
                // Any reply counts as contact: lastTime takes the time the request was built,
                // which LocationPollTask compares with its min and max intervals.
                locationBackoff.lastTime = timestamp;
                if (locationFix != null) {
                    // Kept only when a fix was actually sent, so the distance check measures from
                    // the last position the server received.
                    locationBackoff.lastFix = locationFix;
                }
                locationBackoff.attempts = 0;
                // A large negative nextTime makes the poll's now >= nextTime test pass at once,
                // clearing any earlier delay.
                locationBackoff.nextTime = -4611686018427387904L;
                // result.first is read as the HTTP code and result.second as the body, which must not be
                // null.
                int httpCode = ((Number) result.first).intValue();
                String body = (String) result.second;
                AppUtils.checkParameterNotNull(body, "cuerpo");
                parse:
                {
                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                    } catch (Exception unused) {
                        // An unparseable body still keeps the HTTP code, so 5xx, 429, 401 and 403
                        // are acted on below; otherwise ok is false and nothing is stored.
                        respuesta = new RideResponse(httpCode, false, "", "desconectado", null, "", 0, null, null);
                        break parse;
                    }
                    boolean okFlag = json.optBoolean("ok", false);
                    JSONObject solicitud = json.optJSONObject("solicitud");
                    JSONObject viaje = json.optJSONObject("viaje");
                    // Both the ok field and a 2xx code are needed; for example ok true with code
                    // 404 gives false.
                    boolean ok = okFlag && 200 <= httpCode && httpCode < 300;
                    String estado = json.optString("estado", "");
                    AppUtils.checkNotNullExpression(estado, "optString(...)");
                    String dispBase = json.optString("disp_base", "desconectado");
                    AppUtils.checkNotNullExpression(dispBase, "optString(...)");
                    String requestId;
                    // An absent or empty id becomes null, so an empty string never counts as a
                    // pending request.
                    if (solicitud == null || (requestId = solicitud.optString("id")) == null || requestId.length() <= 0) {
                        requestId = null;
                    }
                    String passenger = solicitud != null ? solicitud.optString("pasajero", "") : "";
                    if (passenger == null) {
                        passenger = "";
                    }
                    int remaining = solicitud != null ? solicitud.optInt("restan", 0) : 0;
                    // isNull is also true when the key is absent, so both a missing and a JSON
                    // null km_recogida give null.
                    Double pickupKm = solicitud != null ? solicitud.isNull("km_recogida") ? null : Double.valueOf(solicitud.optDouble("km_recogida")) : null;
                    String tripState;
                    if (viaje == null || (tripState = viaje.optString("estado")) == null || tripState.length() <= 0) {
                        tripState = null;
                    }
                    respuesta = new RideResponse(httpCode, ok, estado, dispBase, requestId, passenger, remaining, pickupKm, tripState);
                }
                int replyCode = respuesta.httpCode;
                // Server errors and rate limiting only reschedule; stored state, notifications and
                // status text stay as they are.
                if (replyCode >= 500 || replyCode == 429) {
                    service.trackingState.scheduleNext(SystemClock.elapsedRealtime());
                } else {
                    storage.LocalStore store = service.almacen;
                    if (store == null) {
                        throw null;
                    }
                    // ult_sol is the id of the last request already alerted, used so the same
                    // request is not alerted twice.
                    String lastRequest = store.prefs.getString("ult_sol", "");
                    if (lastRequest == null) {
                        lastRequest = "";
                    }
                    int status = respuesta.httpCode;
                    if (status == 401 || status == 403) {
                        // 401 and 403 build actions with an empty text that differ only in the
                        // second flag, which is set only for 401.
                        action = new DriverAction(true, status == 401, false, true, "");
                    } else if (respuesta.ok) {
                        boolean inTrip = respuesta.tripState != null;
                        String requestId = respuesta.requestId;
                        boolean busy = inTrip || requestId != null;
                        boolean notApproved = !AppUtils.equalsNullSafe(respuesta.accountState, "aprobado");
                        String baseDisp = respuesta.baseDisp;
                        // Stops when the account is not aprobado, or when the base reports
                        // desconectado and the driver has neither a request nor a trip; a trip or
                        // request keeps tracking alive under desconectado.
                        boolean stop = notApproved || (AppUtils.equalsNullSafe(baseDisp, "desconectado") && !busy);
                        // Alerts only for an id not yet in ult_sol with more than 2 remaining; a
                        // request with 2 or fewer left still shows in the text but is not alerted.
                        if (requestId != null && !requestId.equals(lastRequest) && respuesta.remaining > 2) {
                            alert = true;
                        }
                        // Priority is request, then trip, then disponible, then ocupado; any other
                        // base value reads Fuera de servicio.
                        String text = requestId != null ? "Solicitud nueva" : inTrip ? "En viaje" : AppUtils.equalsNullSafe(baseDisp, "disponible") ? "Disponible" : AppUtils.equalsNullSafe(baseDisp, "ocupado") ? "Ocupado" : "Fuera de servicio";
                        action = new DriverAction(stop, false, alert, requestId == null, text);
                    } else {
                        // Any other non-ok reply, such as a 404 or an unparseable 200, gives an
                        // all-false action with empty text, so nothing below changes.
                        action = new DriverAction(false, false, false, false, "");
                    }
                    if (action.cerrarSesion) {
                        // Logout clears the stored tok and disp_id and marks the disposition
                        // desconectado before telling the driver.
                        storage.LocalStore store2 = service.almacen;
                        if (store2 == null) {
                            throw null;
                        }
                        store2.prefs.edit().remove("tok").remove("disp_id").apply();
                        storage.LocalStore store3 = service.almacen;
                        if (store3 == null) {
                            throw null;
                        }
                        store3.setDisp("desconectado");
                        // The notice goes out under id 30 only with notification permission; a
                        // SecurityException is swallowed so stopTracking below still runs.
                        if (AppUtils.hasNotificationPermission(service)) {
                            app.notify.NotifyBuilder logoutBuilder = new app.notify.NotifyBuilder(service, "avisos");
                            logoutBuilder.notification.icon = R.drawable.ic_notif;
                            logoutBuilder.contentTitle = app.notify.NotifyBuilder.limitLength("Vuelve a entrar en Rueda Azul");
                            logoutBuilder.contentText = app.notify.NotifyBuilder.limitLength("Este celular ya no está autorizado. Abre la app y entra con tu contraseña.");
                            logoutBuilder.setFlag(Notification.FLAG_AUTO_CANCEL);
                            PendingIntent openIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            AppUtils.checkNotNullExpression(openIntent, "getActivity(...)");
                            logoutBuilder.contentIntent = openIntent;
                            Notification logoutNotification = logoutBuilder.build();
                            AppUtils.checkNotNullExpression(logoutNotification, "build(...)");
                            try {
                                new notify.ContextHolder(service).notify(30, logoutNotification);
                            } catch (SecurityException ignored) {
                            }
                        }
                        service.stopTracking();
                    } else {
                        if (action.alertarSolicitud) {
                            String newRequestId = respuesta.requestId;
                            if (newRequestId != null) {
                                storage.LocalStore store4 = service.almacen;
                                if (store4 == null) {
                                    throw null;
                                }
                                store4.prefs.edit().putString("ult_sol", newRequestId).apply();
                                // ult_sol was saved just before this check, so a request first
                                // seen while MainActivity is resumed is never alerted later.
                                if (!MainActivity.resumed) {
                                    String requestId = respuesta.requestId;
                                    String passenger = respuesta.passenger;
                                    Double pickupKm = respuesta.pickupKm;
                                    int remaining = respuesta.remaining;
                                    AppUtils.checkParameterNotNull(requestId, "id");
                                    AppUtils.checkParameterNotNull(passenger, "pasajero");
                                    if (AppUtils.hasNotificationPermission(service)) {
                                        PendingIntent requestIntent = PendingIntent.getActivity(service, 2, new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("solicitud", requestId), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        AppUtils.checkNotNullExpression(requestIntent, "getActivity(...)");
                                        String distanceText = "";
                                        if (pickupKm != null) {
                                            // Locale.US keeps a dot decimal; pickupKm 2.36 yields
                                            // " · a 2.4 km", and a null distance leaves the text
                                            // empty.
                                            distanceText = " · a " + String.format(Locale.US, "%.1f", pickupKm) + " km";
                                        }
                                        app.notify.NotifyBuilder requestBuilder = new app.notify.NotifyBuilder(service, "solicitudes_v1");
                                        requestBuilder.notification.icon = R.drawable.ic_notif;
                                        requestBuilder.color = -15846;
                                        requestBuilder.contentTitle = app.notify.NotifyBuilder.limitLength("🚕 ¡Nuevo viaje!");
                                        // When the passenger string is blank, the
                                        // generic Un pasajero replaces the name.
                                        requestBuilder.contentText = app.notify.NotifyBuilder.limitLength((app.text.StringUtils.isBlank(passenger) ? "Un pasajero" : passenger) + " te pide un taxi" + distanceText + ". Toca para aceptar.");
                                        requestBuilder.priority = Notification.PRIORITY_MAX;
                                        requestBuilder.category = "call";
                                        requestBuilder.visibility = Notification.VISIBILITY_PUBLIC;
                                        requestBuilder.notification.vibrate = NotificationBuilder.vibrationPattern;
                                        requestBuilder.notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                                        Notification notification = requestBuilder.notification;
                                        notification.audioStreamType = Notification.STREAM_DEFAULT;
                                        notification.audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                                        requestBuilder.setFlag(Notification.FLAG_AUTO_CANCEL);
                                        requestBuilder.contentIntent = requestIntent;
                                        requestBuilder.fullScreenIntent = requestIntent;
                                        requestBuilder.setFlag(Notification.FLAG_HIGH_PRIORITY);
                                        // Keep the request alert between 5 and 120 seconds
                                        if (remaining < 5) {
                                            remaining = 5;
                                        } else if (remaining > 120) {
                                            remaining = 120;
                                        }
                                        // remaining is read as seconds: 3 becomes 5 and 5000 ms,
                                        // 300 becomes 120 and 120000 ms.
                                        requestBuilder.timeout = remaining * 1000;
                                        Notification requestNotification = requestBuilder.build();
                                        AppUtils.checkNotNullExpression(requestNotification, "build(...)");
                                        requestNotification.flags |= Notification.FLAG_INSISTENT;
                                        try {
                                            // Id 20 is the one cancelled below, so each new
                                            // request replaces the previous alert.
                                            new notify.ContextHolder(service).notify(20, requestNotification);
                                        } catch (SecurityException ignored) {
                                        }
                                    }
                                }
                            }
                        }
                        if (action.quitarAlerta) {
                            // In the ok branch this flag is set whenever no request is pending,
                            // clearing a stale alert.
                            new notify.ContextHolder(service).notificationManager.cancel(null, 20);
                        }
                        if (respuesta.ok) {
                            // en_viaje, written here, is what ActivityCheckTask reads before
                            // starting the location service.
                            storage.LocalStore store5 = service.almacen;
                            if (store5 == null) {
                                throw null;
                            }
                            store5.prefs.edit().putBoolean("en_viaje", respuesta.tripState != null).apply();
                            storage.LocalStore store6 = service.almacen;
                            if (store6 == null) {
                                throw null;
                            }
                            // Only ok replies overwrite stored state, so a failed reply leaves the
                            // last known disposition in place.
                            store6.setDisp(respuesta.baseDisp);
                        }
                        if (action.detener) {
                            service.stopTracking();
                        } else if (action.texto.length() > 0 && !action.texto.equals(service.status)) {
                            service.status = action.texto;
                            try {
                                new notify.ContextHolder(service).notify(10, NotificationBuilder.shared.buildServiceNotification(service, service.status));
                            } catch (SecurityException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }
}
