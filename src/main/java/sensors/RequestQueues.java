/*
 * Each call returns a new RequestQueue; all of them share AsyncTask's thread pool.
 */
package sensors;

import android.content.Context;

/**
 * Creates the queue that image fetches run on.
 */
public final class RequestQueues {

    private RequestQueues() {
    }

    public static RequestQueue newQueue(Context context) {
        return new RequestQueue();
    }
}
