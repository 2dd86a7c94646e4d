/*
 * Event types for the data-security report screen.
 */
package sensors;

/**
 * Events of the data-security report, posted on the shared EventBus.
 */
public class DataSecurityEvents {

    /**
     * A category row was tapped (ReportItemClickListener). encryptionState is the row's tag in
     * DataSecurityReportView: 0 secure, 1 insecure, 2 unknown; label is the row's shown title.
     */
    public static final class CategorySelectedEvent {
        public final int encryptionState;
        public final String label;

        /**
         * Both fields are final, so a posted event cannot change after it is sent.
         */
        public CategorySelectedEvent(int encryptionState, String label) {
            this.encryptionState = encryptionState;
            this.label = label;
        }
    }
}
