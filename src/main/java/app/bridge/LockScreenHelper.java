/*
 * Sets the activity to show over the lock screen or to turn the screen on.
 */
package app.bridge;

import com.belnezo.taxi.conductor.MainActivity;

public abstract class LockScreenHelper {
   public static void showOverLockScreen(MainActivity activity) {
      activity.setShowWhenLocked(true);
   }

   public static void turnScreenOn(MainActivity activity) {
      activity.setTurnScreenOn(true);
   }
}
