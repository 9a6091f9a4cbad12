/*
 * WebView client that refuses every navigation: returning true always stops the WebView from
 * loading the requested URL, whatever it is.
 */
package app.bridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.support.AppUtils;

public final class BlockingWebViewClient extends WebViewClient {
   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      AppUtils.checkParameterNotNull(view, "view");
      AppUtils.checkParameterNotNull(request, "request");
      return true;
   }
}
