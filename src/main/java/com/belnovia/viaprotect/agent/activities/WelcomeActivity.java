/*
 * Registers the device with the server, by email or as a guest, before the main screen is used.
 * onCreate either jumps to the navigation drawer when the stored skip flag is set, or builds a
 * Device carrying a generated device key. Form listeners call proceed and isInputValid; register
 * fills the device's user id or auth code and runs RegisterTask off the main thread. A 409
 * response carries a team list, shown as a confirm dialog for one team or a choice list for
 * several, and the dialog callbacks set the auth code and register again. On success the returned
 * keys are stored, background services are started and the drawer opens.
 */
package com.belnovia.viaprotect.agent.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.agent.WifiBroadcastReceiver;
import com.belnovia.viaprotect.agent.fragments.dialogs.AlertDialogFragment;
import com.belnovia.viaprotect.agent.fragments.dialogs.AlertDialogListFragment;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Device;
import com.belnovia.viaprotect.model.RegisterationTeamDetails;
import com.belnovia.viaprotect.model.reponse.RegisterResponse;
import com.belnovia.viaprotect.model.reponse.ReportListResponse;
import com.belnovia.viaprotect.model.request.RegisterAsGuestRequest;
import com.belnovia.viaprotect.model.request.RegisterRequest;
import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.listener.SensorDownloadServiceAlarmListener;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import sensors.AnalyticsEvent;
import sensors.AuditLog;
import sensors.BaseActivity;
import sensors.ClassLoaderHelper;
import sensors.CommonValues;
import sensors.ApiClient;
import sensors.ComponentToggle;
import sensors.GcmRegisterService;
import sensors.NavDrawerActivity;
import sensors.WelcomeEnterKeyListener;
import sensors.WelcomeCheckListener;
import sensors.WelcomeAcceptListener;
import sensors.UiUtils;
import sensors.PrefsManager;
import sensors.Logger;
import sensors.SensorTypes;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class WelcomeActivity extends BaseActivity implements AlertDialogFragment.AlertDialogCallbacks,
        AlertDialogListFragment.AlertDialogListItemCallback {

    static final String TAG = WelcomeActivity.class.getSimpleName();
    private TextView agreementTextView;
    private View registerForm;
    private View loadingContainer;
    private Button signupButton;
    private TextView welcomeHelpLink;
    private AutoCompleteTextView emailInput;
    private Button asGuestButton;
    /**
     * Built in createDevice and changed by register and the dialog callbacks. RegisterTask reads
     * it on a background thread when building the request.
     */
    private Device device;
    /**
     * selectedTeam is set only in the single-team case and read by onPositiveClick. teams holds
     * the whole list, which onItemSelected indexes with the dialog's selection.
     */
    private RegisterationTeamDetails selectedTeam;
    private List<RegisterationTeamDetails> teams;
    
    static {
        // Inserts the SpongyCastle provider first in the JCA provider list when the class loads.
        // Later lookups that name no provider then get its algorithms before the platform's.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    // Entry points for the form listeners
    public static void proceed(WelcomeActivity activity, boolean asGuest) {
        // register and validateEmail are private, so listeners outside this class reach them only
        // through these two static methods.
        activity.register(asGuest);
    }

    public static boolean isInputValid(WelcomeActivity activity) {
        return activity.validateEmail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any stored reports on each creation, before a registration can start.
        PrefsManager.getInstance().setReports((ReportListResponse) null);
        getActionBarHelper().setHomeAsUpEnabled(false);
        getActionBarHelper().setHomeEnabled(false);
        getActionBarHelper().hide();
        
        setContentView(R.layout.welcome_activity);

        initViews();
        // This is the same flag LaunchActivity wrote. When it is set the form is never used and
        // the drawer opens at once.
        if (!PrefsManager.getInstance().shouldSkipWelcome()) {
            createDevice();
        } else {
            startActivityClearTop(NavDrawerActivity.class);
            finish();
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu for this activity
        return false;
    }

    /**
     * Sets manufacturer and model, then loads a class by name through ClassLoaderHelper. It calls
     * that class's static no-argument method to get a keys object, and another method on that
     * object for the device key string. Failures are unwrapped to their cause. A
     * GeneralSecurityException is reported by toast and log without setting the key; any other
     * cause is rethrown unchecked.
     */
    private void createDevice() {
        device = new Device();
        device.setManufacturer(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        try {
            Object keys = ClassLoaderHelper.loadClass("o.dE").getMethod("\u02ca").invoke(null);
            device.setDeviceKey((String) ClassLoaderHelper.loadClass("o.dE").getMethod("\u02cb").invoke(keys));
        } catch (Throwable t) {
            try {
                throw t.getCause();
            } catch (GeneralSecurityException e) {
                Toast.makeText(getApplicationContext(), "Error generating Device Encrpytion Keys: " + e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                Logger.error("Error generateRegisterationKeys: " + e.getMessage(), e);
            } catch (Throwable other) {
                throw rethrow(other);
            }
        }
    }

    @Override
    public void closeActivity() {

    }

    /**
     * Shows or hides the form, and hides the loading view in either case.
     */
    private void setFormHidden(boolean hidden) {
        registerForm.setVisibility(hidden ? View.GONE : View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
    }

    private void initViews() {
        emailInput = (AutoCompleteTextView) findViewById(R.id.emailInputAuto);
        emailInput.setAdapter(createEmailAdapter(getApplicationContext()));
        emailInput.setOnKeyListener(new WelcomeEnterKeyListener(this));

        signupButton = (Button) findViewById(R.id.signupButton);
        asGuestButton = (Button) findViewById(R.id.asGuestButton);
        registerForm = findViewById(R.id.register_form_container);
        loadingContainer = findViewById(R.id.loading_container);
        agreementTextView = (TextView) findViewById(R.id.agreementTextView);
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        UiUtils.stripLinkUnderlines(agreementTextView);

        welcomeHelpLink = (TextView) findViewById(R.id.welcomeHelpLink);
        welcomeHelpLink.setMovementMethod(LinkMovementMethod.getInstance());
        UiUtils.stripLinkUnderlines(welcomeHelpLink);

        signupButton.setOnClickListener(new WelcomeCheckListener(this));
        asGuestButton.setOnClickListener(new WelcomeAcceptListener(this));
    }

    /**
     * Returns false with a toast when the field is empty or does not match
     * CommonValues.EMAIL_PATTERN. The empty check comes first, so the pattern never sees empty
     * text.
     */
    private boolean validateEmail() {
        boolean valid = true;
        Editable emailtext = emailInput.getText();
        if (TextUtils.isEmpty(emailtext)) {
            valid = false;
            Toast.makeText(getApplicationContext(), R.string.msg_register_email_cannot_be_null, Toast.LENGTH_SHORT).show();
        } else if (!isValidEmail(emailtext.toString())) {
            valid = false;
            Toast.makeText(getApplicationContext(), R.string.msg_register_email_invalid_length, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Guest mode clears both auth code and user id, so the request carries neither. In email mode
     * the typed address becomes the user id only when no auth code is set. After a team is chosen,
     * the callbacks set the auth code and clear the user id, so the repeat registration goes by
     * team.
     */
    private void register(boolean asGuest) {
        hideKeyboard(emailInput);
        if (asGuest) {
            device.setAuthCode(null);
            device.setUserId(null);
        } else {
            if (TextUtils.isEmpty(device.getAuthCode())) {
                device.setUserId(emailInput.getText().toString());
            }
        }

        // A new task is made each time because an AsyncTask instance can execute only once.
        new RegisterTask(asGuest).execute();
    }

    private void setLoadingVisible(boolean isLoading) {
        loadingContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    // Single team
    @Override
    public void onPositiveClick(int requestCode) {
        // Request code 1 is the single-team confirm dialog shown in handleRegisterResponse.
        // Accepting it registers with that team's auth code.
        if (1 == requestCode) {
            device.setAuthCode(selectedTeam.getAuthCode());
            device.setUserId(null);
            register(false);
        }

    }

    // Multiple teams
    @Override
    public void onItemSelected(int requestCode, int selected) {
        // Request code 2 is the team list dialog. selected indexes teams, which is in the same
        // order as the names shown.
        if (2 == requestCode) {
            RegisterationTeamDetails team = teams.get(selected);
            device.setAuthCode(team.getAuthCode());
            device.setUserId(null);
            register(false);
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {
        // Declining the single team falls back to guest registration. register(true) then resets
        // the auth code and user id to null before sending.
        if (1 == requestCode) {
            device.setAuthCode("none");
            register(true);
        }
    }

    /**
     * Offers the addresses of on-device accounts that match the email pattern. The HashSet drops
     * duplicates, so the dropdown order is not fixed.
     */
    private ArrayAdapter<String> createEmailAdapter(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (int i = 0; i < accounts.length; i++) {
            if (isValidEmail(accounts[i].name))
                emailSet.add(accounts[i].name);
        }
        String[] emails = emailSet.toArray(new String[emailSet.size()]);
        return new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, emails);
    }

    private boolean isValidEmail(String email) {
        Matcher matcher = CommonValues.EMAIL_PATTERN.matcher(email);
        return matcher.matches();
    }

    // Rethrows a throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves here
        // without a throws clause. Callers write throw rethrow(...) so the language's flow checks
        // treat the call as ending the statement.
        throw (T) thrown;
    }

    /**
     * Runs one registration: it shows the loading view, sends the request off the main thread and
     * handles the outcome on the main thread. guest is fixed per task. error keeps any exception
     * from doInBackground so the failure message can use it.
     */
    class RegisterTask extends AsyncTask<Void, Void, RegisterResponse> {
        private final boolean guest;
        private Throwable error;

        public RegisterTask(boolean asGuest) {
            guest = asGuest;
        }

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
            super.onPreExecute();
        }

        @Override
        protected RegisterResponse doInBackground(Void... params) {
            // A null result with error set means the send failed; handleRegisterResponse treats
            // any null response as a failure.
            RegisterResponse response = null;
            try {
                RegisterRequest request = null;
                if (guest) {
                    request = new RegisterAsGuestRequest(device);
                    // The stored registered email follows the request type: it is removed for a
                    // guest and set to the typed text for email.
                    PrefsManager.getInstance().remove("PREF_REGISTERED_EMAIL");
                } else {
                    request = new RegisterRequest(device);
                    PrefsManager.getInstance().putString("PREF_REGISTERED_EMAIL", emailInput.getText().toString());
                }
                response = ApiClient.getInstance().send(request, RegisterResponse.class);
            } catch (Exception e) {
                Logger.error("Error registering device:" + e.getMessage(), e);
                error = e;

            }
            return response;
        }

        /**
         * Success needs a non-null response whose isSuccessful is true. A 409 conflict means a
         * team must be chosen and a dialog is shown; any other failure becomes a toast. Exceptions
         * thrown while handling are caught at the end, logged and toasted, so the activity stays
         * open.
         */
        protected void handleRegisterResponse(RegisterResponse response) {
            setLoadingVisible(false);
            boolean success = response != null && response.isSuccessful();
            try {
                if (success) {
                    registerForm.setVisibility(success ? View.GONE : View.VISIBLE);
                    String regId = response.getRegisteredDeviceApiKey();
                    Logger.debug("RegId/ApiKey received");
                    try {
                        // Gets the keys object as createDevice does, then passes the registered
                        // API key and the server public key to its two-string method of the same
                        // name. The cause of a reflection failure is rethrown and reaches the
                        // outer catch.
                        Object keys = ClassLoaderHelper.loadClass("o.dE").getMethod("\u02ca").invoke(null);
                        ClassLoaderHelper.loadClass("o.dE").getMethod("\u02ca", String.class, String.class).invoke(keys, regId,
                                response.getServerPublicKey());
                    } catch (Throwable t) {
                        throw rethrow(t.getCause());
                    }
                    String registerType = guest ? "Guest" : "Email";
                    Logger.debug("WecomeActivity: Account/Signup/" + registerType);
                    ViaProtectAgentApplication.getInstance().getTracker().send(new AnalyticsEvent.AnalyticsEventBuilder().setCategory("Account").setAction("Signup").setLabel(registerType).build());

                    // Drops the device key from the Device object once registration has succeeded.
                    device.setDeviceKey(null);
                    // start download service
                    WakefulIntentService.sendWakefulWork(getApplicationContext(),
                            SensorDownloadService.getStartingIntent(getApplicationContext(), true, false));
                    // Schedules recurring download alarms after the immediate download queued just
                    // above.
                    SensorDownloadService.scheduleAlarms(new SensorDownloadServiceAlarmListener(false), getApplicationContext());

                    setFormHidden(true);

                    // After this, GCM registration is queued and WifiBroadcastReceiver is enabled
                    // through ComponentToggle, only once the device is registered, before the
                    // drawer opens.
                    forceSendSensorData();
                    
                    WakefulIntentService.sendWakefulWork(getApplicationContext(), GcmRegisterService.getStartingIntent(getApplicationContext()));
                    
                    ComponentToggle.enable(getApplicationContext(), WifiBroadcastReceiver.class);

                    startActivityClearTop(NavDrawerActivity.class);
                    finish();
                } else {
                    // HTTP 409 is handled as the account needing a team choice rather than as a
                    // plain failure.
                    if (response != null && response.getCode() == HttpURLConnection.HTTP_CONFLICT) {
                        // multiple teams 409 response
                        teams = response.getTeams();
                        if (teams == null || teams.isEmpty()) {
                            Logger.debug("fail - empty team list, this shouldn't happen");
                        } else if (teams.size() > 1) {
                            ArrayList<String> items = new ArrayList<String>(teams.size());
                            int i = 0;
                            for (RegisterationTeamDetails team : teams) {
                                items.add(i++, team.getName());
                            }
                            // display choice dialog
                            AlertDialogListFragment.show(getSupportFragmentManager(), R.string.welcome_approve_team_title,
                                    getString(R.string.welcome_approve_teams_msg), items, 2);
                            // now just wait for the alert dialog to invoke
                            // onItemSelected()
                        } else {
                            // With one team it is kept in selectedTeam. Request code 1 ties the
                            // dialog's answer to onPositiveClick or onNegativeClick.
                            selectedTeam = teams.get(0);
                            AlertDialogFragment.show(getSupportFragmentManager(), R.string.welcome_approve_team_title,
                                    getString(R.string.welcome_approve_team_msg, selectedTeam.getName()), R.string.welcome_approve_team_ok,
                                    R.string.welcome_approve_team_cancel, 1);

                        }

                    } else {
                        // failed registration
                        String message = "Unknown";
                        // The message is the stored exception's message first, else the server's
                        // non-empty message, else "Unknown". Only the exception case is written to
                        // the audit log, at level 3. Example: an exception with message "timeout"
                        // shows the register-error text with "timeout".
                        if (error != null) {
                            message = error.getMessage();
                            AuditLog.log(3, "register", message);
                            Logger.error(message, error);
                        } else if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                            message = response.getMessage();
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.err_register_device, message), Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            } catch (Exception e) {
                AuditLog.logException(e);
                Logger.error("Erorr Reg:", e);
                Toast.makeText(getApplicationContext(), getString(R.string.err_register_device, e.getMessage()), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        /**
         * Queues one wakeful intent with the ACTION_FORCE_SEND_DATA_TO_SERVER action for each
         * entry in SensorTypes.ALL, right after registration.
         */
        private void forceSendSensorData() {
            // Send force send intent for each sensor
            for (String sensor : SensorTypes.ALL) {
                Intent sensorIntent = SensorDataCollectionService.getStartingIntent(getApplicationContext(), sensor, null,
                        "ACTION_FORCE_SEND_DATA_TO_SERVER");
                SensorDataCollectionService.sendWakefulWork(getApplicationContext(), sensorIntent);
            }
        }

        /**
         * onPostExecute runs on the main thread, which handleRegisterResponse needs for its view,
         * toast and dialog calls.
         */
        @Override
        protected void onPostExecute(final RegisterResponse response) {
            handleRegisterResponse(response);
        }

    }

}
