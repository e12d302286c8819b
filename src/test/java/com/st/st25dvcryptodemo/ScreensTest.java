/*
 * Drives three screens reached from the main screen's navigation drawer: the keys picture, the
 * settings and the licence. Each test starts the app through Phone.start(), which accepts the
 * licence dialog, then opens the next screen with Phone.follow(), which checks the intent the main
 * activity started. The tests check what each screen shows and, for settings, that the values come
 * back through MyApplication and a new MainActivity.
 */
package com.st.st25dvcryptodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void touchingEachKeyOfThePictureShowsItsInfo() {
        MainActivity main = Phone.start().get();
        Phone.navigate(main, R.id.nav_keys_overview);
        KeysOverview keys = Phone.follow(main, KeysOverview.class).get();
        ImageView picture = keys.findViewById(R.id.keysOverviewImageView);
        // Each point is a percentage of the picture's width and height, so the taps land on the
        // same key at any layout size, and its index matches the expected dialog title in names.
        int[][] points = {{40, 20}, {60, 20}, {50, 44}, {50, 55}, {50, 65}, {50, 84}};
        String[] names = {"ST25DV-I2C Board ECC Key Pair", "ST25DV-I2C Board AES Session Key", "Manufacturer Certificate",
                "Android ECC Key Pair", "Android AES Session key", "Android KeyStore key"};
        for (int i = 0; i < points.length; i++) {
            // A single ACTION_DOWN at time 0 is enough to open the info dialog. For example, with
            // a picture 500 pixels wide, the point {40, 20} gives x = 500 * 40 / 100 = 200.
            picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    picture.getWidth() * points[i][0] / 100f, picture.getHeight() * points[i][1] / 100f, 0));
            // The newest dialog is the one this touch opened, because the previous one was closed
            // at the end of the loop.
            AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(names[i], ((TextView) info.findViewById(R.id.nameTextView)).getText().toString());
            info.findViewById(R.id.okButton).performClick();
            // Closing each dialog before the next touch keeps getLatestDialog() pointing at the
            // new one, and proves the OK button dismisses it.
            assertFalse(info.isShowing());
        }
    }

    @Test
    public void settingsAreWhereTheAppReadsThem() {
        MainActivity main = Phone.start().get();
        Phone.navigate(main, R.id.nav_settings);
        SettingsActivity settings = Phone.follow(main, SettingsActivity.class).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        ((EditTextPreference) fragment.findPreference("login")).setText("Alice");
        ((CheckBoxPreference) fragment.findPreference("requestUserAuthenticationAtStartUp")).performClick();

        // The login is read back through the application, not the fragment, so this shows the
        // preference key matches what the app reads.
        assertEquals("Alice", MyApplication.getLogin());
        // A new MainActivity reads the settings during setup, so its checkbox icon reflects the
        // value stored above.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenTest.assertIcon(next, R.id.userAuthenticationCheckBoxImageView, R.drawable.ic_check_green_24dp);
    }

    @Test
    public void licenseScreenShowsTheVersionAndTheAgreement() {
        MainActivity main = Phone.start().get();
        Phone.navigate(main, R.id.nav_license);
        LicenseActivity license = Phone.follow(main, LicenseActivity.class).get();
        assertEquals("version 1.0", ((TextView) license.findViewById(R.id.versionTextView)).getText().toString());
        assertTrue(((TextView) license.findViewById(R.id.licenseTextView)).getText().toString().contains("SOFTWARE LICENSE AGREEMENT"));

        Phone.navigate(license, R.id.nav_home);
        // Choosing home from the licence screen starts MainActivity rather than just finishing, so
        // the started intent is what gets checked.
        assertEquals(MainActivity.class.getName(), shadowOf(license).getNextStartedActivity().getComponent().getClassName());
    }
}
