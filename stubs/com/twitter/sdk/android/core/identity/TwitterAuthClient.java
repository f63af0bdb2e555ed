// Stands for Twitter Kit's TwitterAuthClient (sign-in service, not rebuilt). authorize starts an activity for
// result with REQUEST_CODE; when that result comes back through onActivityResult, RESULT_OK makes the stand-in
// account's session the active one and delivers it, any other result is a failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    static final int REQUEST_CODE = 140;
    static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";

    private Callback<TwitterSession> pendingCallback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pendingCallback = callback;
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result yields the same fixed session with no exchange with Twitter, unlike
            // Twitter Kit, which gets the token from Twitter's servers.
            TwitterCore.getInstance().getSessionManager().setActiveSession(
                    new TwitterSession(new TwitterAuthToken("twitter-stand-in-token", "twitter-stand-in-secret")));
            callback.success(new Result<TwitterSession>(TwitterCore.getInstance().getSessionManager().getActiveSession()));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}
