package sensors;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Twitter sign-in (OAuth) and status posting, which can't be had here. Signing in
 * issues a local access token; a posted tweet is kept in private preferences, in order, where
 * getPostedTweets reads it.
 */
public class TwitterAuthenticator {

    private static final String PREFS_NAME = "twitter";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_COUNT = "tweet_count";

    private final SharedPreferences prefs;

    public TwitterAuthenticator(Activity activity) {
        prefs = preferences(activity);
    }

    public boolean isAuthenticated() {
        return prefs.contains(KEY_TOKEN);
    }

    /**
     * Signs in at once and hands the token to the listener's onComplete.
     */
    public void authenticate(Activity activity, TwitterDialog.TwitterDialogListener listener) {
        String token = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_TOKEN, token).commit();
        Bundle values = new Bundle();
        values.putString(KEY_TOKEN, token);
        listener.onComplete(values);
    }

    public synchronized void tweet(String status) {
        int count = prefs.getInt(KEY_COUNT, 0);
        prefs.edit().putString("tweet_" + count, status).putInt(KEY_COUNT, count + 1).commit();
    }

    public static List<String> getPostedTweets(Context context) {
        SharedPreferences prefs = preferences(context);
        List<String> tweets = new ArrayList<String>();
        for (int i = 0; i < prefs.getInt(KEY_COUNT, 0); i++) {
            tweets.add(prefs.getString("tweet_" + i, null));
        }
        return tweets;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
