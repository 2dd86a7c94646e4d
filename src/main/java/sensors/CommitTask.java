/*
 * Commits the shared PrefsManager editor on a background thread instead of on the caller's thread.
 */
package sensors;

import android.os.AsyncTask;

class CommitTask extends AsyncTask<Void, Void, Void> {
    final PrefsManager owner;

    CommitTask(PrefsManager prefsManager) {
        owner = prefsManager;
    }

    protected Void doInBackground(Void... params) {
        owner.editor.commit();
        return null;
    }
}
