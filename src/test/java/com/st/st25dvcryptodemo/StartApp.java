/*
 * Runs the app under Robolectric on a phone with NFC present and enabled, then prints the main
 * screen's visible contents as text. Text views print in brackets, image buttons print by content
 * description and drawn icons print by resource name. If a dialog is showing on top, such as the
 * licence agreement on a first start, its window is printed after the screen.
 */
package com.st.st25dvcryptodemo;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, on a phone with NFC switched on, and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The NFC feature and adapter state are set before the activity is built, so its setup
        // already sees NFC present and switched on.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("== " + main.getString(R.string.app_name) + " ==");
        print(main.findViewById(R.id.frame_content));
        // Only a dialog that is still showing is printed; one that was dismissed is still returned
        // by getLatestDialog().
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("-- dialog on top --");
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Hidden or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The TextView check comes first, so buttons with text print as text. The ImageButton
        // check has to come before ImageView, which ImageButton extends.
        if (view instanceof TextView) {
            System.out.println(("[" + ((TextView) view).getText() + "]").replace("\n", " "));
        } else if (view instanceof ImageButton) {
            System.out.println("<" + view.getContentDescription() + " button>");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The id is 0 or less when the drawable was not loaded from a resource, and then
            // nothing is printed. print() rather than println() keeps an icon on the same line as
            // the text that follows it.
            int icon = Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.print(icon > 0 ? "(" + view.getResources().getResourceEntryName(icon) + ") " : "");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
