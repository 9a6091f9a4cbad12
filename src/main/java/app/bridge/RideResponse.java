/*
 * Holds one parsed reply from the status endpoint as an immutable value: HTTP code, combined ok
 * flag, account state, base disposition, optional request data and optional trip state.
 * RideResponseHandler builds it from the JSON body and reads its fields to choose what the
 * driver's service does next. equals, hashCode and toString give it value semantics over all nine
 * fields.
 */
package app.bridge;

import app.support.AppUtils;

public final class RideResponse {

    public final String accountState;
    public final String baseDisp;
    public final int httpCode;
    public final boolean ok;
    public final String passenger;
    public final Double pickupKm;
    public final String requestId;
    public final int remaining;
    public final String tripState;

    /**
     * estadoCuenta, dispBase and pasajero must be non-null and are checked first; requestId,
     * pickupKm and tripState may be null, meaning no pending request, no pickup distance and no
     * active trip.
     */
    public RideResponse(int httpCode, boolean ok, String estadoCuenta, String dispBase, String requestId, String pasajero, int remaining, Double pickupKm, String tripState) {
        AppUtils.checkParameterNotNull(estadoCuenta, "estadoCuenta");
        AppUtils.checkParameterNotNull(dispBase, "dispBase");
        AppUtils.checkParameterNotNull(pasajero, "pasajero");
        this.httpCode = httpCode;
        this.ok = ok;
        this.accountState = estadoCuenta;
        this.baseDisp = dispBase;
        this.requestId = requestId;
        this.passenger = pasajero;
        this.remaining = remaining;
        this.pickupKm = pickupKm;
        this.tripState = tripState;
    }

    /**
     * Compares the nine fields in constructor order and stops at the first difference; the
     * nullable fields go through equalsNullSafe, so two nulls count as equal.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RideResponse)) {
            return false;
        }
        RideResponse rideResponse = (RideResponse) other;
        if (this.httpCode != rideResponse.httpCode) {
            return false;
        }
        if (this.ok != rideResponse.ok) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.accountState, rideResponse.accountState)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.baseDisp, rideResponse.baseDisp)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.requestId, rideResponse.requestId)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.passenger, rideResponse.passenger)) {
            return false;
        }
        if (this.remaining != rideResponse.remaining) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.pickupKm, rideResponse.pickupKm)) {
            return false;
        }
        return AppUtils.equalsNullSafe(this.tripState, rideResponse.tripState);
    }

    /**
     * Folds the fields with the multiply-by-31 scheme in the same order equals compares them, so
     * equal responses hash equally; the three required strings are hashed directly and each
     * nullable field adds 0 when null.
     */
    public final int hashCode() {
        int iHashCode = ((Integer.hashCode(this.httpCode) * 31) + Boolean.hashCode(this.ok)) * 31;
        int iHashCode2 = (this.accountState.hashCode() + iHashCode) * 31;
        int iHashCode3 = (this.baseDisp.hashCode() + iHashCode2) * 31;
        String str = this.requestId;
        int iHashCode4 = (this.passenger.hashCode() + ((iHashCode3 + (str == null ? 0 : str.hashCode())) * 31)) * 31;
        Double d = this.pickupKm;
        int iHashCode5 = (Integer.hashCode(this.remaining) + iHashCode4) * 31;
        int iHashCode6 = (iHashCode5 + (d == null ? 0 : d.hashCode())) * 31;
        String str2 = this.tripState;
        return iHashCode6 + (str2 != null ? str2.hashCode() : 0);
    }

    public final String toString() {
        // Labels use the Spanish JSON-side names rather than the field names, for example
        // requestId prints as solicitudId.
        return "Respuesta(http=" + this.httpCode + ", ok=" + this.ok + ", estadoCuenta=" + this.accountState + ", dispBase=" + this.baseDisp + ", solicitudId=" + this.requestId + ", pasajero=" + this.passenger + ", restan=" + this.remaining + ", kmRecogida=" + this.pickupKm + ", viajeEstado=" + this.tripState + ")";
    }
}
