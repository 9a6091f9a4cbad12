/*
 * Immutable location reading with latitude, longitude, optional heading and accuracy, and a time
 * value. equals and hashCode cover all five fields, and both treat null heading or accuracy as a
 * valid value.
 */
package app.bridge;

import app.support.AppUtils;

public final class LocationFix {
   public final double lat;
   public final double lng;
   public final Float rumbo;
   public final Float prec;
   public final long t;

   public LocationFix(double lat, double lng, Float rumbo, Float prec, long t) {
      this.lat = lat;
      this.lng = lng;
      this.rumbo = rumbo;
      this.prec = prec;
      this.t = t;
   }

   @Override
   public final String toString() {
      return "Fix(lat=" + this.lat + ", lng=" + this.lng + ", rumbo=" + this.rumbo + ", prec=" + this.prec + ", t=" + this.t + ")";
   }

   @Override
   public final int hashCode() {
      int result = Double.hashCode(this.lat);
      result = result * 31 + Double.hashCode(this.lng);
      result = result * 31;
      Float component = this.rumbo;
      // A null heading or accuracy adds 0 before the next multiplication by 31.
      result = (result + (component != null?component.hashCode():0)) * 31;
      component = this.prec;
      return (result + (component != null?component.hashCode():0)) * 31 + Long.hashCode(this.t);
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof LocationFix)) {
         return false;
      } else {
         LocationFix fix = (LocationFix)other;
         // Double.compare is used rather than ==, so NaN equals NaN, while 0.0 and -0.0 count as
         // different.
         if(Double.compare(this.lat, fix.lat) != 0) {
            return false;
         } else if(Double.compare(this.lng, fix.lng) != 0) {
            return false;
         } else if(!AppUtils.equalsNullSafe(this.rumbo, fix.rumbo)) {
            return false;
         } else if(!AppUtils.equalsNullSafe(this.prec, fix.prec)) {
            return false;
         } else {
            return this.t == fix.t;
         }
      }
   }
}
