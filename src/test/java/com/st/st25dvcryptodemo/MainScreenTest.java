/*
 * Checks the application start and the main screen under Robolectric: key creation and reuse, the
 * status icons, the licence dialog, the three NFC states, the lock-screen prompt, and the
 * navigation drawer. Most tests begin with Phone.start(). Tests that need another NFC state set it
 * with Phone.nfc before building MainActivity themselves. Stored choices are read straight from
 * the default SharedPreferences.
 */
package com.st.st25dvcryptodemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.st.st25dvcryptodemo.util.Crypto;
import com.st.st25dvcryptodemo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    static void assertIcon(Activity screen, int view, int icon) {
        // Compares the resource id the drawable was created from, so the check is about which icon
        // is shown.
        assertEquals(icon, shadowOf(((ImageView) screen.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startCreatesTheKeysAndTheNextStartUnwrapsTheSamePair() {
        MyApplication app = Phone.app();
        assertTrue(Crypto.isAesKeyStoreKeyReady());
        KeyPair pair = app.getAndroidEccKeyPair();
        // The stored private key must not hold the raw key: the encoded private key must not
        // appear in it when both are decoded as strings.
        byte[] wrapped = MyApplication.readDataFromSharedPreferences("ENCRYPTED_SMARTPHONE_ECC_PRIVATE_KEY");
        assertNotNull(wrapped);
        assertFalse(new String(wrapped).contains(new String(pair.getPrivate().getEncoded())));
        assertNotNull(app.getManufacturerPublicKey());
        // No board has been tapped yet, so there is no shared secret.
        assertNull(app.getSharedSecret());

        // A second onCreate must unwrap the stored pair instead of making a new one, so both
        // encodings must match byte for byte.
        app.onCreate();
        assertArrayEquals(pair.getPrivate().getEncoded(), app.getAndroidEccKeyPair().getPrivate().getEncoded());
        assertArrayEquals(pair.getPublic().getEncoded(), app.getAndroidEccKeyPair().getPublic().getEncoded());
    }

    @Test
    public void mainScreenShowsTheStatusAndTheDeviceNameAsLogin() {
        MainActivity main = Phone.start().get();
        assertIcon(main, R.id.keyStoreReadyImageView, R.drawable.ic_check_green_24dp);
        assertIcon(main, R.id.aesKeyImageView, R.drawable.ic_check_green_24dp);
        assertIcon(main, R.id.eccKeyPairImageView, R.drawable.ic_check_green_24dp);
        // The user authentication icon must be grey while the other three are green.
        assertIcon(main, R.id.userAuthenticationCheckBoxImageView, R.drawable.ic_remove_grey_24dp);
        assertEquals(Util.getDeviceName(), MyApplication.getLogin());
    }

    @Test
    public void licenceIsAskedUntilAccepted() {
        Phone.start();
        // Phone.start accepts the licence and stores the flag, so a later MainActivity must show
        // no dialog.
        assertTrue(preferences().getBoolean("isLicenseAccepted", false));
        assertNull(Phone.licenceDialog());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(Phone.licenceDialog());
    }

    @Test
    public void declineEndsTheApp() {
        Phone.nfc(true, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog licence = Phone.licenceDialog();
        assertTrue(((TextView) licence.findViewById(R.id.licenseTextView)).getText().toString().contains("SOFTWARE LICENSE AGREEMENT"));

        // Turns System.exit into a SecurityException, so the test sees exit status 0 and keeps
        // running. The previous manager is put back in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every permission, so that only exit is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            licence.findViewById(R.id.declineButton).performClick();
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Declining must not store acceptance, so the licence is asked again on the next start.
        assertFalse(preferences().getBoolean("isLicenseAccepted", false));
    }

    @Test
    public void withoutNfcHardwareAWarningLeaves() {
        Phone.newProcess();
        Phone.nfc(false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks the positive button of every AppCompat alert shown; the warning's button must end
        // the screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // Runs queued main-thread work, so that whatever the click posted has happened before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withNfcOffTheButtonOpensTheNfcSettings() {
        Phone.newProcess();
        Phone.nfc(true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With NFC present but off, the warning shows, and its button leads to the system NFC
        // settings.
        assertEquals(View.VISIBLE, main.findViewById(R.id.nfcWarningTextView).getVisibility());
        main.findViewById(R.id.enableNfcButton).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void withNfcOnTagsAreDispatchedToTheScreenWhileResumed() {
        ActivityController<MainActivity> main = Phone.start();
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.nfcWarningTextView).getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.enableNfcButton).getVisibility());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(Phone.app());
        // While resumed, the screen must be the one that receives dispatched tags.
        assertEquals(main.get(), shadowOf(adapter).getEnabledActivity());
        // Pausing must hand dispatch back, which the disabled activity shows.
        main.pause();
        assertEquals(main.get(), shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void lockScreenIsAskedAtStartUpWhenTheSettingSaysSo() {
        Phone.start();
        // commit writes at once, so the next MainActivity reads the setting.
        preferences().edit().putBoolean("requestUserAuthenticationAtStartUp", true).commit();
        KeyguardManager keyguard = (KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, request.intent.getAction());
        // The credential request must use request code 2.
        assertEquals(2, request.requestCode);
        // Returning RESULT_OK completes the prompt, so it does not block the next start.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());

        // Without a secure lock screen, the next start must show a toast instead of asking for
        // credentials.
        shadowOf(keyguard).setIsKeyguardSecure(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Secure lock screen hasn't been set up."));
    }

    /** Lets the drawer slide, frame by frame, until it is closed. */
    private static void assertClosed(DrawerLayout drawer) {
        // At most 100 frames of 20 ms, about 2 seconds of sliding, before the assertion fails.
        for (int frame = 0; frame < 100 && drawer.isDrawerVisible(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // computeScroll moves the drawer one step of its close animation.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void drawerOpensEachScreenAndBackClosesIt() {
        MainActivity main = Phone.start().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // items and screens are paired by index: item i must start screen i, and each choice must
        // close the drawer.
        int[] items = {R.id.nav_home, R.id.nav_keys_overview, R.id.nav_crypto_demo, R.id.nav_settings, R.id.nav_license};
        Class<?>[] screens = {MainActivity.class, KeysOverview.class, CryptoDemoActivity.class, SettingsActivity.class, LicenseActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Opens without animation, so the drawer is open at once.
            drawer.openDrawer(GravityCompat.START, false);
            Phone.navigate(main, items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertClosed(drawer);
        }

        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open must close the drawer and leave the screen running.
        main.onBackPressed();
        assertClosed(drawer);
        assertFalse(main.isFinishing());

        main.findViewById(R.id.startDemoButtonFab).performClick();
        assertEquals(CryptoDemoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
