/*
 * Shows a picture of the board and the phone inside the shared toolbar and drawer layout, and
 * opens an information dialog when one of the keys or the certificate in that picture is touched.
 * onCreate builds the screen and sets a touch listener on the image. The listener turns the touch
 * point into a percentage of the image's width and height and tests it against fixed regions in a
 * set order. The first region that matches calls one of six display methods, and each of these
 * passes fixed texts and a drawable to showAlert, which fills and shows the dialog.
 */
package com.st.st25dvcryptodemo;

import android.app.AlertDialog;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import timber.log.Timber;

public class KeysOverview extends NfcActivity {

    private static final String TAG = "KeysOverview";

    /**
     * Set in onCreate from getDefaultAdapter, which returns null on a device without NFC hardware.
     */
    private NfcAdapter mNfcAdapter;



    /////////////////////////////////////////////////////////////////////
    /// ImageView parameters (in percent) of the touchable sub images:
    /////////////////////////////////////////////////////////////////////
    ///  ST25DV-I2C Board (30-70,10-30)
    ///      ECC Key (40,20)
    ///      AES Session Key (60,20)
    ///  Android phone (40-60,10-94)
    ///      Certificate (50, 34-49)
    ///      ECC Key (50,55)
    ///      AES Session Key (50,65)
    ///      KeyStore Key (50,84)
    ///
    private final int MCU_ECC_KEY_X = 40;
    /**
     * All coordinates are percentages of the image view's size. Board keys match within 10 points
     * on each side with strict bounds, so this key answers to X 31..49 and Y 11..29.
     */
    private final int MCU_ECC_KEY_Y = 20;

    /**
     * Shares the board's Y band (11..29) and answers to X 51..69, so a touch at exactly X 50 opens
     * neither board key.
     */
    private final int MCU_SESSION_KEY_X = 60;
    private final int MCU_SESSION_KEY_Y = 20;


    /**
     * Every phone region uses this X value, so all of them answer to X 41..59.
     */
    private final int ANDROID_CERTIFICATE_X = 50;
    /**
     * The certificate window runs from 10 below to 5 above, which is Y 35..48.
     */
    private final int ANDROID_CERTIFICATE_Y = 44;

    private final int ANDROID_ECC_KEY_X = 50;
    /**
     * The ECC window is Y 46..59. Because the certificate is tested first, Y 46..48 still opens
     * the certificate.
     */
    private final int ANDROID_ECC_KEY_Y = 55;

    private final int ANDROID_SESSION_KEY_X = 50;
    private final int ANDROID_SESSION_KEY_Y = 65;

    private final int ANDROID_MASTER_KEY_X = 50;
    private final int ANDROID_MASTER_KEY_Y = 84;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The common layout supplies the toolbar, the drawer, the navigation view and
        // frame_content. It must be set before any findViewById call, and this screen's own
        // content is inflated into frame_content.
        setContentView(R.layout.common_layout);
        FrameLayout frameLayoutCommon = findViewById(R.id.frame_content);

        // With a null parent, the root layout params written in the XML are ignored, so the
        // FrameLayout's default params apply.
        frameLayoutCommon.addView(getLayoutInflater().inflate(R.layout.content_keys_overview, null));


        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Setup the left navigation drawer and the toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the DrawerLayout. syncState then matches
        // the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation_view);
        // Drawer item selections go to the listener implementation this activity inherits, so
        // every screen built on the common layout navigates the same way.
        navigationView.setNavigationItemSelectedListener(this);


        final ImageView keysOverviewImageView = findViewById(R.id.keysOverviewImageView);
        keysOverviewImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Coordinates are in pixels relative to the image view, and the cast drops the
                // fraction.
                int touchedImageViewX = (int) motionEvent.getX();
                int touchedImageViewY = (int) motionEvent.getY();
                int imageViewWidth = keysOverviewImageView.getWidth();
                int imageViewHeight = keysOverviewImageView.getHeight();
                // Touched position in percent of the image size
                int touchedProportionalX = (touchedImageViewX * 100) / imageViewWidth;
                // Integer division truncates. For example, on a view 1080 px wide, a touch at
                // x=432 gives 43200/1080 = 40, which is the board ECC key column.
                int touchedProportionalY = (touchedImageViewY * 100) / imageViewHeight;

