/*
 * Text helpers.
 */
package app.text;

public abstract class StringUtils {
   // True for an empty text or one made only of whitespace.
   public static boolean isBlank(CharSequence text) {
      for (int i = 0; i < text.length(); i++) {
         if (!Character.isWhitespace(text.charAt(i))) {
            return false;
         }
      }
      return true;
   }
}
