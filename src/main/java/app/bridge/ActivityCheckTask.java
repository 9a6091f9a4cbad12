/*
 * Runs one of two deferred actions picked by kind, with target holding the object to act on. Kind
 * 0 closes out the permissions screen: it records that permissions were seen, starts the location
 * service if the stored disposition and trip flag allow it and a token exists, then finishes the
 * activity. Any other kind stops tracking on a ServicioUbicacion.
 */
package app.bridge;

import com.belnezo.taxi.conductor.PermisosActivity;
import com.belnezo.taxi.conductor.ServicioUbicacion;

import app.support.AppUtils;

public final class ActivityCheckTask implements Runnable {
    public final int kind;
    /**
     * Cast by kind, a PermissionsBridge for kind 0 and a ServicioUbicacion otherwise, so the
     * constructor's object and kind must be paired to match.
     */
    public final Object target;

    public ActivityCheckTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PermissionsBridge bridge = (PermissionsBridge) this.target;
                PermisosActivity activity = bridge.activity;
                storage.LocalStore store = activity.store;
                if (store != null) {
                    store.prefs.edit().putBoolean("vio_permisos", true).apply();
                    storage.LocalStore store2 = activity.store;
                    if (store2 != null) {
                        String disp = "desconectado";
                        // A missing stored disposition falls back to desconectado, so the
                        // availability check below always gets a value.
                        String saved = store2.prefs.getString("disp", "desconectado");
                        if (saved != null) {
                            disp = saved;
                        }
                        storage.LocalStore store3 = activity.store;
                        if (store3 != null) {
                            if (AvailabilityUtil.isAvailable(disp, store3.prefs.getBoolean("en_viaje", false))) {
                                storage.LocalStore store4 = activity.store;
                                if (store4 != null) {
                                    // Without a saved token the service is not started, but the
                                    // activity still finishes below.
                                    if (store4.getToken() != null) {
                                        AppUtils.startLocationService(activity);
                                    }
                                } else {
                                    throw null;
                                }
                            }
                            activity.finish();
                            return;
                        }
                        throw null;
                    }
                    throw null;
                }
                throw null;
            // Every kind other than 0 lands here.
            default:
                ((ServicioUbicacion) this.target).stopTracking();
                return;
        }
    }
}
