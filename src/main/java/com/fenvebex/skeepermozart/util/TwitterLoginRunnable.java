/*
 * Completes a Twitter login that began with a request token, then finishes the pending post.
 * Saving the token and secret lets TwitterShareRunnable post directly on later shares, because it
 * skips the PIN page whenever the stored token is not empty.
 */
package com.fenvebex.skeepermozart.util;

import android.graphics.Bitmap;

import com.fenvebex.skeepermozart.g.AppPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Runs off the UI thread: trades the PIN for an access token, stores the login and posts.
 */
class TwitterLoginRunnable implements Runnable {
    private final Bitmap bitmap;
    private final String pin;
    private final RequestToken requestToken;
    private final String shareText;
    private final Twitter twitter;

    TwitterLoginRunnable(Twitter twitter, RequestToken requestToken, String pin, Bitmap bitmap, String shareText) {
        this.twitter = twitter;
        this.requestToken = requestToken;
        this.pin = pin;
        this.bitmap = bitmap;
        this.shareText = shareText;
    }

    @Override
    public void run() {
        try {
            // A wrong or expired PIN throws here, so nothing is stored and nothing is posted.
            AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);
            AppPreferences prefs = AppPreferences.getInstance(ShareSNS.activity);
            prefs.setTwitterName(accessToken.getScreenName());
            prefs.setTwitterToken(accessToken.getToken());
            prefs.setTwitterSecret(accessToken.getTokenSecret());
            // The login is saved before posting, so it stays stored even if the post then fails.
            prefs.save();
            ShareSNS.postTwitter(twitter, bitmap, shareText);
        } catch (TwitterException e) {
            e.printStackTrace();
        }
    }
}
