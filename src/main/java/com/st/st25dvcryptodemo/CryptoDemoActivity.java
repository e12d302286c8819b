/*
 * Runs the phone side of a secure session with a tapped ST25DV board, and shows each step as a new
 * line of status text. A tap clears the session key and sends GET_CERTIFICATE. Each answer then
 * arrives in transferDone, which checks the two-byte header and sends the next command, so the
 * steps can only run in order. The shared secret and the AES session key are kept in
 * myApplication, and sendMessage works only once that key is set. Answers arrive on the
 * PacketLayer's thread, so showStatus posts every view change to the UI thread.
 */
package com.st.st25dvcryptodemo;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.st.st25dvcryptodemo.protocol.CommandLayer;
import com.st.st25dvcryptodemo.protocol.PacketLayer;
import com.st.st25dvcryptodemo.util.Crypto;
import com.st.st25dvcryptodemo.util.Util;
import com.st.st25sdk.STException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * On each tap of an ST25DV board, this activity authenticates the board, builds the AES session key
 * with it, then exchanges encrypted messages with it:
 * <ol>
 *  <li> GET_CERTIFICATE: the board's public key, checked against the manufacturer certificate
 *  <li> SEND_CERTIFICATE: the phone's public key and the login. Both sides compute the shared secret (ECDH)
 *  <li> AUTHENTICATION_STEP1: a random number from which both sides derive the session key (HKDF)
 *  <li> CRYPTO_ECHO: the typed message, encrypted both ways
 * </ol>
 */
public class CryptoDemoActivity extends NfcActivity implements PacketLayer.TransferListener {

    private static final String TAG = "CryptoDemoActivity";

    /**
     * Length in bytes of each affine coordinate. A certificate starts with X and Y, taking 2 * 32
     * = 64 bytes, and toCoordinate brings the phone's coordinates to this size.
     */
    private static final int ECC_COORDINATE_LENGTH = 32;
    // Command code and status lead each answer
    private static final int ANSWER_HEADER_LENGTH = 2;

