package com.fenvebex.skeepermozart.util;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * Holds the Twitter client, request token, image and text handed over by the web view client. Page
 * script reaches it as HTMLOUT.
 */
class PinJsBridge {
    final TwitterPinWebViewClient owner;
    private final Bitmap bitmap;
    private final RequestToken requestToken;
    private final String shareText;
    private final Twitter twitter;

    PinJsBridge(TwitterPinWebViewClient twitterPinWebViewClient, Twitter twitter, RequestToken requestToken, Bitmap bitmap, String shareText) {
        this.owner = twitterPinWebViewClient;
        this.twitter = twitter;
        this.requestToken = requestToken;
        this.bitmap = bitmap;
        this.shareText = shareText;
    }

    /**
     * Closes the PIN page, then trades the PIN for an access token, stores the login and posts,
     * off the UI thread.
     */
    @JavascriptInterface
    public void getPin(String pin) {
        // Dialog.dismiss may be called from any thread; it runs on the dialog's own thread.
        ShareSNS.twitterDialog.dismiss();
        new Thread(new TwitterLoginRunnable(twitter, requestToken, pin, bitmap, shareText)).start();
    }
}
