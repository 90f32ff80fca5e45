/*
 * Posted to the UI thread by TwitterShareRunnable when no login is stored, because the web view
 * and dialog must be created there. The client receives the owner's Twitter instance, bitmap and
 * text so the post can continue once the PIN is read.
 */
package com.fenvebex.skeepermozart.util;

import android.app.Dialog;
import android.webkit.WebView;

import twitter4j.auth.RequestToken;

/**
 * Opens the authorization page in a web view dialog on the UI thread; TwitterPinWebViewClient
 * reads the PIN from it.
 */
class TwitterPinPageRunnable implements Runnable {
    final TwitterShareRunnable owner;
    private final RequestToken requestToken;

    TwitterPinPageRunnable(TwitterShareRunnable twitterShareRunnable, RequestToken requestToken) {
        this.owner = twitterShareRunnable;
        this.requestToken = requestToken;
    }

    @Override
    public void run() {
        WebView webView = new WebView(ShareSNS.activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new TwitterPinWebViewClient(owner.twitter, requestToken, owner.bitmap, owner.shareText));
        webView.loadUrl(requestToken.getAuthorizationURL());
        // Kept in a static field so it can be reached after run returns; each call replaces the
        // previous one.
        ShareSNS.twitterDialog = new Dialog(ShareSNS.activity);
        ShareSNS.twitterDialog.setContentView(webView);
        ShareSNS.twitterDialog.show();
    }
}
