package sensors;

/**
 * Stand-in for the error the Twitter sign-in dialog reports, which can't be had here.
 */
public class TwitterDialogException extends Exception {

    public TwitterDialogException(String message) {
        super(message);
    }
}