                //////////////////////////////////////////////////////
                /// Touched on ST25DV-I2C board KEYS
                //////////////////////////////////////////////////////
                if (        (touchedProportionalY > MCU_ECC_KEY_Y - 10)
                         && (touchedProportionalY < MCU_ECC_KEY_Y + 10) ) {
                    // A touch in the board's Y band that misses both board columns falls through
                    // to the phone check, because the phone band (Y 11..93) overlaps it.
                    if (    (touchedProportionalX > MCU_ECC_KEY_X - 10)
                            && (touchedProportionalX < MCU_ECC_KEY_X + 10)) {
                        displayMcuEccKeyInfo();
                        // Returning false leaves the event unconsumed, so the image view's own
                        // touch handling still runs after the dialog is opened.
                        return false;
                    }
                    if (    (touchedProportionalX > MCU_SESSION_KEY_X - 10)
                            && (touchedProportionalX < MCU_SESSION_KEY_X + 10)) {
                        displayMcuAesSessionKeyInfo();
                        return false;
                    }
                }
                //////////////////////////////////////////////////////
                /// Touched on Android phone KEYS / CERTIFICATE
                //////////////////////////////////////////////////////
                if (        (touchedProportionalY > 10) &&
                            (touchedProportionalY < 94)) {
                    // The phone Y windows overlap, so the order of the checks decides the result.
                    // Certificate covers 35..48, ECC covers 46..59, session covers 46..74 and
                    // master covers 75..93, and the earlier checks win where windows overlap.
                    if (    (touchedProportionalX > ANDROID_CERTIFICATE_X - 10)
                            && (touchedProportionalX < ANDROID_CERTIFICATE_X + 10)   ) {
                        // check if certificate has been touched
                        if  ((touchedProportionalY > ANDROID_CERTIFICATE_Y - 10) &&
                             (touchedProportionalY < ANDROID_CERTIFICATE_Y + 5)  ) {
                            displayCertificateInfo();
                            return false;
                        }
                        // check if ECC key has been touched
                        if  ((touchedProportionalY > ANDROID_ECC_KEY_Y - 10) &&
                             (touchedProportionalY < ANDROID_ECC_KEY_Y + 5)  ) {
                            displayAndroidEccKeyInfo();
                            return false;
                        }
                        // check if session key has been touched
                        if  ((touchedProportionalY > ANDROID_ECC_KEY_Y - 10) &&
                             (touchedProportionalY < ANDROID_ECC_KEY_Y + 20) ) {
                            // This branch reuses the ECC key's Y value (45 to 75 exclusive). After
                            // the two earlier checks, only Y 60..74 reaches it; for example, Y=65
                            // fails the certificate and ECC checks and opens the session key.
                            displayAndroidAesSessionKeyInfo();
                            return false;
                        }
                        // check if master key has been touched
                        if  ((touchedProportionalY > ANDROID_ECC_KEY_Y + 19) &&
                             (touchedProportionalY < 94)  ) {
                            // The lower bound 55+19 gives Y 75..93. A phone touch at Y 11..34
                            // matches no region.
                            displayAndroidMasterKeyInfo();
                            return false;
                        }
                    }
                }

