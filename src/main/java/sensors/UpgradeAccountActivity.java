/*
 * Lets the user submit an email to upgrade the account. The field suggests valid email names of
 * device accounts, and EmailTextWatcher enables the button only while the field has text. A click
 * runs validateInput and then starts UpgradeTask. The task hides the keyboard and shows the
 * loading view, posts an EmailPostRequest through ApiClient in the background, and then handles
 * the reply on the main thread. On success, the email is saved and the success view replaces the
 * form; on failure, a toast explains why.
 */
package sensors;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.reponse.EmailResponse;
import com.belnovia.viaprotect.model.request.EmailPostRequest;

import java.net.HttpURLConnection;
import java.util.HashSet;

public class UpgradeAccountActivity extends BaseActivity {
	private View upgradeFromView;
	private View loadingContainer;
	/**
	 * Package-private because EmailTextWatcher and UpgradeTask read it.
	 */
	Button upgradeButton;
	AutoCompleteTextView emailInput;
	private View successView;

	/**
	 * Built with this activity at construction; it reads the views only when text changes, which
	 * happens after bindViews has run.
	 */
	private TextWatcher emailWatcher = new EmailTextWatcher(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_upgrade_account);
		
		bindViews();
	}
	
	private void bindViews() {
		upgradeFromView = findViewById(R.id.upgradeFrom);
		loadingContainer = findViewById(R.id.loading_container);
		upgradeButton = (Button) findViewById(R.id.upgradeAccountButton);
		successView = findViewById(R.id.upgradeSuccess);
		
		emailInput = (AutoCompleteTextView) findViewById(R.id.upgradeEmailInput);
		emailInput.setAdapter(buildEmailAdapter(getApplicationContext()));
		emailInput.addTextChangedListener(emailWatcher);
		
		upgradeButton.setOnClickListener(new UpgradeClickListener(this));
	}
	/**
	 * A new task each time, since an AsyncTask instance can execute only once.
	 */
	final void submitUpgrade() {
		new UpgradeTask().execute();
	}
	
	private void showLoading(boolean loading) {
		loadingContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
	private void showSuccess(boolean success) {
		successView.setVisibility(success ? View.VISIBLE : View.GONE);
		upgradeFromView.setVisibility(success ? View.GONE : View.VISIBLE);
	}
	class UpgradeTask extends AsyncTask<Void, Void, EmailResponse> {
		/**
		 * Set in upgradeAccount when the request throws, and read by handleResponse to pick the
		 * message.
		 */
		private Throwable error;
		@Override
		protected void onPreExecute() {
			hideKeyboard(emailInput);
			showLoading(true);
			super.onPreExecute();
		}
		@Override
		protected EmailResponse doInBackground(Void... params) {
			return upgradeAccount(params);
		}
		@Override
		protected void onPostExecute(EmailResponse result) {
			handleResponse(result);
		}

		protected EmailResponse upgradeAccount(Void... params) {
			try {
				EmailPostRequest request = new EmailPostRequest(emailInput.getText().toString(), true);
				return ApiClient.getInstance().post(request, EmailResponse.class);
			} catch (Exception e) {
				Logger.error("Error upgrading account:" + e.getMessage(), e);
				error = e;
			}
			return null;
		}

		protected void handleResponse(EmailResponse result) {
			showLoading(false);
			// Success needs both a reply and isSuccessful; a null reply, from an exception or the
			// client, counts as failure.
			boolean success = result != null && result.isSuccessful();
			try {
				String message;
				if (success) {
					PrefsManager.getInstance().putString("PREF_REGISTERED_EMAIL", emailInput.getText().toString());
					showSuccess(success);
				} else if (result != null && result.getCode() == HttpURLConnection.HTTP_CONFLICT){
					message = result.getMessage();
					String msg = getString(R.string.err_upgrade_from_guest, message);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				} else {
					// Message priority: the thrown error's message, which is also written to
					// AuditLog; then a non-empty server message; otherwise "Unknown".
					message = "Unknown";
					if (error != null) {
						message = error.getMessage();
						AuditLog.log(3, "register", message);
					} else if (result != null && !TextUtils.isEmpty(result.getMessage())) {
						message = result.getMessage();
					}
					String msg = getString(R.string.err_upgrade_from_guest, message);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				AuditLog.logException(e);
				e.printStackTrace();
				String msg=  getString(R.string.err_upgrade_from_guest, e.getMessage());
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Reports only the first failure found: an empty field gives the cannot-be-null toast, and a
	 * pattern mismatch gives the invalid-length toast.
	 */
	final boolean validateInput() {
		boolean valid = true;
		Editable email = emailInput.getText();

		if (TextUtils.isEmpty(email)) {
			valid = false;
			Toast.makeText(getApplicationContext(), R.string.msg_register_email_cannot_be_null, Toast.LENGTH_SHORT).show();
		}
		else if (!isValidEmail(email.toString())) {
			valid = false;
			Toast.makeText(getApplicationContext(), R.string.msg_register_email_invalid_length, Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	private ArrayAdapter<String> buildEmailAdapter(Context context) {
		Account[] accounts = AccountManager.get(context).getAccounts();
		// The set drops account names repeated across accounts; suggestion order follows HashSet
		// iteration and is unspecified.
		HashSet<String> emailSet = new HashSet<String>();
		for (int x = 0; x < accounts.length; x++) {
			if (isValidEmail(accounts[x].name)) {
				emailSet.add(accounts[x].name);
			}
		}
		
		String[] emails = emailSet.toArray(new String[emailSet.size()]);
		return new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, emails);
	}
	private boolean isValidEmail(String email) {
		// matches() requires the whole string to fit the pattern, not just a substring.
		return CommonValues.EMAIL_PATTERN.matcher(email).matches();
	}
}
