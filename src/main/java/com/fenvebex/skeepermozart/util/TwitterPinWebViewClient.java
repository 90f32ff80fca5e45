/*
 * Extracts the PIN from the PIN page and continues the login. After each page finishes loading, it
 * attaches a PinJsBridge named HTMLOUT that carries the twitter client, request token, bitmap and
 * text. It then runs script that passes the page's PIN to the bridge's getPin.
 */
package com.fenvebex.skeepermozart.util;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

class TwitterPinWebViewClient extends WebViewClient {
    private final Bitmap bitmap;
    private final RequestToken requestToken;
    private final String shareText;
    private final Twitter twitter;

    TwitterPinWebViewClient(Twitter twitter, RequestToken requestToken, Bitmap bitmap, String shareText) {
        this.twitter = twitter;
        this.requestToken = requestToken;
        this.bitmap = bitmap;
        this.shareText = shareText;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.addJavascriptInterface(new PinJsBridge(this, this.twitter, this.requestToken, this.bitmap, this.shareText), "HTMLOUT");
        // Takes the inner HTML of the first code element; on a page without one the script fails
        // and getPin is never called.
        view.loadUrl("javascript:window.HTMLOUT.getPin(document.getElementsByTagName('code')[0].innerHTML);");
    }
}
