/*
 * Drives the demo screen under Robolectric against a Board object that answers on the tapped tag's
 * UID. A genuine board must reach an open session and echo a long text. A board built with an
 * unrelated private key must be refused, and a send before any tap must be refused too. Each test
 * waits on the status text instead of callbacks, since answers come on another thread.
 */
package com.st.st25dvcryptodemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;

import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class CryptoDemoTest {

    private static String status(CryptoDemoActivity demo) {
        return ((TextView) demo.findViewById(R.id.statusTextView)).getText().toString();
    }

    /**
     * The screen is reached as a user would reach it, through MainActivity's start button.
     */
    private static ActivityController<CryptoDemoActivity> openDemo() {
        ActivityController<MainActivity> main = Phone.start();
        main.get().findViewById(R.id.startDemoButtonFab).performClick();
        return Phone.follow(main.get(), CryptoDemoActivity.class);
    }

    @Test
    public void genuineBoardOpensASessionAndEchoesEncryptedText() throws Exception {
        ActivityController<CryptoDemoActivity> demo = openDemo();
        // The Board and the tapped tag share one UID, so the commands reach this board.
        Board board = new Board(Phone.ST25DV_UID);
        Phone.tap(demo, Phone.tag(Phone.ST25DV_UID, true));
        Phone.await(() -> status(demo.get()).contains("Secure session open"));

        assertNotNull(Phone.app().getAesSessionKey());
        assertEquals(MyApplication.getLogin(), board.getLogin());
        // The board's X has its top bit set: the key in memory is the stored one, unsigned
        assertEquals(MyApplication.readMcuPublicKey().getW(), Phone.app().getMcuPublicKey().getW());

        // Longer than one encrypted segment, within the 5000 characters that an EditText takes
        StringBuilder text = new StringBuilder();
        // Each sentence is 45 characters, so the loop runs 109 times and ends at 4905 characters.
        while (text.length() < 4900) {
            text.append("The quick brown fox jumps over the lazy dog. ");
        }
        ((EditText) demo.get().findViewById(R.id.messageEditText)).setText(text);
        demo.get().findViewById(R.id.sendButton).performClick();
        Phone.await(() -> status(demo.get()).contains("Answer: "));
        // endsWith checks that the last status line is the echo of the whole text, not just its
        // start.
        assertTrue(status(demo.get()).endsWith("Answer: " + text));

        // A later start recomputes the same shared secret from the stored board key
        byte[] sharedSecret = Phone.app().getSharedSecret();
        // With the secret cleared, only a new onCreate can bring it back, and it must match the
        // value from the handshake.
        Phone.app().setSharedSecret(null);
        Phone.app().onCreate();
        assertArrayEquals(sharedSecret, Phone.app().getSharedSecret());
    }

    @Test
    public void forgedBoardIsRefused() throws Exception {
        ActivityController<CryptoDemoActivity> demo = openDemo();
        // The Board gets a freshly made 256-bit EC private key in place of its default one, and
        // the screen must stop at the manufacturer check.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        new Board(Phone.ST25DV_UID, generator.generateKeyPair().getPrivate());
        Phone.tap(demo, Phone.tag(Phone.ST25DV_UID, true));
        Phone.await(() -> status(demo.get()).contains("Session refused"));
        // The refused handshake must leave no session key behind.
        assertNull(Phone.app().getAesSessionKey());
    }

    @Test
    public void sendBeforeATapIsRefused() throws Exception {
        ActivityController<CryptoDemoActivity> demo = openDemo();
        ((EditText) demo.get().findViewById(R.id.messageEditText)).setText("hello");
        demo.get().findViewById(R.id.sendButton).performClick();
        Phone.await(() -> status(demo.get()).contains("tap a board first"));
    }
}
