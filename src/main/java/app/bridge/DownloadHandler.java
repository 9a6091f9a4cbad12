/*
 * Catches downloads started in a WebView and hands the URL to the activity to open outside the
 * app, rather than downloading it in place.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.DownloadListener;

import app.support.AppUtils;

import com.belnezo.taxi.conductor.MainActivity;

public final class DownloadHandler implements DownloadListener {
   public final MainActivity activity;

   @Override
   public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
      Uri uri = Uri.parse(url);
      AppUtils.checkNotNullExpression(uri, "parse(...)");
      // The parsed URI goes to the activity's openExternal; nothing is downloaded by the WebView
      // itself.
      this.activity.openExternal(uri);
   }

   public DownloadHandler(MainActivity activity) {
      this.activity = activity;
   }
}
