/*
 * Drives a one-second loop on the service's handler that decides when to send a status update.
 * Each tick filters the latest fix by age and accuracy, then sends only when no request is in
 * flight, the backoff time has passed and the interval rules allow it. The payload goes to the
 * executor inside a StateUpdateTask, and RideResponseHandler later clears the in-flight flag. The
 * loop reposts itself every second and stops rescheduling once a tick finds the service inactive.
 */
package app.bridge;

import android.os.SystemClock;

import com.belnezo.taxi.conductor.ServicioUbicacion;

import java.util.Locale;

public final class LocationPollTask implements Runnable {
    public final ServicioUbicacion service;

    public LocationPollTask(ServicioUbicacion servicioUbicacion) {
        this.service = servicioUbicacion;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String payload;
        // Returning without posting again is what ends the loop.
        if (!ServicioUbicacion.active) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        LocationBackoff locationBackoff = this.service.trackingState;
        LocationFix locationFix = this.service.lastLocation;
        // Only a recent and accurate enough fix is sent
        if (locationFix != null && now - locationFix.t <= locationBackoff.timeoutMs) {
            Float accuracy = locationFix.prec;
            // A fix without accuracy counts as 0 and passes; a stale or too vague fix is dropped,
            // but the tick continues and may send without a position.
            if (!((accuracy != null ? accuracy.floatValue() : 0.0F) <= locationBackoff.maxAccuracy)) {
                locationFix = null;
            }
        } else {
            locationFix = null;
        }
        ServicioUbicacion servicioUbicacion = this.service;
        // requestInFlight keeps at most one update outstanding at a time.
        if (!servicioUbicacion.requestInFlight) {
            LocationBackoff locationBackoff2 = servicioUbicacion.trackingState;
            // nextTime holds off sends during backoff; a reply sets it far negative so this test
            // passes.
            if (now >= locationBackoff2.nextTime) {
                long sinceLast = now - locationBackoff2.lastTime;
                // Under minIntervalMs nothing is sent; between min and max a send needs a usable
                // fix that moved far enough; at or past maxIntervalMs a send goes out even without
                // a fix.
                if (sinceLast >= locationBackoff2.minIntervalMs) {
                    if (sinceLast < locationBackoff2.maxIntervalMs) {
                        LocationFix lastFix = locationBackoff2.lastFix;
                        // With no earlier sent fix, any usable fix is enough to send.
                        if (lastFix == null) {
                            if (locationFix == null) {
                                this.service.handler.postDelayed(this, 1000L);
                                return;
                            }
                        } else {
                            if (locationFix == null) {
                                this.service.handler.postDelayed(this, 1000L);
                                return;
                            }
                            // Haversine distance in metres to the last sent fix
                            double latitude = locationFix.lat;
                            double lastLatitude = lastFix.lat;
                            double deltaLat = Math.toRadians(latitude - lastLatitude);
                            double deltaLng = Math.toRadians(locationFix.lng - lastFix.lng);
                            double pow = Math.pow(Math.sin(deltaLat / 2), 2);
                            double cos = Math.cos(Math.toRadians(lastLatitude));
                            double cosProduct = Math.cos(Math.toRadians(latitude)) * cos;
                            // Compares 2R·asin(sqrt(a)) with R = 6.371E06 m against minDistance;
                            // for example a 0.001 degree latitude change alone gives about 111 m.
                            if (!(Math.asin(Math.sqrt(Math.pow(Math.sin(deltaLng / 2), 2) * cosProduct + pow))
                                    * (2 * 6.371E06) >= locationBackoff2.minDistance)) {
                                this.service.handler.postDelayed(this, 1000L);
                                return;
                            }
                        }
                    }
                    ServicioUbicacion servicioUbicacion2 = this.service;
                    storage.LocalStore store = servicioUbicacion2.almacen;
                    if (store == null) {
                        throw null;
                    }
                    // Without a token tracking stops, yet the repost at the end still runs once
                    // more.
                    String token = store.getToken();
                    if (token == null) {
                        servicioUbicacion2.stopTracking();
                    } else {
                        // Set before handing off, so the next tick skips sending until the reply
                        // is handled.
                        servicioUbicacion2.requestInFlight = true;
                        if (locationFix == null) {
                            // Without a usable fix only the ligero key is sent.
                            payload = "{\"ligero\":1}";
                        } else {
                            StringBuilder sb = new StringBuilder("{\"ligero\":1,\"lat\":");
                            Locale locale = Locale.US;
                            // Locale.US keeps dots in numbers; lat 10.5, lng -20.25, heading 90
                            // and accuracy 12.4 give
                            // {"ligero":1,"lat":10.500000,"lng":-20.250000,"rumbo":90.0,"prec":12}.
                            sb.append(String.format(locale, "%.6f", locationFix.lat));
                            sb.append(",\"lng\":");
                            sb.append(String.format(locale, "%.6f", locationFix.lng));
                            Number heading = locationFix.rumbo;
                            if (heading != null) {
                                float headingValue = heading.floatValue();
                                // A NaN heading or accuracy is left out rather than written as a
                                // non-number.
                                if (!Float.isNaN(headingValue)) {
                                    sb.append(",\"rumbo\":");
                                    sb.append(String.format(locale, "%.1f", headingValue));
                                }
                            }
                            Number accuracy = locationFix.prec;
                            if (accuracy != null) {
                                float accuracyValue = accuracy.floatValue();
                                if (!Float.isNaN(accuracyValue)) {
                                    sb.append(",\"prec\":");
                                    sb.append(String.format(locale, "%.0f", accuracyValue));
                                }
                            }
                            payload = sb.append('}').toString();
                            app.support.AppUtils.checkNotNullExpression(payload, "toString(...)");
                        }
                        // now becomes lastTime once a reply arrives, and locationFix becomes
                        // lastFix only when it is not null.
                        StateUpdateTask task = new StateUpdateTask(payload, token, servicioUbicacion2, now, locationFix);
                        servicioUbicacion2.executor.execute(task);
                    }
                }
            }
        }
        this.service.handler.postDelayed(this, 1000L);
    }
}
