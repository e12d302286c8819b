package com.st.st25dvcryptodemo;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.st.st25android.AndroidReaderInterface;
import com.st.st25dvcryptodemo.util.TagDiscovery;
import com.st.st25dvcryptodemo.util.Util;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Base class used for any activity using NFC tags.
 * This Activity provides the NFC related services and the menu.
 * 
 *
 */
public class NfcActivity extends AppCompatActivity  implements TagDiscovery.OnTagDiscoveryCompletedListener, NavigationView.OnNavigationItemSelectedListener {
    private final static String TAG = "NfcActivity";
    // The application object, which keeps the discovered ST25DV tag
    protected static MyApplication myApplication;

    // To avoid crashes, we should not display any alertDialog when an activity is
    // in an intermediary state (between onPause & onResume)
    // mIsPaused is true between these 2 events:
    // true is paused
    protected boolean mIsPaused = false;

    // NFC hook to capture unmanageable NFC event
    private static NfcIntentHook mNfcIntentHook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is static and reassigned by every activity, but all activities receive the
        // same Application object.
        myApplication = (MyApplication) getApplicationContext();

    }


    public static MyApplication getMyApplication() {
        return myApplication;
    }


    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsPaused = false;
    }

    /**
     * Makes the tags tapped while this activity is in front come to its onNewIntent().
     */
    protected void enableForegroundDispatch(NfcAdapter nfcAdapter) {
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(isANfcIntent(intent)){
            processNfcIntent(intent);
        }
    }

    /**
     *  This function is called by onNewIntent() so if overriding onNewIntent()
     *  please think to call this one.     
     */
    protected boolean isANfcIntent(Intent intent){
        // Returns false for a null intent, a null action or any non-NFC action.
        boolean res = false;
        if(intent != null){
            String action = intent.getAction();
            if(action != null && 
                    ( action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
                            action.equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
                            action.equals(NfcAdapter.ACTION_TAG_DISCOVERED))){
                res = true;
            }
        }
        return res;

    }

    /**
     * This function is called when a new NFC intent has been captured. 
     * Start a tag discovery using the AsyncTask mechanism - see {@link TagDiscovery}.<br>
     * Override it to make your own stuff but you should call this one to get also the discovered tag.
     * {@link #onTagDiscoveryCompleted} will be called when the tag discovery is done.
     * 
     * <p><b>WARNING:</b><br> 
     * onNewIntent() can be called during onPause(). 
     * Avoid this using mIsPaused.
     * 
     * @param intent
     */
    protected void processNfcIntent(Intent intent){

        String action = intent.getAction();

        // If an NFC intent listener is registered, just call it
        // It is used to perform a write operation for instance.
        if(mNfcIntentHook != null){
            // A registered hook takes every NFC intent and skips tag discovery entirely. It is
            // static, so it stays active across activities until setNfcIntentHook(null) is called.
            mNfcIntentHook.newNfcIntent(intent);
        }
        // No listener is registered, just inspect the intent to extract the tag information for the current activity.
        else{

            /* Use the getParcelableExtra() method and request the NfcAdapter.EXTRA_TAG. 
             * This will return a Tag object you can then use to interact with the detected tag. 
             */
            Tag androidTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (androidTag != null) {

                Timber.d("NFC Action: " + action);
                Timber.d("NFC intent: " + intent );
                Timber.d("NFC androidTag: " + androidTag );

                // Check if this is the first time this activity is launched or if the tag reported by the intent is not the same as the last discovered one 
                if(tagHasChanged(androidTag)){
                    // The tag is cleared before the async discovery. Until onTagDiscoveryCompleted
                    // runs, getTag returns null.
                    myApplication.setTag(null); // remove the current tag to not have an ANR when opening readerInterface
                    TagDiscovery tagDiscovery = new TagDiscovery(this);
                    tagDiscovery.execute(androidTag);
                }else{
                    ST25DVTag tag = myApplication.getTag();
                    if(tag != null){
                        AndroidReaderInterface readerInterface = (AndroidReaderInterface) tag.getReaderInterface();
                        // This is a reference comparison: a new Tag object for the same UID only
                        // refreshes the reader's handle, without rediscovery.
                        if(androidTag != readerInterface.getAndroidTag()){
                            /* Sometimes the content of the tag object reported by this intent is not exactly the
                             * same but is compatible so the object seems not be reused between different intents.
                             * So when an application activity is launched from a sleep or wake up by an intent, there
                             * are sometimes a difference between the previous intent handled by the activity
                             * and the one which has started it. This difference seems not a real issue...
                             * To avoid this, just update the androidTag of the AndroidReaderInterface
                             * to keep the discovered tag.
                             */
                            Log.w(TAG, "Update of androidTag handle: " + androidTag);
                            readerInterface.setAndroidTag(androidTag);
                        }
                    }
                    theSameNfcTagHasBeenTapped();
                }

            }
        }
    }


    /**
     * Is the tag provided by the Android NFC Adapter different to the one which has been 
     * discovered. 
     * 
     * @param androidTag the android.nfc.Tag object reported by ACTION_TECH_DISCOVERED
     * @return True if a new tag has been provided by the adapter, false otherwise. 
     */
    private boolean tagHasChanged(Tag androidTag){
        ST25DVTag st25dvTag = myApplication.getTag();
        boolean res = true;

        if(st25dvTag != null){
            byte[] currentUid = null;
            try {
                currentUid = st25dvTag.getUid();
            } catch (STException e) {
                e.printStackTrace();
            }

            // getId() gives the UID bytes in the opposite order to ST25DVTag.getUid(), so the
            // bytes are reversed before comparing.
            byte[] uid = Util.reverseByteArray(androidTag.getId());

            res = !Arrays.equals(currentUid, uid);
        }   
        return res;
    }

    /**
     * This function is called when the {@link TagDiscovery} has finished its job.
     * 
     * @param tag the discovered tag, null if enumeration has failed. 
     * @param productID the type of the discovered tag 
     * @param error the error code to inform about issue occurred during the discovery
     */
    @Override
    public void onTagDiscoveryCompleted(final NFCTag tag, TagHelper.ProductID productID, STException error) {
        // A non-ST25DV tag or a failed discovery clears the stored tag. The error argument is not
        // used.
        if (tag != null) {
            if (tag instanceof ST25DVTag) {
                ST25DVTag st25dvTag = (ST25DVTag) tag;
                myApplication.setTag(st25dvTag);
                aNewNfcTagHasBeenTapped();
            } else {
                fatalError("This is not a ST25DVTag");
                myApplication.setTag(null);
            }
        } else {
            fatalError("Tag discovery failed!");
            myApplication.setTag(null);
        }
    }

    /**
     * Empty hooks that subclasses override; by default nothing happens.
     */
    protected void fatalError(String fatalError) {
    }

    protected void aNewNfcTagHasBeenTapped() {
    }

    protected void theSameNfcTagHasBeenTapped() {
    }

    /**
     * Call this method to hook any NFC intent. 
     * @param nfcIntentHook hook for NFC intent
     */ 
    public static void setNfcIntentHook(NfcIntentHook nfcIntentHook){
        mNfcIntentHook = nfcIntentHook;
    }

    /**
     * Posted to the UI thread so it can be called from background tasks. While paused, the message
     * is dropped, not queued.
     */
    protected void showToast(final int resId, final Object... args) {
        runOnUiThread(new Runnable() {
            public void run() {
                Resources resources = getResources();

                if((resources != null)){
                    if(!mIsPaused)
                    {
                        String message = resources.getString(resId, args);
                        Toast.makeText(NfcActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    protected void showToast(final String errorMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!mIsPaused)
                {
                    Toast.makeText(NfcActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected void showShortToast(final int resId, final Object... args) {
        runOnUiThread(new Runnable() {
            public void run() {
                Resources resources = getResources();

                if((resources != null)){
                    if(!mIsPaused)
                    {
                        String message = resources.getString(resId, args);
                        Toast.makeText(NfcActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    protected void showShortToast(final String errorMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!mIsPaused)
                {
                    Toast.makeText(NfcActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case R.id.nav_home:
                Intent homeIntent = new Intent(this, MainActivity.class);
                startActivity(homeIntent);
                break;

            case R.id.nav_keys_overview:
                Intent keysOverviewIntent = new Intent(this, KeysOverview.class);
                startActivity(keysOverviewIntent);
                break;

            case R.id.nav_crypto_demo:
                Intent cryptoDemoIntent = new Intent(this, CryptoDemoActivity.class);
                startActivity(cryptoDemoIntent);
                break;

            case R.id.nav_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;

            case R.id.nav_license:
                Intent licenseIntent = new Intent(this, LicenseActivity.class);
                startActivity(licenseIntent);
                break;

            default:
                break;
        }
        // The drawer is closed for every item, including unknown ones. The current layout must
        // contain drawer_layout.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public interface NfcIntentHook{ void newNfcIntent(Intent nfcIntent); }
}