                // A touch outside every region opens nothing.
                return false;
            }
        });



    } // end of onCreate()




    /**
     * Each display method logs its name through Timber, then gives showAlert a title, a type, a
     * creation text, a purpose text and a drawable id.
     */
    private void displayMcuEccKeyInfo() {
        Timber.d("displayMcuEccKeyInfo");
        showAlert("ST25DV-I2C Board ECC Key Pair",
                "Elliptic Curve Cryptography Keys based on the curve 'prime256v1'.",
                "Keys put in ST25DV-I2C Board memory at the factory. The public key is signed by the Manufacturer to show its authenticity.",
                "Asymmetric keys used when communicating with the Android phone. Both devices will exchange their public key. They will then combine their own private key with the public key of the other one in order to build a shared secret (ECDH). An AES session key will be derived from this shared secret and a random number.",
                R.drawable.mcu_ecc_key);
    }

    private void displayMcuAesSessionKeyInfo() {
        Timber.d("displayMcuAesSessionKeyInfo");
        showAlert("ST25DV-I2C Board AES Session Key",
                "AES GCM Key of 256 bits.",
                "Session Key created every times you tap a ST25DV-I2C board. A shared secret between the Android phone and the ST25DV-I2C board is established thanks to Diffie Hellman (ECDH). A session key is derived from the shared secret and a random number.",
                "Key used to encrypt all the exchanges between the Android phone and the ST25DV-I2C board.",
                R.drawable.session_key);
    }

    private void displayCertificateInfo() {
        Timber.d("displayCertificateInfo");
        showAlert("Manufacturer Certificate",
                "Certificate containing an ECC Public Key",
                "Certificate stored in the assets of the Android application.",
                "This certificate is used by the Android Application to check that the public key received from the ST25DV-I2C board is signed by the manufacturer.",
                R.drawable.manufacturer_certificate);
    }

    private void displayAndroidEccKeyInfo() {
        Timber.d("displayAndroidEccKeyInfo");
        showAlert("Android ECC Key Pair",
                "Elliptic Curve Cryptography Keys based on the curve 'prime256v1'",
                "Keys created once, the first time that you ever launch this application. It is stored encrypted by the AES KeyStore key in the Android phone's shared preferences.",
                "Asymmetric keys used when communicating with the ST25DV-I2C board. Both devices will exchange their public key. They will then combine their own private key with the public key of the other one in order to build a shared secret (ECDH). An AES session key will be derived from this shared secret and a random number.",
                R.drawable.android_ecc_key);
    }

    /**
     * Uses the same type, creation and purpose texts and the same drawable as the board's session
     * key, so the two dialogs differ only in title.
     */
    private void displayAndroidAesSessionKeyInfo() {
        Timber.d("displayAndroidAesSessionKeyInfo");
        showAlert("Android AES Session key",
                "AES GCM Key of 256 bits.",
                "Session Key created every times you tap a ST25DV-I2C board. A shared secret between the Android phone and the ST25DV-I2C board is established thanks to Diffie Hellman (ECDH). A session key is derived from the shared secret and a random number.",
                "Key used to encrypt all the exchanges between the Android phone and the ST25DV-I2C board.",
                R.drawable.session_key);
    }

    private void displayAndroidMasterKeyInfo() {
        Timber.d("displayAndroidMasterKeyInfo");
        showAlert("Android KeyStore key",
                "AES CBC Key of 256 bits.",
                "Key created once, the first time that you ever launch this application.",
                "Key used to encrypt and decrypt the ECC Key pair when it is saved in the Android phone shared preferences. This key is stored in 'Android KeyStore' so nobody can retrieve it. This is the MASTER key of this application. The application cannot be used without it.",
                R.drawable.android_master_key);
    }


    ///////////////////////////////////////////////////////////////////////////////////
    ///  showAlert() displays a pop up with information, picked from parameters ///////
    ///////////////////////////////////////////////////////////////////////////////////
    private void showAlert (String name, String type, String creation, String purpose, int imageId) {

        // The dialog has no title or buttons of its own, and all of its content comes from the
        // inflated layout.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // A null parent is used because the dialog becomes the owner of this view through setView.
        View viewLayout = getLayoutInflater().inflate(R.layout.alert_display_key_info, null);
        // FILL IN ALERT DIALOG BOX
        alertDialog.setView(viewLayout);

        ImageView keyImageView      = viewLayout.findViewById(R.id.keyImageView);
        keyImageView.setImageResource(imageId);
        TextView nameTextView       = viewLayout.findViewById(R.id.nameTextView);
        nameTextView.setText(name);
        TextView typeTextView       = viewLayout.findViewById(R.id.typeTextView);
        typeTextView.setText(type);
        TextView creationTextView   = viewLayout.findViewById(R.id.creationTextView);
        creationTextView.setText(creation);
        TextView purposeTextView    = viewLayout.findViewById(R.id.purposeTextView);
        purposeTextView.setText(purpose);
        // The dialog has no built-in buttons, so this layout button is the only control that
        // closes it. Capturing the final alertDialog lets the listener dismiss it.
        Button okButton             = viewLayout.findViewById(R.id.okButton);

        // SET LISTENER ON BUTTONS
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        // The dialog is shown only after every view in the layout has been filled.
        alertDialog.show();
    }

}
