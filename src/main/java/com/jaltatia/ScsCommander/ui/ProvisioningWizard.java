/*
 * Collects the server code (a name with an optional ':port'), the user name and the password,
 * prefilled from the application's stored settings, and saves them back once all three pass the
 * checks in onOk. The fields can also be filled by scanning a QR code: onCamera starts an external
 * barcode scanner, and onActivityResult parses the scanned market URL through ReferrerIntentParser
 * and writes the values into the fields. Scanned values are only stored when OK later succeeds.
 * onResume marks the result RESULT_OK, so the caller sees RESULT_CANCELED only after onCancel.
 * Validation failures are reported through the application's feedback renderer and keep the wizard
 * open.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.ReferrerIntentParser;

public class ProvisioningWizard extends ApplicationKillableActivity
{
	// Log messages are in English - no need to translate.
	private static ScsLog Log = new ScsLog(ProvisioningWizard.class);

	/**
	 * Request code for the scanner launch; onActivityResult only handles results that carry this
	 * code.
	 */
	private static final int SCAN_QR_CODE = 0;
	/**
	 * Intent action the scanner must answer; onCamera asks the package manager for a handler
	 * before starting a scan.
	 */
	private static final String BARCODE_SCANNER_INTENT = "com.google.zxing.client.android.SCAN";

	private ScsCommander mApp;

	/**
	 * Holds 'name' or 'name:port'; its tag keeps the text shown when the wizard opened, which onOk
	 * uses to detect a changed server.
	 */
	private EditText mServerNameAndPortField;
	private EditText mUsernameField;
	private EditText mPasswordField;

	/**
	 * Boolean intent extra; when true, sections whose field already holds a stored value are
	 * hidden, so only the empty ones are asked for.
	 */
	public static final String ONLY_SHOW_MISSING_INFORMATION = "osmi";
	private boolean bOnlyShowMissingInformation;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provisioning_wizard_dialog);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setTitle(R.string.provisioning_wizard_title);

		bOnlyShowMissingInformation = getIntent().getBooleanExtra(ONLY_SHOW_MISSING_INFORMATION, false);

		// Set up the defaults
		mApp = ScsCommander.getInstance();

		mServerNameAndPortField = (EditText) findViewById(R.id.server_code);
		mUsernameField = (EditText) findViewById(R.id.username);
		mPasswordField = (EditText) findViewById(R.id.password);

		String displayServerName = mApp.getUserEnteredServerName();
		// The stored port is shown only when the user set one, e.g. name 'host' with port 8443
		// displays 'host:8443'; otherwise the bare name stands for the default port.
		if (mApp.isUserSpecifiedPortInSettings())
		{
			displayServerName += ":" + mApp.getUserEnteredPortFromSharedPreferences();
		}
		mServerNameAndPortField.setText(displayServerName);
		// Remembers the opening text so onOk can tell whether the server changed when no port is
		// typed.
		mServerNameAndPortField.setTag(displayServerName);
		mUsernameField.setText(mApp.getUserName());
		mPasswordField.setText(mApp.getPassword());

		// Done, or Enter on a hardware keyboard (down event only, so one press submits once),
		// submits from the password field just like the OK button.
		mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null 
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER 
						&& event.getAction() == KeyEvent.ACTION_DOWN))
				{
					onOk();
					return true;
				}
				return false;
			}
		});

		// Hiding is decided once from the prefilled values; later typing neither shows nor hides
		// sections.
		if (bOnlyShowMissingInformation)
		{
			if (mServerNameAndPortField.getText().length() != 0)
				findViewById(R.id.server_code_layout).setVisibility(View.GONE);

			if (mUsernameField.getText().length() != 0)
				findViewById(R.id.username_layout).setVisibility(View.GONE);

			if (mPasswordField.getText().length() != 0)
				findViewById(R.id.password_layout).setVisibility(View.GONE);
		}

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onOk();
			}
		});

		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCancel();
			}
		});

		ImageButton imageButton = (ImageButton) findViewById(R.id.camera_button);

		// Check that the device has a camera
		PackageManager pm = getApplicationContext().getPackageManager();
		// The QR button is offered only when a back or front camera exists and the platform
		// resource allows QR codes, a check that debug builds skip.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
		{
			Log.i("ScsCommander", "device does not have a camera - hide button");
			imageButton.setVisibility(View.GONE);
		}
		// and that the user is running a supported platform
		else if (!getResources().getBoolean(R.bool.qr_code_supported)
				&& !mApp.isDebugBuild())
		{
			Log.i("ScsCommander", "client platform does not support QR code");

			// Hide the camera button
			imageButton.setVisibility(View.GONE);

			// A long press on OK still starts the camera scanning
			findViewById(R.id.ok_button).setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					onCamera();
					// Returning true consumes the long press, so the release does not also run
					// the OK click listener after the scanner is started.
					return true;
				}
			});
		}
		else
		{
			imageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onCamera();
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Sets the default result each time the activity resumes; finishing through onOk keeps it,
		// and only onCancel replaces it.
		setResult(Activity.RESULT_OK);
	}

	/**
	 * Checks in order that the server code, user name and password are non-empty, reports the
	 * first empty one and returns without saving; otherwise it parses the server code, stores
	 * everything and finishes.
	 */
	protected void onOk()
	{
		// Check the server name is not empty
		String fullServerCode = mServerNameAndPortField.getText().toString();
		if (fullServerCode.length() != 0)
		{
			// No validation at all of the user name and password
			String userName = mUsernameField.getText().toString();

			if (userName.length() != 0)
			{
				String password = mPasswordField.getText().toString();

				if (password.length() != 0)
				{
					// Set up defaults for server name and port
					String serverName = null;
					// Port used when the code carries none.
					int serverPort = 9443;
					String portString = null;

					Log.d("ScsCommander", "serverNameAndPort is " + fullServerCode);

					// Safe because the text was checked non-empty; a code such as ':8443' has no
					// name and is rejected in the else branch.
					if (fullServerCode.charAt(0) != ':')
					{
						// split drops trailing empty parts, so 'host:' yields one element and is
						// treated as having no port, while 'host:8443' yields two.
						String[] serverCodeNameAndPort = fullServerCode.split(":");
						boolean serverNameChanged = false;

						serverName = serverCodeNameAndPort[0];
						// A null expansion means the name part is not an acceptable server code;
						// nothing is saved and the wizard stays open.
						serverName = ReferrerIntentParser.expandServerName(serverName);
						if (serverName == null)
						{
							mApp.getScsUserFeedbackRenderer().provideUserFeedback(
									getString(R.string.invalid_server_code_format),
									ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
									null);
							Log.d("ScsCommander", "invalid server code entered: " + serverCodeNameAndPort[0]);
							return;
						}
						else
						{
							Log.d("ScsCommander", "expanded servername is " + serverName);
							String previousServerName = mApp.getUserEnteredServerName();
							// Compared with the stored name before it is overwritten below, so the
							// order of the save calls matters.
							serverNameChanged = !serverName.equals(previousServerName);
						}

						if (serverCodeNameAndPort.length > 1)
						{
							portString = serverCodeNameAndPort[1];
							Log.d("ScsCommander", "server port number is '" + portString + "'");
							try
							{
								// Integer.decode also accepts hex and octal forms, e.g. '0x24E3'
								// gives 9443 and '010' gives 8; a non-number throws
								// NumberFormatException, which is caught below like a range
								// failure.
								serverPort = Integer.decode(portString);
								// Valid ports are 1 to 65535; e.g. '70000' decodes but is rejected
								// here, and no field is saved.
								if (serverPort < 1 || serverPort > 65535)
								{
									throw new Exception("Server Port preference out of range: " + portString);
								}
							}
							catch (Exception e)
							{
								Log.i("ScsCommander", "detected an invalid port " + serverPort);
								mApp.getScsUserFeedbackRenderer().provideUserFeedback(
										getString(R.string.invalid_server_port),
										ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
										null);
								return;
							}
							// An explicit port is stored both as the active port and as the
							// user-entered preference that the wizard shows next time.
							mApp.setServerPort(serverPort);
							mApp.setUserEnteredPortInSharedPreferences(serverPort);
						}
						else // serverCodeNameAndPort.length <= 1
						{
							// If there is a port already set and the server name is changing, remove the port
							String previousServerName = (String) mServerNameAndPortField.getTag();
							// Compares against the opening text, which includes any stored port:
							// opening with 'host:8443' and submitting 'host' resets to 9443 and
							// stores -1 as the entered port, while opening with 'host' and
							// submitting 'host' leaves the port settings alone.
							if (previousServerName != null && !previousServerName.contentEquals(serverName))
							{
								Log.d("ScsCommander", "onOk() :: server port not specified");
								serverPort = 9443;
								mApp.setServerPort(serverPort);
								mApp.setUserEnteredPortInSharedPreferences(-1);
							}
							Log.d("ScsCommander",
									"server port not specified - using default value '" + 9443 + "'");
						}

						// A new primary server clears the secondary server name kept for the
						// previous one.
						if (serverNameChanged)
						{
							// The server name changed, so the secondary server name no longer applies
							mApp.setSecondaryServerNameInSharedPreferences("");
							Log.d("ScsCommander", "onOk :: resetting secondary server name to empty string" +
									" because user-entered server name changed from" +
									" : " + mApp.getUserEnteredServerName() +
									" to : " + serverName);
						}
						// Credentials are saved only after the server code fully validates, so any
						// earlier failure leaves all stored values unchanged.
						mApp.setUserEnteredServerNameInSharedPreferences(serverName);
						mApp.setUserNameInSharedPreferences(userName);
						mApp.setPasswordInSharedPreferences(password);

						finish();
					}
					else
					{
						mApp.getScsUserFeedbackRenderer().provideUserFeedback(
								getString(R.string.invalid_server_code_format),
								ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
								null);
						Log.d("ScsCommander", "invalid server code entered: starts with ':' " + fullServerCode);
						return;
					}
				}
				else
				{
					mApp.getScsUserFeedbackRenderer().provideUserFeedback(
							getString(R.string.password_cannot_be_empty),
							ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
							null);
				}
			}
			else
			{
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(
						getString(R.string.user_name_cannot_be_empty),
						ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
						null);
			}
		}
		else
		{
			mApp.getScsUserFeedbackRenderer().provideUserFeedback(
					getString(R.string.server_code_cannot_be_empty),
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
					null);
		}
	}

	/**
	 * If no installed activity handles the scan action, offers to open the scanner's store page;
	 * otherwise starts the scan and waits for its result.
	 */
	protected void onCamera()
	{
		// Check that we have a suitable barcode scanner installed
		if (ProvisioningWizard.this.getPackageManager().
				queryIntentActivities(new Intent(BARCODE_SCANNER_INTENT), 0).size() == 0)
		{
			// Prompts the user to install.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.bar_code_scanner_not_installed_title));
			builder.setMessage(getString(R.string.bar_code_scanner_not_installed_details));

			builder.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// On OK, open the market page of the QR Reader
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.google.zxing.client.android"));
					try
					{
						// Without a store app to open the link, startActivity throws; the failure
						// is only logged and the dialog closes.
						startActivity(marketIntent);
					}
					catch (Exception ae)
					{
						// The market application is not installed
						Log.w("ScsCommander", "onCamera " + ae.getMessage(), ae);
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Do nothing. Cancel just closes the dialog
				}
			});
			builder.show();
		}
		else
		{
			// Start the barcode scanner; the scan arrives in onActivityResult
			Intent intent = new Intent(BARCODE_SCANNER_INTENT);
			try
			{
				// The scan result returns to onActivityResult under SCAN_QR_CODE; a launch failure
				// is only logged.
				startActivityForResult(intent, SCAN_QR_CODE);
			}
			catch (Exception e)
			{
				Log.w("ScsCommander", "onCamera BARCODE_SCANNER_INTENT " + e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == SCAN_QR_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The scanner returns the decoded text in the SCAN_RESULT extra, which is expected
				// to be a market URL carrying the provisioning values.
				String contents = intent.getStringExtra("SCAN_RESULT");

				ReferrerIntentParser qrParser = new ReferrerIntentParser(this);
				// The URL is wrapped into a referrer intent and parsed; only an SCS_OK result
				// fills any field.
				if (qrParser.parse(ReferrerIntentParser.makeReferrerIntentfromMarketUrl(contents))
						== ScsResult.SCS_OK)
				{
					// TODO: prompt if any existing fields will be overwritten
					if (qrParser.isServerNameSet())
					{
						mServerNameAndPortField.setText(qrParser.getServerName());
					}

					// The port is appended to whatever the field now holds, so a scan with only a
					// port turns an existing 'host' into 'host:8443'.
					if (qrParser.isPortSet())
					{
						mServerNameAndPortField.setText(mServerNameAndPortField.getText()
								+ ":" + qrParser.getPort());
					}

					// Fields the scan does not set keep their current text.
					if (qrParser.isUsernameSet())
					{
						mUsernameField.setText(qrParser.getUsername());
					}

					if (qrParser.isPasswordSet())
					{
						mPasswordField.setText(qrParser.getPassword());
					}
				}
				else
				{
					Log.e("ScsCommander", "Failed to parse referrer intent: " + intent.toUri(0));
					mApp.getScsUserFeedbackRenderer().provideUserFeedback(
							getString(R.string.information_could_not_be_read),
							ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
							null);
				}
			}
			else
			{
				// Any non-OK result, including the user backing out of the scanner, is reported as
				// unreadable.
				Log.e("ScsCommander", "Failed to scan data: " + resultCode);
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(
						getString(R.string.information_could_not_be_read),
						ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
						null);
			}
		}
	}

	/**
	 * Replaces the default RESULT_OK set in onResume, so the caller can tell the wizard was
	 * dismissed.
	 */
	protected void onCancel()
	{
		// Cancel just closes the wizard
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