    /**
     * Null when the device has no NFC adapter, in which case onResume and onPause skip foreground
     * dispatch.
     */
    private NfcAdapter mNfcAdapter;
    private TextView mStatusTextView;
    private EditText mMessageEditText;
    /**
     * Shared singleton: startSession points it at the tapped tag, and its answers come back to
     * this activity's transferDone.
     */
    private CommandLayer mCommandLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_layout);
        FrameLayout frameLayoutCommon = findViewById(R.id.frame_content);
        frameLayoutCommon.addView(getLayoutInflater().inflate(R.layout.content_crypto_demo, null));

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mCommandLayer = CommandLayer.getInstance();

        // Setup the left navigation drawer and the toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        mStatusTextView = findViewById(R.id.statusTextView);
        // Lets the status view scroll, since showStatus only ever appends lines to it.
        mStatusTextView.setMovementMethod(new ScrollingMovementMethod());
        mMessageEditText = findViewById(R.id.messageEditText);

        Button sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNfcAdapter != null) {
            // Foreground dispatch is asked for only while resumed, and onPause turns it off again.
            enableForegroundDispatch(mNfcAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void aNewNfcTagHasBeenTapped() {
        startSession();
    }

    @Override
    protected void theSameNfcTagHasBeenTapped() {
        // Each tap makes a new session key
        startSession();
    }

    @Override
    protected void fatalError(String fatalError) {
        showStatus("Error: " + fatalError);
    }

    private void startSession() {
        // Clearing the key first means sendMessage refuses to send until AUTHENTICATION_STEP1 is
        // answered for this tap, so a failed handshake leaves no key from an earlier board.
        myApplication.setAesSessionKey(null);
        // The command layer must address the tag just tapped before any command goes out.
        mCommandLayer.setTag(myApplication.getTag());
        showStatus("Board tapped. Reading its certificate...");
        // Only starts the chain; every later command is sent from transferDone when the previous
        // answer arrives.
        sendCommand(new byte[] {CommandLayer.GET_CERTIFICATE});
    }

    private void sendMessage() {
        String message = mMessageEditText.getText().toString();
        if (myApplication.getAesSessionKey() == null) {
            showStatus("No secure session: tap a board first");
            return;
        }
        if (message.isEmpty()) {
            showStatus("Type a message first");
            return;
        }
        showStatus("Sending: " + message);
        // The command is the CRYPTO_ECHO code followed by the UTF-8 bytes of the text; for
        // example, "hi" gives 3 bytes: the code, 0x68 and 0x69.
        sendCommand(Util.concatenateByteArrays(new byte[] {CommandLayer.CRYPTO_ECHO}, message.getBytes(StandardCharsets.UTF_8)));
    }

    private void sendCommand(byte[] command) {
        try {
            // Every command here passes true as the second argument and this activity as listener,
            // so its answer is handled by transferDone.
            mCommandLayer.sendData(command, true, this, CommandLayer.DEFAULT_TIME_OUT_IN_MS);
        } catch (STException e) {
            // command[0] is the command code; every caller passes at least that one byte. A
            // refused send is only reported, and the session stays at its current step until the
            // next tap.
            showStatus(CommandLayer.getCommandName(command[0]) + " not sent: " + e.getError());
        }
    }

    /**
     * Called on the PacketLayer's thread when a command has been answered.
     */
    @Override
    public void transferDone(PacketLayer.TransferStatus status, byte[] answer) {
        if (status != PacketLayer.TransferStatus.TRANSFER_OK) {
            showStatus("Transfer failed: " + status);
            return;
        }
        // An answer shorter than the header can't be split; a 1-byte answer stops here instead of
        // failing on answer[1].
        if (answer == null || answer.length < ANSWER_HEADER_LENGTH) {
            showStatus("Invalid answer");
            return;
        }
        byte command = answer[0];
        byte cmdStatus = answer[1];
        // A board-side status other than CMD_OK ends the chain, and no further command is sent.
        if (cmdStatus != CommandLayer.CMD_OK) {
            showStatus(CommandLayer.getCommandName(command) + " failed: " + CommandLayer.getCmdStatusName(cmdStatus));
            return;
        }
        // For an answer of n bytes, data holds the n - 2 bytes after the header, possibly none.
        byte[] data = Arrays.copyOfRange(answer, ANSWER_HEADER_LENGTH, answer.length);

        switch (command) {
            case CommandLayer.GET_CERTIFICATE:
                // SEND_CERTIFICATE goes out only if the board's certificate passes the checks
                // there.
                authenticateBoard(data);
                break;

            case CommandLayer.SEND_CERTIFICATE:
                showStatus("The board has the phone's public key. Building the session key...");
                // The data of this answer is not used; the answer itself is the signal to start
                // the key derivation step.
                sendCommand(new byte[] {CommandLayer.AUTHENTICATION_STEP1});
                break;

            case CommandLayer.AUTHENTICATION_STEP1:
                // Combines the random number from the board's answer with the shared secret that
                // authenticateBoard stored earlier in this chain.
                SecretKeySpec aesSessionKey = Crypto.deriveAesSessionKey(myApplication.getSharedSecret(), data);
                myApplication.setAesSessionKey(aesSessionKey);
                showStatus("Secure session open. Type a message and Send it.");
                break;

            case CommandLayer.CRYPTO_ECHO:
                showStatus("Answer: " + new String(data, StandardCharsets.UTF_8));
                break;

            default:
                showStatus("Unexpected answer to " + CommandLayer.getCommandName(command));
                break;
        }
    }

    /**
     * Checks the board's public key X || Y against the manufacturer's signature that follows it,
     * then computes the shared secret and sends the phone's public key and login.
     */
    private void authenticateBoard(byte[] certificate) {
        // At least one signature byte must follow the 64 bytes of X and Y. A 64-byte certificate
        // is refused, while a 65-byte one goes on to the signature check.
        if (certificate.length <= 2 * ECC_COORDINATE_LENGTH) {
            showStatus("Invalid certificate");
            return;
        }
        byte[] x = Arrays.copyOfRange(certificate, 0, ECC_COORDINATE_LENGTH);
        byte[] y = Arrays.copyOfRange(certificate, ECC_COORDINATE_LENGTH, 2 * ECC_COORDINATE_LENGTH);
        // The signature is everything after Y, whatever its length.
        byte[] signature = Arrays.copyOfRange(certificate, 2 * ECC_COORDINATE_LENGTH, certificate.length);

        // The signature must cover exactly the 64 bytes X || Y. On failure nothing is stored and
        // no secret is computed, so the session key stays null.
        if (!Crypto.isManufacturerSignatureOk(Util.concatenateByteArrays(x, y), signature)) {
            showStatus("Authentication failed: the board's key is not signed by the manufacturer. Session refused.");
            return;
        }
        // Builds the key on the application's curve from the two coordinates; a null result stops
        // the chain.
        ECPublicKey mcuPublicKey = Crypto.generateECPublicKeyFromKnownCurve(x, y, MyApplication.ECC_CURVE_NAME);
        if (mcuPublicKey == null) {
            showStatus("Invalid board public key");
            return;
        }
        try {
            // The board key is stored before the secret is computed, and a failed store ends the
            // chain here.
            myApplication.saveMcuPublicKey(mcuPublicKey);
        } catch (STException e) {
            showStatus("Failed to store the board's public key: " + e.getError());
            return;
        }
        // ECDH of the phone's private key with the board's public key; the result stays in
        // myApplication for AUTHENTICATION_STEP1.
        myApplication.computeSharedSecret(mcuPublicKey, myApplication.getAndroidEccKeyPair().getPrivate());
        showStatus("Board authenticated. Sending the phone's public key...");

        ECPublicKey androidPublicKey = (ECPublicKey) myApplication.getAndroidEccKeyPair().getPublic();
        // The phone's key is sent in the layout the board's key came in: 32 bytes of X, then 32
        // bytes of Y, with no sign bytes.
        byte[] publicKey = Util.concatenateByteArrays(toCoordinate(androidPublicKey.getW().getAffineX()),
                toCoordinate(androidPublicKey.getW().getAffineY()));
        // The command is the SEND_CERTIFICATE code, 64 key bytes, then the login bytes: 1 + 64 +
        // login length bytes in all.
        sendCommand(Util.concatenateByteArrays(Util.concatenateByteArrays(new byte[] {CommandLayer.SEND_CERTIFICATE}, publicKey),
                MyApplication.getLoginByteArray()));
    }

    /**
     * @return the coordinate as 32 unsigned big-endian bytes
     */
    private static byte[] toCoordinate(BigInteger value) {
        // toByteArray gives two's-complement big-endian bytes. A 256-bit value with its top bit
        // set yields 33 bytes with a leading 0x00, and a smaller value may yield fewer than 32.
        byte[] bytes = value.toByteArray();
        byte[] coordinate = new byte[ECC_COORDINATE_LENGTH];
        // Copying the last min(length, 32) bytes, right-aligned, drops that extra sign byte (33
        // bytes keep their last 32). It also pads a short value with leading zeros: 31 bytes land
        // at offsets 1 to 31.
        int length = Math.min(bytes.length, ECC_COORDINATE_LENGTH);
        System.arraycopy(bytes, bytes.length - length, coordinate, ECC_COORDINATE_LENGTH - length, length);
        return coordinate;
    }

    private void showStatus(final String status) {
        // Logs on the caller's thread; the view itself is changed only on the UI thread, because
        // transferDone runs on the PacketLayer's thread.
        Timber.d(status);
        runOnUiThread(new Runnable() {
            public void run() {
                // Each status goes on a new line, so the view keeps the whole history of every
                // session.
                mStatusTextView.append("\n" + status);
            }
        });
    }

    /**
     * Progress of both directions is ignored; only transferDone drives the screen.
     */
    @Override
    public void receptionProgress(int progress, int receivedBytes, int totalBytes) {
    }

    @Override
    public void transmissionProgress(int progress, int transmittedBytes, int totalBytes) {
    }
}
