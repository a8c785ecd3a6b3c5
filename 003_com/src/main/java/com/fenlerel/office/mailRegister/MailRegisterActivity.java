/*
 * Shows a screen that asks the user to register an e-mail address, prefilling it from the first
 * device account whose name looks like an address. A text watcher validates the field and enables
 * the register button. A click starts a RegisterThread that sends an HTTP GET and reads one result
 * byte. The result either marks the user as registered and closes the screen, or shows a failure
 * message. One private preferences file keeps three values: a "don't ask again" flag, a registered
 * flag and the last time the screen was shown. The static checks read the same file. The worker
 * thread and the UI share progressDialog and registerThread under the activity's lock.
 */
package com.fenlerel.office.mailRegister;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.office.R;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.registration.RegistrationDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MailRegisterActivity extends Activity implements DialogInterface.OnCancelListener, View.OnClickListener 
{
	/**
	 * Name of the private preferences file that holds the three values below; shouldShowRegister
	 * and isRegistered read the same file from any Context.
	 */
	private static final String PREFERENCES_KEY = "com.fenlerel.office.mailRegister.MailRegisterActivity";

	private static final String LAST_SHOW_TIME_KEY = "last_show_time";
	private static final String DONT_ASK_AGAIN_KEY = "dont_ask_again";
	private static final String IS_REGISTERED_KEY = "is_registered";

	private Button cancelButton;
	private Button registerButton;

	/**
	 * Set by EmailTextWatcher after every edit and copied into the register button's enabled
	 * state.
	 */
	private boolean emailValid;
	/**
	 * Compiled in onCreate before any text is set, because both the watcher and findAccountEmail
	 * match against it.
	 */
	Pattern emailPattern;

	class EmailTextWatcher implements TextWatcher 
	{
		@Override
		public void afterTextChanged(Editable s) 
		{
			String text = s.toString().trim();
			text = text.toUpperCase();
			Matcher matcher = emailPattern.matcher(text);
			emailValid = matcher.matches();
			updateRegisterButton();		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }	
	}

	private ProgressDialog progressDialog;
	private RegisterThread registerThread;

	
	/**
	 * Returns the first account name that passes the pattern, or null when none does; the name is
	 * upper-cased only for the match, so the original spelling is returned.
	 */
	private String findAccountEmail()
	{
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) 
		{
			if(emailPattern.matcher(account.name.toUpperCase()).matches())
				return account.name;
		}
		return null;
	}

	/**
	 * Writes only when the box is checked, so an unchecked box never clears an earlier true value.
	 */
	private void saveDontAskAgain()
	{
		CheckBox dontAsk = (CheckBox)findViewById(R.id.dont_ask_again_checkbox);
		if(dontAsk.isChecked())
		{
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE).edit();
			editor.putBoolean(DONT_ASK_AGAIN_KEY, true);
			editor.commit();
		}
	}

	/**
	 * True only when neither flag is set and more than 24 hours (86,400,000 ms) have passed since
	 * the last onCreate; with no stored time the default 0 lets the first check pass, and a screen
	 * shown at 10:00 is not offered again before 10:00 the next day.
	 */
	public static boolean shouldShowRegister(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		boolean dontAsk = settings.getBoolean(DONT_ASK_AGAIN_KEY, false);
		boolean isRegistered = settings.getBoolean(IS_REGISTERED_KEY, false);
		boolean show = !dontAsk && !isRegistered;
		if(show)
		{
			long lastShowTime = settings.getLong(LAST_SHOW_TIME_KEY, 0);
			if(System.currentTimeMillis() - lastShowTime > 24 * 60 * 60 * 1000)
				return true;
		}
		return false;
	}

	public static boolean isRegistered(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		boolean isRegistered = settings.getBoolean(IS_REGISTERED_KEY, false);
		return isRegistered;
	}
	
	/**
	 * Runs the request off the UI thread; cancel only sets a flag, so the request still completes,
	 * but a failure after cancel shows no error.
	 */
	class RegisterThread extends Thread 
	{
		private volatile boolean cancelled;
		private boolean networkError;
		CharSequence email;

		public RegisterThread(CharSequence email) 
		{
			this.email = email;
		}

		private void sendRegistration() throws Exception
		{
			// The e-mail is URL-encoded. The shared device and registration query is then appended
			// after the trailing "&".
			// The system property "com.fenlerel.office.mailRegisterUrl" points the request at another server.
			String address = String.format(System.getProperty("com.fenlerel.office.mailRegisterUrl", "https://vendor.example/reguser_office.php") + "?email=%1$s&",
					URLEncoder.encode(email.toString()));
			{
				String params = "lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s";
				String source="mailRegister";
				address += RegistrationDialog.buildRequestQuery(MailRegisterActivity.this, params, source);
			}
			HttpGet get = new HttpGet(address);
			HttpClient client = new DefaultHttpClient();
			try
			{
			HttpResponse response = client.execute(get);
			// default to network error
			networkError = true;
			// Integer division accepts any 2xx status, e.g. 204 / 100 == 2; another status or a
			// missing entity leaves networkError true, so the network error is shown.
			if(response.getStatusLine().getStatusCode() / 100 == 2)
			{
				HttpEntity entity = response.getEntity();
				if(entity != null)
				{
					InputStream is = entity.getContent();
					// Only the first body byte is the result: an ASCII digit becomes its value, so
					// '0' gives 0, other bytes pass unchanged, and an empty body gives -1;
					// onRegisterResult treats everything but 0 as failure.
					int result = is.read();
					try 
					{
						is.close();
					}
					catch (IOException e) { }
					// ok, got the result
					networkError = false;
					if(result >= '0' && result <= '9')
						result -= '0';
					onRegisterResult(result);
				}
			}
			}
			finally
			{
				// Shutting down in finally releases the connection even when execute or reading
				// throws.
				client.getConnectionManager().shutdown();
			}
			if(networkError)
				ErrorDialogs.showError(MailRegisterActivity.this, new NetworkException());
		}
		
		public void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run() 
		{
			cancelled = false;
			networkError = false;
			try
			{
				sendRegistration();
			}
			catch (Throwable e) 
			{
				// An IOException is reported as a NetworkException and other throwables as they
				// are; nothing is shown once cancel was called.
				if(!cancelled)
				{
					networkError = true;
					Throwable error;
					e.printStackTrace();
					if(e instanceof IOException) {
						error = new NetworkException();
					} else {
						error = e;
					}
					ErrorDialogs.showError(MailRegisterActivity.this, error);
				}
			}
			// Takes the same lock as onClick and onCancel; after a cancel, progressDialog is
			// already null and the dismiss is skipped.
			synchronized (MailRegisterActivity.this) 
			{
				registerThread = null;
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	}
	
	/**
	 * Called on the worker thread from sendRegistration, so finish is posted to the UI thread; the
	 * commit runs first, so isRegistered already reads true when the screen closes.
	 */
	public void onRegisterResult(int resultCode)
	{
		// 0 means the address was registered
		if(resultCode == 0)
		{
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE).edit();
			editor.putBoolean(IS_REGISTERED_KEY, true);
			editor.commit();
			runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					finish();
				}
			});
		}
		else
			ErrorDialogs.showMessage(this, getString(R.string.registration_failed));
	}

	public void updateRegisterButton() 
	{
		registerButton.setEnabled(emailValid);
	}
	
	/**
	 * Acts only on the progress dialog from onClick; the worker keeps running, but its cancelled
	 * flag suppresses error reporting, and the cleared fields make its later cleanup skip dismiss.
	 */
	@Override
	public synchronized void onCancel(DialogInterface dialog) 
	{
		if(dialog == progressDialog)
		{
			if(registerThread != null)
			{
				registerThread.cancel();
				registerThread = null;
				progressDialog = null;
			}
		}
	}

	@Override
	public synchronized void onClick(View v) 
	{
		if(v == cancelButton)
		{
			saveDontAskAgain();
			finish();
		}
		else if(v == registerButton)
		{
			if(ConnectivityUtils.isNetworkAvailable(this)) 
			{
				String msg = getString(R.string.registering_message);
				TextView emailEdit = (TextView)findViewById(R.id.email_edit);
				// The trimmed text is the same value the watcher validated; the button is only
				// enabled when it matched.
				CharSequence email = emailEdit.getText().toString().trim();
				// Cancelable, with this activity as cancel listener, so backing out of the dialog
				// reaches onCancel.
				progressDialog = ProgressDialog.show(this, null, msg, true, true, this);
				registerThread = new RegisterThread(email);
				registerThread.start();
			} 
			else 
			{
				ErrorDialogs.showWifiSettingsDialog(this, null);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Upper-case letters only; the last label must be at least 2 letters.
		final String regex = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$";
		emailPattern = Pattern.compile(regex);
		setContentView(R.layout.mail_register);
		cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		registerButton = (Button)findViewById(R.id.register_button);
		registerButton.setOnClickListener(this);
		// Stays disabled until the watcher reports a valid address.
		registerButton.setEnabled(false);
		CheckBox dontAsk = (CheckBox)findViewById(R.id.dont_ask_again_checkbox);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		boolean dontAskAgain = settings.getBoolean(DONT_ASK_AGAIN_KEY, false);
		dontAsk.setChecked(dontAskAgain);
        EditText emailEdit = (EditText) findViewById(R.id.email_edit);
        emailEdit.addTextChangedListener(new EmailTextWatcher());
        String accountEmail = findAccountEmail();
        // setText fires EmailTextWatcher, so a matching account address enables the register
        // button at once.
        if(accountEmail != null)
        	emailEdit.setText(accountEmail);
        // remember last launch
		SharedPreferences.Editor editor = settings.edit();
		// Written on every launch; shouldShowRegister measures its 24-hour gap from this value.
		editor.putLong(LAST_SHOW_TIME_KEY, System.currentTimeMillis());
		editor.commit();
	}
}
