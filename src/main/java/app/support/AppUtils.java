/*
 * Static helpers shared by the app: null checks in the style of the Kotlin runtime, permission
 * checks, the start of the location service, the AES key that protects the stored token, and the
 * POST of a JSON body to the taxi server.
 */
package app.support;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belnezo.taxi.conductor.ServicioUbicacion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import model.HttpResult;
import notify.ContextHolder;
import notify.NotificationSupport;

public abstract class AppUtils {
   /**
    * System property that replaces the server's base URL, so a run can point the app at a server
    * on this machine.
    */
   public static final String SERVER_PROPERTY = "taxi.servidor";
   /**
    * The application context, kept by LocalStore so the key file can be found.
    */
   public static volatile Context context;
   private static SecretKey key;

   public static boolean equalsNullSafe(Object a, Object b) {
      return Objects.equals(a, b);
   }

   public static void throwUninitialized(String name) {
      throw new IllegalStateException("lateinit property " + name + " has not been initialized");
   }

   public static void checkNotNull(Object value) {
      if (value == null) {
         throw new NullPointerException();
      }
   }

   public static void checkParameterNotNull(Object value, String name) {
      if (value == null) {
         throw new NullPointerException("Parameter specified as non-null is null: " + name);
      }
   }

   public static void checkNotNullExpression(Object value, String expression) {
      if (value == null) {
         throw new NullPointerException(expression + " must not be null");
      }
   }

   public static boolean hasPermission(Context c, String permission) {
      return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
   }

   public static boolean hasFineLocation(Context c) {
      return hasPermission(c, Manifest.permission.ACCESS_FINE_LOCATION);
   }

   // Background location is a separate permission from SDK 29; before that fine location covers it.
   public static boolean hasBackgroundLocation(Context c) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         return hasFineLocation(c);
      }
      return hasPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
   }

   // Below SDK 33 there is no runtime permission; the user's notification switch decides.
   public static boolean hasNotificationPermission(Context c) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
         return NotificationSupport.areNotificationsEnabled(new ContextHolder(c).notificationManager);
      }
      return hasPermission(c, Manifest.permission.POST_NOTIFICATIONS);
   }

   public static boolean hasAllPermissions(Context c) {
      return hasFineLocation(c) && hasNotificationPermission(c) && hasBackgroundLocation(c);
   }

   public static void startLocationService(Context c) {
      c.startForegroundService(new Intent(c, ServicioUbicacion.class));
   }

   /**
    * One AES-256 key for the token's AES/GCM, made on first use and kept in the app's private
    * files.
    */
   public static synchronized SecretKey getSecretKey() {
      if (key == null) {
         try {
            File file = new File(context.getFilesDir(), "clave");
            byte[] bytes;
            if (file.length() == 32) {
               bytes = Files.readAllBytes(file.toPath());
            } else {
               bytes = new byte[32];
               new SecureRandom().nextBytes(bytes);
               Files.write(file.toPath(), bytes);
            }
            key = new SecretKeySpec(bytes, "AES");
         } catch (IOException e) {
            throw new IllegalStateException(e);
         }
      }
      return key;
   }

   /**
    * POSTs the JSON body to the server's endpoint with the token in the Authorization header.
    * Returns the HTTP code and the body, or null when no reply arrived.
    */
   public static HttpResult postRequest(String endpoint, String body, String token) {
      HttpURLConnection conn = null;
      try {
         String base = System.getProperty(SERVER_PROPERTY, "https://taxis.example");
         conn = (HttpURLConnection) new URL(base + "/" + endpoint).openConnection();
         conn.setConnectTimeout(15000);
         conn.setReadTimeout(15000);
         conn.setRequestMethod("POST");
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
         conn.setRequestProperty("Authorization", "Bearer " + token);
         try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
         }
         int code = conn.getResponseCode();
         InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
         ByteArrayOutputStream reply = new ByteArrayOutputStream();
         if (in != null) {
            try (InputStream stream = in) {
               stream.transferTo(reply);
            }
         }
         return new HttpResult(code, reply.toString(StandardCharsets.UTF_8));
      } catch (IOException e) {
         return null;
      } finally {
         if (conn != null) {
            conn.disconnect();
         }
      }
   }
}
