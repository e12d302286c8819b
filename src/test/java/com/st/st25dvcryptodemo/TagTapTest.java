package com.st.st25dvcryptodemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.nfc.Tag;
import android.widget.TextView;

import com.st.st25android.AndroidReaderInterface;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class TagTapTest {

    @Test
    public void st25dvTagIsKeptAndTheSameTagRefreshesTheReaderHandle() throws Exception {
        ActivityController<MainActivity> main = Phone.start();
        // The board registers itself under this UID, which is where the reader looks for the
        // tapped tag.
        new Board(Phone.ST25DV_UID);
        Phone.tap(main, Phone.tag(Phone.ST25DV_UID, true));
        Phone.await(() -> Phone.app().getTag() != null);
        ST25DVTag tag = Phone.app().getTag();
        assertArrayEquals(Phone.ST25DV_UID, tag.getUid());

        // A fresh Tag object with the same UID, as Android gives on each tap.
        Tag again = Phone.tag(Phone.ST25DV_UID, true);
        Phone.tap(main, again);
        // The same ST25DVTag object is kept, but its reader now holds the new Android Tag, so
        // later commands use the newest handle.
        assertSame(tag, Phone.app().getTag());
        assertSame(again, ((AndroidReaderInterface) tag.getReaderInterface()).getAndroidTag());
    }

    @Test
    public void otherTagsAndFailedDiscoveriesAreFatalErrors() throws Exception {
        ActivityController<MainActivity> main = Phone.start();
        main.get().findViewById(R.id.startDemoButtonFab).performClick();
        ActivityController<CryptoDemoActivity> demo = Phone.follow(main.get(), CryptoDemoActivity.class);
        TextView status = demo.get().findViewById(R.id.statusTextView);

        // Manufacturer code 0x04 instead of 0x02 makes the product lookup give PRODUCT_UNKNOWN,
        // even though the tag is type 5.
        byte[] otherType5Uid = {(byte) 0xE0, 0x04, 0x01, 0x00, 0x11, 0x22, 0x33, 0x44};
        Phone.tap(demo, Phone.tag(otherType5Uid, true));
        Phone.await(() -> status.getText().toString().contains("Error: This is not a ST25DVTag"));
        assertNull(Phone.app().getTag());

        // An NfcA tag has no NfcV tech, so no reader can be made for it and discovery fails.
        Phone.tap(demo, Phone.tag(Phone.ST25DV_UID, false));
        Phone.await(() -> status.getText().toString().contains("Error: Tag discovery failed!"));
        assertNull(Phone.app().getTag());
    }

    @Test
    public void aHookTakesTheNfcIntentsInstead() {
        ActivityController<MainActivity> main = Phone.start();
        List<Intent> hooked = new ArrayList<>();
        // While the hook is set, NFC intents go to the list instead of the app.
        NfcActivity.setNfcIntentHook(hooked::add);
        Phone.tap(main, Phone.tag(Phone.ST25DV_UID, true));
        // The hook is cleared straight after the tap, so it cannot catch later intents.
        NfcActivity.setNfcIntentHook(null);
        assertEquals(1, hooked.size());
        assertNull(Phone.app().getTag());
    }
}
