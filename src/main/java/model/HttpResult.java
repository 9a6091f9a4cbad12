/*
 * An immutable pair: an HTTP code and body, or a geolocation origin and its callback.
 */
package model;

public final class HttpResult {
   public final Object first;
   public final Object second;

   public HttpResult(Object first, Object second) {
      this.first = first;
      this.second = second;
   }
}
