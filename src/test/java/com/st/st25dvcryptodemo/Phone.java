package com.st.st25dvcryptodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * What the tests do as the phone's user and its host: NFC, the licence dialog, taps, waiting.
 */
class Phone {
    static final byte[] ST25DV_UID = {(byte) 0xE0, 0x02, 0x26, 0x00, 0x12, 0x34, 0x56, 0x78};
    private static final int NFC_A = 1;
    private static final int NFC_V = 5;

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** A new process: nothing kept in memory from an earlier run. */
    static void newProcess() {
        app().setTag(null);
        app().setAesSessionKey(null);
        NfcActivity.setNfcIntentHook(null);
    }

    static void nfc(boolean hardware, boolean enabled) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
        if (hardware) {
            shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(enabled);
        }
    }

    /** Starts the app with NFC on and accepts the licence agreement in its dialog. */
    static ActivityController<MainActivity> start() {
        newProcess();
        nfc(true, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog licence = licenceDialog();
        assertNotNull(licence);
        licence.findViewById(R.id.acceptButton).performClick();
        return main;
    }

    /** @return the licence agreement dialog on screen, or null */
    static AlertDialog licenceDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.licenseTextView) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Chooses an item of the screen's navigation drawer. */
    static void navigate(Activity screen, int item) {
        ((NavigationView) screen.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Opens the screen that the activity has just started. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** A type 5 tag (or another kind) in front of the phone, UID most significant byte first. */
    static Tag tag(byte[] uid, boolean nfcV) {
        byte[] id = new byte[uid.length];
        for (int i = 0; i < uid.length; i++) {
            id[i] = uid[uid.length - 1 - i];
        }
        return Tag.createMockTag(id, new int[] {nfcV ? NFC_V : NFC_A}, new Bundle[] {new Bundle()}, 1);
    }

    static void tap(ActivityController<? extends Activity> screen, Tag tag) {
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** Runs the main looper until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("Timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
