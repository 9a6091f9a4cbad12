/*
 * The app's stored state: its SharedPreferences, the token that WebBridge.guardarToken saves
 * encrypted, and the driver's disposition.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.support.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class LocalStore {
   public final SharedPreferences prefs;

   public LocalStore(Context context) {
      AppUtils.context = context.getApplicationContext();
      this.prefs = context.getSharedPreferences("conductor", Context.MODE_PRIVATE);
   }

   /**
    * Reads "tok": Base64 of a 12-byte IV followed by the AES/GCM ciphertext. Null when absent or
    * when it can't be decrypted.
    */
   public String getToken() {
      String stored = prefs.getString("tok", null);
      if (stored == null) {
         return null;
      }
      try {
         byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, AppUtils.getSecretKey(), new GCMParameterSpec(128, combined, 0, 12));
         byte[] plain = cipher.doFinal(Arrays.copyOfRange(combined, 12, combined.length));
         return new String(plain, StandardCharsets.UTF_8);
      } catch (Exception e) {
         return null;
      }
   }

   public void setDisp(String disp) {
      prefs.edit().putString("disp", disp).apply();
   }
}
