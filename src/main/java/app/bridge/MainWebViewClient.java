/*
 * Watches navigation in the main WebView. While pages load or history changes, it sets the
 * activity's bridgeEnabled flag to whether the URL belongs to the app. URLs outside the app open through
 * the activity's openExternal instead of in the WebView. When the main page fails to load, bridgeEnabled is
 * cleared and a bundled offline page is shown.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.support.AppUtils;

import com.belnezo.taxi.conductor.MainActivity;

public final class MainWebViewClient extends WebViewClient {
   public final MainActivity activity;

   @Override
   public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      AppUtils.checkParameterNotNull(view, "view");
      MainActivity activity = this.activity;
      // A null URL is passed on as a null Uri, and isAppUrl decides what that means for bridgeEnabled.
      activity.bridgeEnabled = MainActivity.isAppUrl(activity, url != null?Uri.parse(url):null);
   }

   @Override
   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      AppUtils.checkParameterNotNull(view, "view");
      MainActivity activity = this.activity;
      activity.bridgeEnabled = MainActivity.isAppUrl(activity, url != null?Uri.parse(url):null);
   }

   @Override
   public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      AppUtils.checkParameterNotNull(view, "view");
      AppUtils.checkParameterNotNull(request, "request");
      AppUtils.checkParameterNotNull(error, "error");
      // Only failures of the top-level page swap in the offline page; failed images, scripts and
      // other sub-requests leave the current page alone.
      if(request.isForMainFrame()) {
         this.activity.bridgeEnabled = false;
         view.loadUrl("file:///android_asset/sin-conexion.html");
      }

   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      AppUtils.checkParameterNotNull(view, "view");
      AppUtils.checkParameterNotNull(request, "request");
      Uri url = request.getUrl();
      MainActivity activity = this.activity;
      if(MainActivity.isAppUrl(activity, url)) {
         // False lets the WebView load the app's own URL itself.
         return false;
      }

      AppUtils.checkNotNull(url);
      activity.openExternal(url);
      // True tells the WebView not to load the URL, since the activity has already opened it
      // outside.
      return true;
   }

   public MainWebViewClient(MainActivity activity) {
      this.activity = activity;
   }
}
