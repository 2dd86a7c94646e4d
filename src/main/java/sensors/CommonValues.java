/*
 * Shared constants for the screens: level names and the email pattern.
 */
package sensors;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Values shared by the screens.
 */
public interface CommonValues {

    /**
     * Score levels and risk-factor levels; risk factors sort in this order, most severe first.
     */
    enum Level {
        SEVERE, HIGH, MODERATE, LOW, POOR, WEAK, FAIR, GOOD, EXCELLENT
    }

    /**
     * Android's platform email-address pattern.
     */
    Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
}
