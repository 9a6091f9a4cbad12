/*
 * Answers two kinds of WebView requests for the activity. Geolocation is denied to non-app origins
 * and granted at once when a location permission is already held; otherwise the origin and
 * callback are parked on the activity while permissions are requested with code 42. File choosing
 * keeps the WebView's callback on the activity, builds a chooser from the page's intent, and may
 * add a camera capture into a cached file whose Uri is also kept on the activity. The chooser
 * starts with request code 41.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.support.AppUtils;
import app.text.StringUtils;
import model.HttpResult;

import com.belnezo.taxi.conductor.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class MainChromeClient extends WebChromeClient {
   public final MainActivity activity;

   @Override
   public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      AppUtils.checkParameterNotNull(origin, "origin");
      AppUtils.checkParameterNotNull(callback, "callback");
      Uri uri = Uri.parse(origin);
      MainActivity activity = this.activity;
      if(!MainActivity.isAppUrl(activity, uri)) {
         // The two false arguments deny access and do not remember the answer.
         callback.invoke(origin, false, false);
      } else if(!AppUtils.hasFineLocation(activity) && !AppUtils.hasPermission(activity, "android.permission.ACCESS_COARSE_LOCATION")) {
         // The origin and callback are held on the activity until the permission result arrives.
         activity.pendingGeo = new HttpResult(origin, callback);
         activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 42);
      } else {
         // Grants access for this request only; the last argument stops the WebView from
         // remembering it.
         callback.invoke(origin, true, false);
      }

   }

   @Override
   public final boolean onShowFileChooser(WebView view, ValueCallback cb, WebChromeClient.FileChooserParams params) {
      AppUtils.checkParameterNotNull(view, "view");
      AppUtils.checkParameterNotNull(cb, "cb");
      AppUtils.checkParameterNotNull(params, "params");
      MainActivity activity = this.activity;
      ValueCallback previous = activity.fileCallback;
      if(previous != null) {
         // A callback left from an earlier chooser is answered with null so its page is not left
         // waiting.
         previous.onReceiveValue(null);
      }

      activity.fileCallback = cb;
      Intent base;

      try {
         base = params.createIntent();
      } catch (Exception e) {
         // Falls back to a plain picker accepting any type when the page's intent can't be built.
         base = (new Intent("android.intent.action.GET_CONTENT")).setType("*/*");
      }

      base.addCategory("android.intent.category.OPENABLE");
      String[] acceptTypes = params.getAcceptTypes();
      AppUtils.checkNotNullExpression(acceptTypes, "getAcceptTypes(...)");
      StringBuilder joined = new StringBuilder();
      joined.append("");
      int count = 0;

      for(String type : acceptTypes) {
         ++count;
         if(count > 1) {
            joined.append(",");
         }

         joined.append(type);
      }

      joined.append("");
      String mimes = joined.toString();
      AppUtils.checkNotNullExpression(mimes, "toString(...)");
      ArrayList extraIntents = new ArrayList();
      // Offer the camera when no type is requested or images are accepted.
      if(StringUtils.isBlank(mimes) || mimes.indexOf("image", 0) >= 0) {
         try {
            File dir = new File(activity.getCacheDir(), "camara");
            dir.mkdirs();
            File[] files = dir.listFiles();
            if(files != null) {
               // Drop photos older than one day.
               for(File old : files) {
                  if(System.currentTimeMillis() - old.lastModified() > 86400000L) {
                     old.delete();
                  }
               }
            }

            // The photo goes into the cache folder "camara" and is shared through a FileProvider
            // whose authority is the package name plus ".archivos".
            File photo = File.createTempFile("foto_", ".jpg", dir);
            Uri uri = activity.cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".archivos", photo);
            // The camera app gets both read and write access to the output Uri.
            extraIntents.add(new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
         } catch (Exception e) {
            // Any failure in creating the file or Uri just leaves out the camera choice and clears
            // the kept Uri.
            activity.cameraUri = null;
         }
      }

      Intent chooser = Intent.createChooser(base, "Tomar foto o elegir archivo").putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[])extraIntents.toArray(new Intent[0]));
      AppUtils.checkNotNullExpression(chooser, "putExtra(...)");
      boolean started = false;

      try {
         activity.startActivityForResult(chooser, 41);
         started = true;
      } catch (Exception e) {
         // If no chooser can be started, the kept callback is dropped and false tells the WebView
         // no chooser is showing.
         activity.fileCallback = null;
      }

      return started;
   }

   public MainChromeClient(MainActivity activity) {
      this.activity = activity;
   }
}
