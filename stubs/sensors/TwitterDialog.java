package sensors;

import android.os.Bundle;

/**
 * Stand-in for the Twitter sign-in dialog, which can't be had here. Only its listener is used:
 * TwitterAuthenticator reports the sign-in through it.
 */
public final class TwitterDialog {

    private TwitterDialog() {
    }

    public interface TwitterDialogListener {
        void onComplete(Bundle values);

        void onError(TwitterDialogException error);

        void onError(ProtectException error);

        void onCancel();
    }
}
