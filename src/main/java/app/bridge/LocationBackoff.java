/*
 * Holds the limits and timing state used to pace location updates, with fixed intervals, distance,
 * timeout and accuracy, plus the last fix and a retry counter.
 */
package app.bridge;

public final class LocationBackoff {
   public final long minIntervalMs = 5000L;
   public final long maxIntervalMs = 10000L;
   public final double minDistance = 20.0D;
   public final long timeoutMs = 120000L;
   public final float maxAccuracy = 250.0F;
   public long lastTime = -4611686018427387904L;
   public LocationFix lastFix;
   public long nextTime = -4611686018427387904L;
   public int attempts;

   // Exponential backoff starting at 5 s, capped at one minute.
   public final void scheduleNext(long now) {
      // Delays by attempt are 5000, 10000, 20000 and 40000 ms, and from the fifth attempt on 60000
      // ms; attempts goes up by one after each call.
      long delay = (long)Math.min(60000.0D, Math.pow(2.0D, (double)this.attempts++) * 5000.0D);
      this.nextTime = now + delay;
      this.lastTime = now;
   }
}
