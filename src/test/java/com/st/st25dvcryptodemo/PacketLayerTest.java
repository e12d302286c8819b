/*
 * Checks the packet transport of the command layer against a Board object answering on the tapped
 * tag. Echo round trips of several lengths run with and without acknowledge, including one under
 * each generated error. It also checks the timeout of a board whose MCU is off and the refusal of
 * a second transfer while one runs. The listener puts each transferDone result into a queue that
 * the tests poll, since answers come on another thread. Generated errors are reset after each test
 * because the layer is a shared singleton.
 */
package com.st.st25dvcryptodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.st.st25dvcryptodemo.protocol.CommandLayer;
import com.st.st25dvcryptodemo.protocol.PacketLayer;
import com.st.st25sdk.STException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class PacketLayerTest {

    private final CommandLayer mCommandLayer = CommandLayer.getInstance();
    /**
     * Capacity 4; each entry is {status, answer}.
     */
    private final BlockingQueue<Object[]> mDone = new ArrayBlockingQueue<>(4);
    private final PacketLayer.TransferListener mListener = new PacketLayer.TransferListener() {
        public void receptionProgress(int progress, int receivedBytes, int totalBytes) {
        }

        public void transferDone(PacketLayer.TransferStatus status, byte[] data) {
            mDone.add(new Object[] {status, data});
        }

        public void transmissionProgress(int progress, int transmittedBytes, int totalBytes) {
        }
    };
    private Board mBoard;

    @Before
    public void tapBoard() throws Exception {
        ActivityController<MainActivity> main = Phone.start();
        mBoard = new Board(Phone.ST25DV_UID);
        Phone.tap(main, Phone.tag(Phone.ST25DV_UID, true));
        Phone.await(() -> Phone.app().getTag() != null);
        // Every test sends through the tag found by this tap.
        mCommandLayer.setTag(Phone.app().getTag());
    }

    @After
    public void noErrorLeft() {
        // Keeps an error chosen by one test from reaching the next.
        mCommandLayer.getPacketLayer().setGeneratedErrors(PacketLayer.GenerateError.NO_ERROR);
    }

    private Object[] echo(int length, boolean ack) throws Exception {
        byte[] command = new byte[length];
        // Byte i holds i * 7 cut to a byte, so byte 40 holds 280 - 256 = 24. A shifted or lost
        // byte breaks the check.
        for (int i = 1; i < length; i++) {
            command[i] = (byte) (i * 7);
        }
        // Byte 0 must be the ECHO code for the board to answer.
        command[0] = CommandLayer.ECHO;
        mCommandLayer.sendData(command, ack, mListener, CommandLayer.DEFAULT_TIME_OUT_IN_MS);
        Object[] done = mDone.poll(30, TimeUnit.SECONDS);
        assertNotNull(done);
        return done;
    }

    private void assertEchoed(int length, Object[] done) {
        assertEquals(PacketLayer.TransferStatus.TRANSFER_OK, done[0]);
        byte[] answer = (byte[]) done[1];
        // The answer is ECHO and CMD_OK followed by command bytes 1 to length - 1, so it is one
        // byte longer: 5 bytes sent give 6 back.
        assertEquals(length + 1, answer.length);
        assertEquals(CommandLayer.ECHO, answer[0]);
        assertEquals(CommandLayer.CMD_OK, answer[1]);
        for (int i = 1; i < length; i++) {
            // answer[i + 1] must match command[i], since the two header bytes shift the payload by
            // one.
            assertEquals("byte " + i, (byte) (i * 7), answer[i + 1]);
        }
    }

    @Test
    public void echoesShortAndLongCommands() throws Exception {
        assertEchoed(5, echo(5, true));
        // Several packets and segments each way
        assertEchoed(12000, echo(12000, true));
        // Without acknowledge too, in two segments each way
        assertEchoed(6000, echo(6000, false));
    }

    @Test
    public void recoversFromEachGeneratedError() throws Exception {
        // Each value of GenerateError is set in turn, and every transfer must still end
        // TRANSFER_OK with an intact echo.
        for (PacketLayer.GenerateError error : PacketLayer.GenerateError.values()) {
            mCommandLayer.getPacketLayer().setGeneratedErrors(error);
            // Two segments to the board, three back, each with middle packets
            Object[] done = echo(6000, true);
            assertEquals(error.toString(), PacketLayer.TransferStatus.TRANSFER_OK, done[0]);
            assertEchoed(6000, done);
        }
    }

    @Test
    public void silentBoardTimesOut() throws Exception {
        mBoard.powerOffMcu();
        long start = System.currentTimeMillis();
        mCommandLayer.sendData(new byte[] {CommandLayer.ECHO, 1}, false, mListener, 500);
        Object[] done = mDone.poll(30, TimeUnit.SECONDS);
        assertEquals(PacketLayer.TransferStatus.TRANSFER_FAILED, done[0]);
        // A failure must not come before the 500 ms timeout has passed.
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test
    public void busyWhileATransferRunsUntilCancelled() throws Exception {
        mBoard.powerOffMcu();
        // A 60 s timeout keeps this first transfer running while the second is tried.
        mCommandLayer.sendData(new byte[] {CommandLayer.ECHO, 1}, false, mListener, 60000);
        try {
            mCommandLayer.sendData(new byte[] {CommandLayer.ECHO, 2}, false, mListener, 60000);
            fail();
        } catch (STException e) {
            // A second send while one is running must throw CMD_FAILED.
            assertEquals(STException.STExceptionCode.CMD_FAILED, e.getError());
        }
        // Cancelling must end the waiting transfer with TRANSFER_CANCELLED.
        mCommandLayer.cancelCurrentCmd();
        assertEquals(PacketLayer.TransferStatus.TRANSFER_CANCELLED, mDone.poll(30, TimeUnit.SECONDS)[0]);
    }
}
