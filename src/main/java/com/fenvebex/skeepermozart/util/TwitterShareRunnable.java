package com.fenvebex.skeepermozart.util;

import android.graphics.Bitmap;

import com.fenvebex.skeepermozart.g.AppPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Runs off the UI thread: posts at once with a stored login, otherwise asks for a request token
 * and has the PIN page opened on the UI thread.
 */
class TwitterShareRunnable implements Runnable {
    final Bitmap bitmap;
    final AppPreferences prefs;
    final String shareText;
    final Twitter twitter;

    TwitterShareRunnable(Twitter twitter, AppPreferences prefs, Bitmap bitmap, String shareText) {
        this.twitter = twitter;
        this.prefs = prefs;
        this.bitmap = bitmap;
        this.shareText = shareText;
    }

    @Override
    public void run() {
        try {
            if (!prefs.getTwitterToken().equals("")) {
                twitter.setOAuthAccessToken(new AccessToken(prefs.getTwitterToken(), prefs.getTwitterSecret()));
                ShareSNS.postTwitter(twitter, bitmap, shareText);
                return;
            }
            RequestToken requestToken = twitter.getOAuthRequestToken();
            ShareSNS.activity.runOnUiThread(new TwitterPinPageRunnable(this, requestToken));
        } catch (TwitterException e) {
            e.printStackTrace();
        }
    }
}
