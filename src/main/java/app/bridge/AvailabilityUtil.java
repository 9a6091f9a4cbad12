/*
 * Treats a driver as available when on a trip or when the state string is exactly "disponible" or
 * "ocupado".
 */
package app.bridge;

import app.support.AppUtils;
import app.text.InputPatterns;

public abstract class AvailabilityUtil {
   public static final InputPatterns helper;
   public static final kotlin.text.Regex tokenPattern;

   public static boolean isAvailable(String disp, boolean onTrip) {
      AppUtils.checkParameterNotNull(disp, "disp");
      // The comparison is case-sensitive; "Disponible" with onTrip false gives false.
      return onTrip || disp.equals("disponible") || disp.equals("ocupado");
   }

   static {
      helper = new InputPatterns();
      tokenPattern = helper.getToken();
   }
}
