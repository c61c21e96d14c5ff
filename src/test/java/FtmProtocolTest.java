/*
 * Tests FtmProtocol transfers against an ST25DVTag whose reader plays the microcontroller side.
 * The reader keeps the bytes it received, counts spoiled segments and has a mailbox that can be
 * switched off. Hooks run at named test points during a transfer, where they count events or
 * corrupt a packet in place. Transfers started with send report their final status into mDone,
 * which the test thread blocks on. JUnit builds a new instance for each test, so no state is
 * shared between tests, and stop ends each worker afterwards.
 */
import com.st.st25sdk.STException;
import com.st.st25sdk.ftmprotocol.FtmProtocol;
import com.st.st25sdk.ftmprotocol.FtmProtocol.TestPoint;
import com.st.st25sdk.ftmprotocol.FtmProtocol.TransferStatus;
import com.st.st25sdk.type5.st25dv.ST25DVTag;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FtmProtocolTest {

    /**
     * Kept in a static field so the logger, and the OFF level set on it, cannot be garbage
     * collected and lose that level.
     */
    private static final Logger LOG = Logger.getLogger("com.st.st25sdk");

    static {
        LOG.setLevel(Level.OFF);
    }

    private final byte[] mUid = {(byte) 0xE0, 0x02, 0x26, 0x00, 0x01, 0x02, 0x03, 0x04};
    private final ST25DVTagReader mReader = new ST25DVTagReader(mUid);
    private final FtmProtocol mFtm = new FtmProtocol(new ST25DVTag(mReader, mUid));
    private final LinkedBlockingQueue<TransferStatus> mDone = new LinkedBlockingQueue<>();

    /**
     * Cuts the waits between commands and while awaiting an acknowledge to 1 ms, so the tests run
     * fast.
     */
    public FtmProtocolTest() {
        mFtm.setMinTimeInMsBetweenConsecutiveCmds(1);
        mFtm.setMinTimeInMsWhenWaitingAck(1);
    }

    @After
    public void stop() {
        mFtm.stopFtmThread();
    }

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Adding i / 256 makes the pattern differ across 256-byte steps: byte 1 is 7, while
            // byte 257 is (byte) 1800 = 8, so an offset error of 256 shows up.
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    private void send(byte[] data, boolean errorControl) throws STException {
        // The third argument, false, means no response is collected. The listener runs when the
        // transfer ends and hands its status to mDone.
        mFtm.sendFtmData(data, errorControl, false, null, (status, response) -> mDone.add(status), 2000);
    }

    @Test(timeout = 5000)
    public void sendsWithoutErrorControl() throws Exception {
        List<Integer> positions = new ArrayList<>();
        mFtm.setFtmProtocolHook((testPoint, packet) -> {
            if (testPoint == TestPoint.PACKET_PREPARED) {
                // Records bits 2 and 3 of the first byte of each prepared packet; for example,
                // 0x0C gives (0x0C >> 2) & 3 = 3. A 600-byte send without error control must yield
                // three packets carrying 1, 2 and 3.
                positions.add((packet[0] >> 2) & 0x03);
            }
        });
        byte[] data = data(600);
        send(data, false);
        assertEquals(TransferStatus.TRANSFER_OK, mDone.take());
        assertEquals("[1, 2, 3]", positions.toString());
        assertArrayEquals(data, mReader.mReceivedData);
    }

    @Test(timeout = 5000)
    public void sendsSegmentsAndGetsTheResponse() throws Exception {
        // With a segment length of 2, the 1000-byte echo must pass AFTER_READING_ACK exactly three
        // times.
        mFtm.setSegmentLength(2);
        int[] acks = {0};
        mFtm.setFtmProtocolHook((testPoint, packet) -> {
            if (testPoint == TestPoint.AFTER_READING_ACK) {
                acks[0]++;
            }
        });
        byte[] data = data(1000);
        assertArrayEquals(data, mFtm.sendFtmDataAndWaitForCompletion(data, true, true, null, 2000));
        assertArrayEquals(data, mReader.mReceivedData);
        assertEquals(3, acks[0]);
    }

    @Test(timeout = 5000)
    public void sendsOnePacketAddressedWithFastCommands() throws Exception {
        // Fast commands, together with the overload that takes a trailing byte argument, must
        // still carry a 20-byte message and its echo intact.
        mFtm.setFastCommandUsage(true);
        byte[] data = data(20);
        assertArrayEquals(data, mFtm.sendFtmDataAndWaitForCompletion(data, false, true, null, 2000, (byte) 0x22));
    }

    @Test(timeout = 5000)
    public void resendsASpoiledSegment() throws Exception {
        mFtm.setSegmentLength(2);
        boolean[] spoiled = {false};
        mFtm.setFtmProtocolHook((testPoint, packet) -> {
            // Only the first prepared packet is spoiled, by flipping bits of its last byte. The
            // receiver counts one segment error, and the resent segment lets the echo match.
            if (testPoint == TestPoint.PACKET_PREPARED && !spoiled[0]) {
                spoiled[0] = true;
                packet[packet.length - 1] ^= 0x55;
            }
        });
        byte[] data = data(700);
        assertArrayEquals(data, mFtm.sendFtmDataAndWaitForCompletion(data, true, true, null, 2000));
        assertEquals(1, mReader.mNbrOfSegmentErrors);
    }

    @Test(timeout = 5000)
    public void receivesWhatTheMicrocontrollerSends() throws Exception {
        CountDownLatch received = new CountDownLatch(1);
        int[] progress = new int[2];
        // The reader queues 600 bytes from the microcontroller side before receiveData starts, so
        // reception has data waiting.
        mReader.send(data(600), true);
        mFtm.receiveData(new FtmProtocol.TransferProgressionListener() {
            public void receptionProgress(int sizeSent, int sizeWrittenInTagMailbox, int remainingSize) {
                progress[0] = sizeWrittenInTagMailbox;
                progress[1] = remainingSize;
                // At the end of this 600-byte reception both reported sizes equal 600, and that is
                // when the latch is released.
                if (sizeWrittenInTagMailbox == remainingSize) {
                    received.countDown();
                }
            }

            public void transmissionProgress(int sizeSent, int sizeReceivedInTagMailbox, int remainingSize) {
            }
        });
        // If the latch is never released, only the test timeout ends this wait.
        received.await();
        assertEquals(600, progress[0]);
        assertEquals(600, progress[1]);
    }

    @Test(timeout = 5000)
    public void refusesBadRequestsAndCancels() throws Exception {
        // Empty data is refused with BAD_PARAMETER and a disabled mailbox with CMD_FAILED. The
        // mailbox is switched back on before the cancel part.
        STAssert.assertError(BAD_PARAMETER, () -> send(new byte[0], false));
        mReader.setMailboxEnabled(false);
        STAssert.assertError(CMD_FAILED, () -> send(data(10), false));
        mReader.setMailboxEnabled(true);

        STException[] second = new STException[1];
        mFtm.setFtmProtocolHook((testPoint, packet) -> {
            // From inside the running transfer, a second send must fail with CMD_FAILED, and then
            // the first transfer is cancelled. The null check limits this to one run once the
            // exception is stored.
            if (testPoint == TestPoint.BEFORE_SENDING_PACKET && second[0] == null) {
                try {
                    send(data(10), false);
                } catch (STException e) {
                    second[0] = e;
                }
                mFtm.cancelCurrentTransfer();
            }
        });
        send(data(600), false);
        assertEquals(TransferStatus.TRANSFER_CANCELLED, mDone.take());
        assertEquals(CMD_FAILED, second[0].getError());
    }

    @Test(timeout = 5000)
    public void resendsASpoiledSegmentAsOftenAsSet() throws Exception {
        int[] spoils = {1};
        mFtm.setFtmProtocolHook((testPoint, packet) -> {
            if (testPoint == TestPoint.PACKET_PREPARED && spoils[0]-- > 0) {
                packet[packet.length - 1] ^= 0x55;
            }
        });
        // With one retry allowed, a single spoiled packet is resent and the transfer succeeds.
        mFtm.setNbrOfRetriesInCaseOfError(1);
        send(data(10), true);
        assertEquals(TransferStatus.TRANSFER_OK, mDone.take());
        spoils[0] = 100;
        // With every packet spoiled and three retries allowed, the first try plus three retries
        // give four spoiled sends before TRANSFER_FAILED.
        mFtm.setNbrOfRetriesInCaseOfError(3);
        send(data(10), true);
        assertEquals(TransferStatus.TRANSFER_FAILED, mDone.take());
        // 1 spoiled send above, then 4 sends here
        assertEquals(5, mReader.mNbrOfSegmentErrors);
    }

    @Test(timeout = 5000)
    public void resendsOnceWhenNoAcknowledgeComes() throws Exception {
        mFtm.setSegmentLength(1);
        int[] sends = {0};
        mFtm.setFtmProtocolHook((testPoint, packet) -> {
            // After each segment end the mailbox is switched off and back on. The protocol must
            // then send once more and fail, so this hook runs twice.
            if (testPoint == TestPoint.AFTER_SENDING_SEGMENT_END) {
                sends[0]++;
                // The acknowledge is lost
                mReader.setMailboxEnabled(false);
                mReader.setMailboxEnabled(true);
            }
        });
        mFtm.sendFtmData(data(600), true, false, null, (status, response) -> mDone.add(status), 1100);
        // Uses poll with a limit rather than take, so a missing status fails the assertion instead
        // of blocking until the test timeout.
        assertEquals(TransferStatus.TRANSFER_FAILED, mDone.poll(3000, MILLISECONDS));
        assertEquals(2, sends[0]);
    }

    @Test(timeout = 5000)
    public void receptionStartsWithoutTheErrorsOfTheLastOne() throws Exception {
        mFtm.setNbrOfRetriesInCaseOfError(1);
        int[] spoils = {2};
        mFtm.setFtmProtocolHook((testPoint, crc) -> {
            // Here the hook receives the CRC as a byte array and flips its bit 0, so the first two
            // segment checks fail, and one retry is not enough for two errors.
            if (testPoint == TestPoint.CHECKING_SEGMENT_CRC && spoils[0]-- > 0) {
                crc[0] ^= 1;
            }
        });
        // The echo fails on two CRC errors; its acknowledge is then written here to get it again.
        mFtm.sendFtmData(data(10), true, true, null, (status, response) -> mDone.add(status), 200);
        assertEquals(TransferStatus.TRANSFER_FAILED, mDone.take());
        mReader.transceive(null, "writeMailboxMessage", new byte[]{0x02, (byte) 0xAA, 0x02, 0x00, (byte) 0x81});
        // One error now, with one retry allowed, succeeds only if the error count from the failed
        // reception did not carry over.
        spoils[0] = 1;
        mFtm.receiveData(null);
        assertEquals(TransferStatus.TRANSFER_OK, mDone.take());

        mFtm.receiveData(null);
        assertEquals(TransferStatus.TRANSFER_FAILED, mDone.take());
        // A daemon timer supplies data 150 ms after the next receiveData starts waiting, so that
        // reception finds it and succeeds.
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                mReader.send(data(10), false);
            }
        }, 150);
        mFtm.receiveData(null);
        assertEquals(TransferStatus.TRANSFER_OK, mDone.take());
    }

    @Test(timeout = 5000)
    public void eachTransferStartsWithoutPauseOrCancel() throws Exception {
        Runnable[] action = {mFtm::cancelCurrentTransfer};
        mFtm.setFtmProtocolHook((testPoint, packet) -> {
            if (testPoint == TestPoint.BEFORE_SENDING_PACKET && action[0] != null) {
                action[0].run();
                action[0] = null;
            }
        });
        // The cancel comes as this one-packet transfer ends; the echo is then received.
        send(data(10), false);
        assertEquals(TransferStatus.TRANSFER_OK, mDone.take());
        mFtm.receiveData(null);
        assertEquals(TransferStatus.TRANSFER_OK, mDone.take());

        // Pause followed by cancel ends a 600-byte send as TRANSFER_CANCELLED. The next send must
        // then finish within 500 ms, so neither the pause nor the cancel stayed in effect.
        action[0] = () -> {
            mFtm.pauseCurrentTransfer();
            mFtm.cancelCurrentTransfer();
        };
        send(data(600), false);
        assertEquals(TransferStatus.TRANSFER_CANCELLED, mDone.take());
        send(data(10), false);
        assertEquals(TransferStatus.TRANSFER_OK, mDone.poll(500, MILLISECONDS));
    }

    /**
     * In a fresh JVM, where the loop of the paused worker gets compiled on its own.
     */
    @Test(timeout = 5000)
    public void resumesAPausedSend() throws Exception {
        // Starts the main method below in a child JVM with the same class path, and passes only if
        // the child exits with 0. inheritIO passes the child's output through.
        String java = System.getProperty("java.home") + "/bin/java";
        String classPath = System.getProperty("java.class.path");
        assertEquals(0, new ProcessBuilder(java, "-cp", classPath, "FtmProtocolTest").inheritIO().start().waitFor());
    }

    /**
     * Pauses a send for 100 ms, then resumes it; exits with 0 if it completes within 1 s.
     */
    public static void main(String[] args) throws Exception {
        FtmProtocolTest test = new FtmProtocolTest();
        test.mFtm.setFtmProtocolHook((testPoint, packet) -> {
            // Pauses once, before packet 0 goes out.
            if (testPoint == TestPoint.BEFORE_SENDING_PACKET && test.mFtm.getCurrentPacketNumber() == 0) {
                test.mFtm.pauseCurrentTransfer();
            }
        });
        test.send(data(600), false);
        Thread.sleep(100);
        test.mFtm.resumeCurrentTransfer();
        // Exits with 0 only if the resumed send reports TRANSFER_OK within 1000 ms. poll returns
        // null on timeout, which gives 1.
        System.exit(test.mDone.poll(1000, MILLISECONDS) == TransferStatus.TRANSFER_OK ? 0 : 1);
    }

    @Test(timeout = 5000)
    public void stopRightAfterTheConstructorEndsTheWorker() throws Exception {
        // Threads that already exist are ignored. Any thread started by the ten construct-and-stop
        // rounds must end within 500 ms of being joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int i = 0; i < 10; i++) {
            new FtmProtocol(new ST25DVTag(mReader, mUid)).stopFtmThread();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(500);
                assertFalse(thread.isAlive());
            }
        }
    }
}
