package com.st.st25dvcryptodemo;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.st.st25dvcryptodemo.util.Crypto;
import com.st.st25dvcryptodemo.util.Util;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * MainActivity in this example has the following features:
 * - Left navigation default template with some tuning
 * - Goes to the crypto demo
 * - Display information regarding ability to use the KeyStore Keys and the ECC key pair
 * - Display State of User Authentication at start-up
 * - Ask the user to accept the License agreement
 */
public class MainActivity extends NfcActivity {


	private static final String TAG = "MainActivity";

	/** Shared preferences */
	private SharedPreferences mSharedPreferences;

	private ImageView mKeyStoreReadyImageView;
	private ImageView mAesKeyImageView;
	private ImageView mEccKeyPairImageView;
	private ImageView mUserAuthenticationCheckBoxImageView;
	private TextView mUserAuthenticationTextView;

	private static final String ANDROID_KEY_STORE = "AndroidKeyStore";


	private NfcAdapter mNfcAdapter;


	// Variable used when we launch the lock screen for user authentication
	private final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 2;
	private KeyguardManager mKeyguardManager;

	private TextView mNfcWarningTextView;
	private Button mEnableNfcButton;

	private Boolean mIsLicenseAccepted;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_layout);
		// Get our application instance
		myApplication = (MyApplication) getApplicationContext();


		FrameLayout frameLayoutCommon = findViewById(R.id.frame_content);

		frameLayoutCommon.addView(getLayoutInflater().inflate(R.layout.content_main, null));



		// Configure NFC
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(this);



		mNfcWarningTextView = findViewById(R.id.nfcWarningTextView);


		FloatingActionButton demoButton  = findViewById(R.id.startDemoButtonFab);

		demoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(MainActivity.this, CryptoDemoActivity.class);
				MainActivity.this.startActivity(intent);

			}
		});


		mEnableNfcButton = findViewById(R.id.enableNfcButton);
		mEnableNfcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
				MainActivity.this.startActivity(intent);
			}
		});




		mKeyStoreReadyImageView = findViewById(R.id.keyStoreReadyImageView);
		mAesKeyImageView = findViewById(R.id.aesKeyImageView);
		mEccKeyPairImageView = findViewById(R.id.eccKeyPairImageView);
		mUserAuthenticationCheckBoxImageView = findViewById(R.id.userAuthenticationCheckBoxImageView);
		mUserAuthenticationTextView = findViewById(R.id.userAuthenticationTextView);


		// Prepare lock screen authentication
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		// REQUEST USER AUTHENTICATION IF THE USER IS SUPPOSED TO ENABLE IT
		if (mSharedPreferences.getBoolean("requestUserAuthenticationAtStartUp", false)) {
			if (mKeyguardManager.isKeyguardSecure()) {
				showAuthenticationScreen();
			} else
				Toast.makeText(this, "Secure lock screen hasn't been set up.\n"
						+ "Go to 'Settings -> Security -> Screenlock' to set up a lock screen", Toast.LENGTH_LONG).show();
		}



		// Default login is the name of the device
		if (!mSharedPreferences.contains("login")) {
			final String login = Util.getDeviceName();
			mSharedPreferences.edit().putString("login", login).apply();
		}

		// Start log
		Timber.w("==== st25dvcryptodemo started ====");


		updateStatus();

	} // end of onCreate()




	@Override
	protected void onPause() {
		super.onPause();
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// HANDLE A NFC INTENT. IF LAUNCH/RESUME ACTIVITY IS CALLED WITH A
		// NFC TAG INTENT, WE GET THE EVENT HERE, SO PROCESS NFC INTENTS IN
		// RESUME.
		Intent nfcTagIntent = getIntent();

		if (isANfcIntent(nfcTagIntent)) {
			processNfcIntent(nfcTagIntent);
		}

		getPreferences();

		if (mNfcAdapter == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Warning!");
			builder.setMessage("This phone doesn't have NFC hardware!")
					.setCancelable(true)
					.setPositiveButton("Leave",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							MainActivity.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();


		} else {
			if (mNfcAdapter.isEnabled()) {
				mNfcWarningTextView.setVisibility(View.INVISIBLE);
				mEnableNfcButton.setVisibility(View.INVISIBLE);

			} else {
				mNfcWarningTextView.setVisibility(View.VISIBLE);
				mEnableNfcButton.setVisibility(View.VISIBLE);

			}

			enableForegroundDispatch(mNfcAdapter);
		}


		mIsLicenseAccepted = mSharedPreferences.getBoolean("isLicenseAccepted", false);
		if (!mIsLicenseAccepted) {
			requestLicenseApproval();
		}

	}



	/**
	 * HANDLE THE RESULT OF THE USER AUTHENTICATION PROCESS.
	 * A failed authentication is only logged.
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS:
				if (resultCode == RESULT_OK) {
					// successfully entered credentials
				} else {
					// failed to enter credentials
					Timber.e("Failed to confirm device credentials!");
				}
				break;
			default:
				Timber.e("Error in onActivityResult! Management of requestCode " + requestCode + " not implemented!");
		}
	}







	/* ____________________________________________________________________________
	 * USER AUTHENTICATION REQUEST (with LOCK SCREEN PROCESSING)   ///////////////
	 * ____________________________________________________________________________
	 */
	/**
	 * THIS METHOD IS CALLED AT START-UP IF THE USER IS SUPPOSED TO ENABLE IT
	 *
	 * Shows the lock screen where the user is asked for confirming his credentials
	 * (PIN, password, pattern...).
	 */
	private void showAuthenticationScreen() {

		// Create the Confirm Credentials screen with the default title and description
		Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
		if (intent != null) {
			startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
		}
	}







	/**
	 * Workaround to intercept BACK_BUTTON and close drawer if open
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else
			super.onBackPressed();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.empty_toolbar, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();


		return super.onOptionsItemSelected(item);
	}



	 // Update the status icons of the keys and of the user authentication
	private void updateStatus() {
		if (Crypto.isKeyStoreReady()) {
			mKeyStoreReadyImageView.setImageResource(R.drawable.ic_check_green_24dp);
		} else {
			mKeyStoreReadyImageView.setImageResource(R.drawable.ic_clear_purple_24dp);
		}

		if (Crypto.isAesKeyStoreKeyReady()) {
			mAesKeyImageView.setImageResource(R.drawable.ic_check_green_24dp);
		} else {
			mAesKeyImageView.setImageResource(R.drawable.ic_clear_purple_24dp);
		}

		if (myApplication.getAndroidEccKeyPair() != null) {
			mEccKeyPairImageView.setImageResource(R.drawable.ic_check_green_24dp);
		} else {
			mEccKeyPairImageView.setImageResource(R.drawable.ic_clear_purple_24dp);
		}

		if (mSharedPreferences.getBoolean("requestUserAuthenticationAtStartUp", false)) {
			mUserAuthenticationCheckBoxImageView.setImageResource(R.drawable.ic_check_green_24dp);
			mUserAuthenticationTextView.setTextColor(getResources().getColor(R.color.st_dark_blue));
		} else {
			mUserAuthenticationCheckBoxImageView.setImageResource(R.drawable.ic_remove_grey_24dp);
			mUserAuthenticationTextView.setTextColor(getResources().getColor(R.color.st_middle_grey));

		}


	}


	/**
	 * Ask user to accept the License agreement before using the application
	 */
	private void requestLicenseApproval() {

		Timber.w("requestLicenseApproval");

		final android.app.AlertDialog licenseAlert = new android.app.AlertDialog.Builder(MainActivity.this).create();


		View viewLayout = getLayoutInflater().inflate(R.layout.fragment_license, null);

		// FILL IN ALERT DIALOG BOX
		licenseAlert.setView(viewLayout);
		licenseAlert.setCancelable(false);


		String fileName = "SLA0052_Software_License_Agreement.txt";

		//load content from text file
		InputStream inputStream = Util.readFileFromAssets(fileName);

		String strContent = "";
		try {
			strContent = Util.convertInputStreamToString(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		TextView licenseTextView = (TextView) viewLayout.findViewById(R.id.licenseTextView);
		licenseTextView.setText(strContent);
		// Make textview scrollable
		licenseTextView.setMovementMethod(new ScrollingMovementMethod());




		Button acceptLicenseButton = (Button) viewLayout.findViewById(R.id.acceptButton);
		acceptLicenseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				licenseAlert.dismiss();
				mSharedPreferences.edit().putBoolean("isLicenseAccepted", true).apply();
			}
		});


		Button declineLicenseButton = (Button) viewLayout.findViewById(R.id.declineButton);
		declineLicenseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				licenseAlert.dismiss();
				System.exit(0);
			}
		});



		licenseAlert.show();
	}

	private void getPreferences() {


	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}


}
