/*
 * Holds fixed int identifiers for text entries in the nested Strings class, and code refers to
 * each entry by its field name rather than its number. Every value is distinct, and the
 * declaration order does not follow numeric order.
 */
package sensors;

public final class StringResources {

    /**
     * Every field except app_name is a compile-time constant, so code that uses one has the number
     * built into it.
     */
    public static final class Strings {
        /**
         * The first group runs through consecutive values from here up to
         * secure_connection_active_.
         */
        public static final int warning_weak_crypto = 2131165185;
        public static final int warning_pinned_cert_mismatch = 2131165186;
        public static final int error_could_not_find_cert_issuer_certificate_in_chain = 2131165188;
        public static final int error_could_not_find_root_ca_issuer_certificate_in_chain = 2131165189;
        /**
         * This value is lower than the two declared just above it; lookups depend only on the
         * field, not its position.
         */
        public static final int error_signature_chain_verification_failed = 2131165187;
        public static final int could_not_find_self_signed_certificate_in_chain = 2131165190;
        public static final int error_domain_check_failed = 2131165191;
        public static final int error_does_not_contain_ = 2131165192;
        public static final int error_problem_access_local_root_ca_store = 2131165193;
        public static final int install_orbot_ = 2131165194;
        public static final int market_orbot = 2131165195;
        public static final int you_must_have_orbot = 2131165196;
        public static final int yes = 2131165197;
        public static final int no = 2131165198;
        public static final int start_orbot_ = 2131165199;
        public static final int orbot_doesn_t_appear_to_be_running_would_you_like_to_start_it_up_and_connect_to_tor_ = 2131165200;
        public static final int secure_connection_active_ = 2131165201;
        /**
         * Declared without a value and assigned once in the static block. As a result it is not a
         * constant expression, and each use reads the field at run time instead of having the
         * number built into the caller.
         */
        public static final int app_name;
        /**
         * The values jump here, leaving a gap after secure_connection_active_ that no field in
         * this class fills.
         */
        public static final int common_google_play_services_install_title = 2131165304;
        public static final int common_google_play_services_install_text_phone = 2131165305;
        public static final int common_google_play_services_install_text_tablet = 2131165306;
        public static final int common_google_play_services_install_button = 2131165307;
        public static final int common_google_play_services_enable_title = 2131165308;
        public static final int common_google_play_services_enable_text = 2131165309;
        public static final int common_google_play_services_enable_button = 2131165310;
        public static final int common_google_play_services_update_title = 2131165311;
        public static final int common_google_play_services_update_text = 2131165312;
        public static final int common_google_play_services_network_error_title = 2131165313;
        public static final int common_google_play_services_network_error_text = 2131165314;
        public static final int common_google_play_services_invalid_account_title = 2131165315;
        public static final int common_google_play_services_invalid_account_text = 2131165316;
        public static final int common_google_play_services_unknown_issue = 2131165317;
        public static final int common_google_play_services_unsupported_title = 2131165318;
        public static final int common_google_play_services_unsupported_text = 2131165319;
        public static final int common_google_play_services_unsupported_date_text = 2131165320;
        public static final int common_google_play_services_update_button = 2131165321;
        public static final int common_signin_button_text = 2131165322;
        public static final int common_signin_button_text_long = 2131165323;
        public static final int auth_client_using_bad_version_title = 2131165324;
        public static final int auth_client_needs_enabling_title = 2131165325;
        public static final int auth_client_needs_installation_title = 2131165326;
        public static final int auth_client_needs_update_title = 2131165327;
        public static final int auth_client_play_services_err_notification_msg = 2131165328;
        public static final int auth_client_requested_by_msg = 2131165329;
        public static final int location_client_powered_by_google = 2131165330;
        /**
         * Last field of the consecutive group that begins at
         * common_google_play_services_install_title.
         */
        public static final int dev_feedback_email = 2131165331;

        static {
            // The assigned value is one below that of warning_weak_crypto. Leaving out this single
            // assignment, or assigning twice, would not compile.
            app_name = 2131165184;
        }
    }
}
