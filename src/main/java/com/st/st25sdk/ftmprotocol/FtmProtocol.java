/*
 * Moves a byte message to or from the mailbox of an ST25DVTag by cutting it into packets, each led
 * by a control byte that flags an optional one-byte length, a four-byte total length on a
 * FIRST_PACKET, segment start and end, and segment parity. With error control, packets are grouped
 * into segments: the segment's CRC closes its last packet, the peer answers SEGMENT_OK or
 * SEGMENT_ERROR, and a failed segment is resent from its first packet. Reception mirrors this by
 * checking each segment's CRC and writing the acknowledge back. All tag I/O runs on one worker
 * thread started by the constructor. sendFtmData and receiveData only fill the shared fields, set
 * mState and release ftmSemaphore; the worker then does one step per loop turn for the current
 * State until it returns to IDLE. Transient reader errors and empty polls are tolerated until
 * mTimeOutInMs has passed since the first of them, and the outcome reaches the caller through
 * TransferCompletionListener, called on the worker thread.
 */
package com.st.st25sdk.ftmprotocol;

import com.st.st25sdk.Crc;
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EventListener;
import java.util.concurrent.Semaphore;

/**
 * All transfer state lives in instance fields shared by the caller's thread and the worker thread;
 * only the cancel, pause and thread-running flags are volatile.
 */
public class FtmProtocol {

    private static final int WAIT_FOR_EVER = 0;  // Do not timeout
    /**
     * Upper bound on one packet: setMaxTransmissionSize takes the smaller of this and the reader's
     * transmit limit minus the command header.
     */
    private static final int MAILBOX_SIZE = 256;
    /**
     * Control-byte bit set when the current segment number is odd; checkSegmentCrc compares it
     * with its own segment count to tell a new segment from a repeated one.
     */
    private static final byte PARITY = (byte)0x02;
    private static final int PACKET_LENGTH_FIELD_LENGTH = 1;
    private static final int TOTAL_LENGTH_FIELD_LENGTH = 4;
    private static final int CRC_FIELD_LENGTH = 4;
    private static final int CONTROL_BYTE_FIELD_LENGTH = 1;
    /**
     * Shift for the two-bit position field (mask 0x0C) of the control byte; for example END_PACKET
     * 3 shifted by 2 gives 0x0C.
     */
    private static final byte PACKET_POSITION_OFFSET = (byte)2;
    /**
     * When set, one length byte follows the control byte; when clear, sendPacket requires the
     * packet to fill mMaxTransmissionSize exactly, so the receiver can take the data length from
     * the packet size.
     */
    private static final byte PACKET_LENGTH_FIELD_PRESENT = (byte)0x40;
    /**
     * Set on every packet sent with error control; the receive side in this class decides segment
     * handling from SEGMENT_START and SEGMENT_END instead.
     */
    private static final byte PACKET_BELONGING_TO_A_SEGMENT = (byte)0x01;
    private static final byte SEGMENT_START = (byte)0x10;
    private static final byte SEGMENT_END = (byte)0x20;
    // Position field in Control byte
    private static final byte SINGLE_PACKET = (byte)0x00;
    private static final byte FIRST_PACKET = (byte)0x01;
    private static final byte MIDDLE_PACKET = (byte)0x02;
    private static final byte END_PACKET = (byte)0x03;
    /**
     * One-byte acknowledge values: the receiver writes one after each segment end, and the sender
     * reads it in waitForAcknowledge.
     */
    private static final byte SEGMENT_OK = (byte)0x80;
    private static final byte SEGMENT_ERROR = (byte)0x81;
    private static final int WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_ADDRESSED_CMD = 12; // Data field of the ISO15693 Command is including Flags byte, Tag UID (8B), NFC command code, mailbox Address (2B) and mailbox len.
    private static final int WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_NON_ADDRESSED_CMD = 4; // Data field of the ISO15693 Command is including Flags byte, NFC command code, mailbox Address (2B) and mailbox len.
    /**
     * Default for mNbrOfPacketsPerSegment; it bounds the data per segment through
     * getMaxTransmissionSegmentDataLength.
     */
    public static final int DEFAULT_NUMBER_OF_PACKETS_PER_SEGMENT = 20;

    static final String TAG = "FtmProtocol";

    /**
     * Receive-side expectation, advanced by checkConsistency for each packet; while it is
     * WAITING_FOR_RETRANSMISSION, receiveNextPacket drops packets until a segment start arrives.
     */
    public enum ReceptionStatus {
        WAITING_FOR_FIRST_PACKET,
        WAITING_FOR_RETRANSMISSION,
        WAITING_FOR_FIRST_SEGMENT_PACKET,
        WAITING_FOR_NEXT_SEGMENT_PACKET,
        WAITING_FOR_PACKETS_WITHOUT_ACK
    }

    /**
     * Both callbacks run on the worker thread, not on the thread that started the transfer.
     */
    public interface TransferProgressionListener extends EventListener {
        // Reception progression
        public void receptionProgress(int sizeSent, int sizeWrittenInTagMailbox, int remainingSize);

        /**
         * updateTransmissionProgress passes bytes written, bytes acknowledged (all written bytes
         * without error control), and mNumberOfBytesToSend as the third argument.
         */
        public void transmissionProgress(int sizeSent, int sizeReceivedInTagMailbox, int remainingSize);
    }

    /**
     * Called from finalizeTransfer on the worker thread; responseData is non-null only when a
     * reception completed with TRANSFER_OK.
     */
    public interface TransferCompletionListener extends EventListener {

        // Transfer completion
        public void transferDone(TransferStatus transferStatus, byte[] responseData);
    }


    public enum TransferStatus {
        TRANSFER_OK,
        TRANSFER_FAILED,
        TRANSFER_CANCELLED
    }

    // Event listeners
    private boolean mTransferDone;
    private FtmProtocol.TransferProgressionListener mTransferProgressionListener;
    private FtmProtocol.TransferCompletionListener mTransferCompletionListener;

    private ST25DVTag mST25DVTag;
    /**
     * Derived from bit 0x20 of the flag in sendFtmData; it decides how many header bytes
     * setMaxTransmissionSize subtracts.
     */
    private boolean mUseAddressedMode = true;

    /**
     * Request flags passed with every tag command; sendFtmData replaces it with its flag argument.
     */
    private byte mFlag = (byte) 0x22;

    // Receptionstate
    private ReceptionStatus mReceptionStatus;
    /**
     * Expected size of the whole incoming message: taken from the four-byte total length of a
     * FIRST_PACKET, or from a SINGLE_PACKET's data length, minus the CRC when that packet ends a
     * segment.
     */
    private int mReceptionTotalLength;

    //Data to be saved
    private byte[] mFtmReceivedData;
    /**
     * Hand-off from the worker's completion callback to the thread blocked in
     * sendFtmDataAndWaitForCompletion.
     */
    private TransferStatus mFtmTransferStatus;

    /**
     * Worker states: each non-IDLE state runs one step per loop turn, and IDLE blocks on
     * ftmSemaphore.
     */
    protected enum State {
        IDLE,
        PREPARE_PACKET,
        SEND_PACKET,
        WAIT_FOR_ACK,
        RECEIVE_PACKET,
        SEND_ACK
    }
    private State mState = State.IDLE;
    /**
     * Starts with no permits, so the worker blocks in IDLE until sendFtmData, receiveData or
     * stopFtmThread releases one; a permit released while the worker is busy lets it pass one IDLE
     * turn and re-read mState.
     */
    Semaphore ftmSemaphore = new Semaphore(0);
    private volatile boolean mFtmThreadRunning;

    private int mNbrOfPacketsPerSegment = DEFAULT_NUMBER_OF_PACKETS_PER_SEGMENT;
    /**
     * Largest packet for one mailbox write, counting control byte, length fields and CRC; every
     * packet-cutting decision compares against it.
     */
    private int mMaxTransmissionSize;
    /**
     * Raw reader transmit limit, stored by setMaxTransmissionSize and not read anywhere else in
     * this class.
     */
    private int mMaxTransceiveSize;
    // Segment reception crc error counter and max retry count
    private int mSegmentReceptionCrcError;
    private int mNbrOfRetriesInCaseOfError = 50;

    /**
     * mReceptionOutputStream holds the verified message bytes; mReceptionSegmentOutputStream
     * buffers the current segment, trailing CRC included, until checkSegmentCrc accepts it.
     */
    private ByteArrayOutputStream mReceptionOutputStream = new ByteArrayOutputStream(),  mReceptionSegmentOutputStream = new ByteArrayOutputStream();
    /**
     * The whole outgoing message and the current segment; the segment stream is never marked, so
     * reset() rewinds it to its first byte, which restartTransmissionFromFirstSegmentPacket relies
     * on.
     */
    private ByteArrayInputStream mTransmissionByteArrayInputStream,  mTransmissionSegmentInputStream;
    /**
     * mCurrentPacketNumber counts packets over the whole transfer and drives segment-start
     * decisions; the parity of mCurrentSegmentNumber sets the PARITY bit.
     */
    private int mCurrentSegmentNumber, mCurrentPacketNumber;
    private int mNumberOfTransmissionRetries;
    /**
     * Packet number of the current segment's first packet, so a restart can rewind the packet
     * counter to it.
     */
    private int mStartSegmentPacketNumber;
    // Original data length for transmission and data length to be sent for each segment
    private int mNumberOfBytesToSend, mSegmentDataLength;
    private boolean mIsErrorControlNeeded;
    private boolean mIsResponseExpected;
    private boolean mReceptionWithAck;
    /**
     * Last packet built by sendPacket, CRC already appended; resendPacket writes it again
     * unchanged in SEND_PACKET state.
     */
    private byte[] mLastPacket;
    /**
     * CRC over the current segment's data, computed when the segment is cut and appended to its
     * segment-end packet.
     */
    private byte[] mSegmentCrc;
    /**
     * Acknowledge byte waiting to be written by sendAcknowledge in SEND_ACK state.
     */
    private byte mSegmentStatus;
    private boolean mUseFastCommands = false;

    // Variables for measuring time
    private int mTimeOutInMs = 5000;
    /**
     * mTimeOfFirstError of 0 means no error window is open; mTimeOfLastNfcCommand paces the sleeps
     * between tag commands.
     */
    private long mTimeOfFirstError = 0, mTimeOfLastNfcCommand;
    /**
     * Lets waitForAcknowledge resend a segment only once after 1 s without an acknowledge;
     * sendNextPacket clears it for each new segment.
     */
    private boolean mRestartedFromFirstSegmentPacket = false;
    private long mSleepTimeInMsWhenPaused = 10;
    // Min time in ms between consecutive commands
    private long mMinTimeInMsBetweenConsecutiveCmds = 100;

    // Min time in ms when waiting ACK from MCU
    private long mMinTimeInMsWhenWaitingAck = 10;

    // variables for transfer cancellation/pause
    private volatile boolean mCancelCurrentTransfer = false;
    private volatile boolean mPauseCurrentTransfer = false;

    /**
     * Does not recompute mMaxTransmissionSize; sendFtmData does that at the start of each send.
     */
    public void setTag(ST25DVTag tag) {
        STLog.i("setTag:" + tag);
        mST25DVTag = tag;
    }

    /**
     * Clears the running flag, then releases a permit so a worker blocked in IDLE wakes, sees the
     * flag and leaves its loop; no completion callback is made here for a transfer in progress.
     */
    public void stopFtmThread() {
        STLog.i("stopFtmThread");
        mFtmThreadRunning = false;
        setState(State.IDLE);
        ftmSemaphore.release();
    }

    /**
     * Only raises a flag: the worker checks it at the top of its next loop turn and reports
     * TRANSFER_CANCELLED. Ignored while IDLE.
     */
    public void cancelCurrentTransfer() {
        if (mState != State.IDLE) {
            STLog.w("cancelCurrentTransfer");
            mCancelCurrentTransfer = true;
        }
    }

    /**
     * While set, the worker sleeps mSleepTimeInMsWhenPaused per turn without touching the tag; the
     * cancel check comes first, so a paused transfer can still be cancelled.
     */
    public void pauseCurrentTransfer() {
        if (mState != State.IDLE) {
            STLog.w("pauseCurrentTransfer");
            mPauseCurrentTransfer = true;
        }
    }

    public void resumeCurrentTransfer() {
        if (mState != State.IDLE) {
            STLog.w("resumeCurrentTransfer");
            mPauseCurrentTransfer = false;
        }
    }

    /**
     * Limits both transmission restarts and consecutive bad-CRC segments on reception.
     */
    public void setNbrOfRetriesInCaseOfError(int nbrOfRetriesInCaseOfError) {
        mNbrOfRetriesInCaseOfError = nbrOfRetriesInCaseOfError;
    }

    public boolean getFastCommandsUsage() {
        return mUseFastCommands;
    }

    public void setFastCommandUsage(boolean useFastCommands) {
        mUseFastCommands = useFastCommands;
    }

    /**
     * Zero or negative durations return at once, so callers may pass a computed remainder
     * directly.
     */
    private void sleepInMs(long sleepTime) throws InterruptedException {
        if (sleepTime > 0) {
            STLog.i("sleep " + sleepTime + " ms");
            Thread.sleep(sleepTime);
        }
    }

    /**
     * Read by getMaxTransmissionSegmentDataLength each time a segment is cut, so a change also
     * affects the next segment of a running transfer. With 1, each segment is one packet.
     */
    public void setSegmentLength(int nbrOfPacketsPerSegment) throws STException {
        if (nbrOfPacketsPerSegment < 1) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        STLog.i("setSegmentLength: " + nbrOfPacketsPerSegment);
        mNbrOfPacketsPerSegment = nbrOfPacketsPerSegment;
    }

    /**
     * Delegates with flag 0x02, which lacks bit 0x20, so the main overload selects non-addressed
     * mode.
     */
    public void sendFtmData(byte[] ftmData, boolean addErrorControl, boolean isResponseExpected,
                            FtmProtocol.TransferProgressionListener transferProgressionListener,
                            FtmProtocol.TransferCompletionListener transferCompletionListener,
                            int timeOutInMs) throws STException {
        byte flag = (byte) 0x02;  // Non-addressed mode
        sendFtmData(ftmData, addErrorControl, isResponseExpected, transferProgressionListener, transferCompletionListener, timeOutInMs, flag);
    }

    /**
     * Only arms the worker and returns before any packet is written; the result arrives through
     * transferCompletionListener.
     */
    public void sendFtmData(byte[] ftmData, boolean addErrorControl, boolean isResponseExpected,
                            FtmProtocol.TransferProgressionListener transferProgressionListener,
                            FtmProtocol.TransferCompletionListener transferCompletionListener,
                            int timeOutInMs, byte flag) throws STException {
        // A send or a reception in progress keeps mState away from IDLE, so a second transfer is
        // refused.
        if (mState != State.IDLE) {
             throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        if ((ftmData == null) || (ftmData.length == 0)){
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        // One tag access on the caller's thread, made before the worker is armed.
        boolean mailboxEnabled = mST25DVTag.isMailboxEnabled(true);
        if (!mailboxEnabled) {
            STLog.e("Mailbox is not enabled!");
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        mTimeOutInMs = timeOutInMs;
        mNumberOfBytesToSend = ftmData.length;
        mTransferProgressionListener = transferProgressionListener;
        mTransferCompletionListener = transferCompletionListener;
        mCurrentPacketNumber = 0;
        mCurrentSegmentNumber = 0;
        // The message is read only through this stream; its available() is the untransmitted
        // remainder used for progress and packet cutting.
        mTransmissionByteArrayInputStream = new ByteArrayInputStream(ftmData);
        // null makes the worker's first sendNextPacket cut a new segment when error control is on.
        mTransmissionSegmentInputStream = null;
        mFlag = flag;
        if ((flag & 0x20) == 0x20) {
            mUseAddressedMode = true;
        } else {
            mUseAddressedMode = false;
        }
        // Must follow the mode choice, since the subtracted header size depends on
        // mUseAddressedMode.
        setMaxTransmissionSize();
        mNumberOfTransmissionRetries = 0;
        // Clears cancel or pause requests left over from an earlier transfer.
        mCancelCurrentTransfer = mPauseCurrentTransfer = false;
        mIsErrorControlNeeded = addErrorControl;
        mIsResponseExpected = isResponseExpected;
        STLog.i("sendFtmData: Data Size = " + mTransmissionByteArrayInputStream.available() + " Bytes");
        // The state is set before the release, so the worker finds PREPARE_PACKET when it wakes.
        setState(State.PREPARE_PACKET);
        ftmSemaphore.release();
    }

    public byte[] sendFtmDataAndWaitForCompletion(byte[] ftmData, boolean addErrorControl, boolean isResponseExpected,
                                                  FtmProtocol.TransferProgressionListener transferProgressionListener,
                                                  int timeOutInMs) throws STException, InterruptedException {
        byte flag = (byte) 0x02;  // Non-addressed mode
        return sendFtmDataAndWaitForCompletion(ftmData, addErrorControl, isResponseExpected, transferProgressionListener, timeOutInMs, flag);
    }

        /**
         * Blocks the caller until the completion callback fires. Calling it on the worker thread,
         * for example from a listener, would wait forever, because the worker would never get back
         * to finalizeTransfer. Returns null for a failed or cancelled transfer, and also for a
         * successful one with no response expected, since that completes with null data.
         */
        public byte[] sendFtmDataAndWaitForCompletion(byte[] ftmData, boolean addErrorControl, boolean isResponseExpected,
                                                      FtmProtocol.TransferProgressionListener transferProgressionListener,
                                                      int timeOutInMs, byte flag) throws STException, InterruptedException {
        // Cleared before the transfer is armed, so the previous transfer's completion is not taken
        // for this one.
        mTransferDone = false;
        FtmProtocol.TransferCompletionListener transferCompletionListener = new FtmProtocol.TransferCompletionListener() {
            public void transferDone(final TransferStatus transferStatus, byte[] responseData) {
                mFtmReceivedData = responseData;
                mFtmTransferStatus = transferStatus;
                // this is the anonymous listener, the same object the caller synchronizes and
                // waits on.
                synchronized (this) {
                    mTransferDone = true;
                    this.notifyAll();
                }
            }
        };
        sendFtmData(ftmData, addErrorControl, isResponseExpected, transferProgressionListener, transferCompletionListener, timeOutInMs, flag);
        // Testing the flag under the lock covers a callback that fires before the wait starts: the
        // flag is already true and the loop is skipped.
        synchronized(transferCompletionListener) {
            while(mTransferDone == false) {
                transferCompletionListener.wait(WAIT_FOR_EVER);
            }
        }
        if (mFtmTransferStatus == TransferStatus.TRANSFER_OK) {
            STLog.i("Transfer OK");
            return mFtmReceivedData;
        } else {
            STLog.e("Transfer failed!");
            return null;
        }
    }

    public int getMaxTransmissionSize() {
        return mMaxTransmissionSize;
    }

    /**
     * Example: a reader limit of 256 bytes gives 256 - 12 = 244 in addressed mode and 256 - 4 =
     * 252 otherwise, each then capped at 256. With no tag set, the previous sizes stay.
     */
    private void setMaxTransmissionSize() {
        if (mST25DVTag != null) {
            int maxTransmissionSize = mST25DVTag.getReaderInterface().getMaxTransmitLengthInBytes();
            mMaxTransceiveSize = maxTransmissionSize;
            if (mUseAddressedMode) {
                // ISO 15693: Data field includes Flags byte, Tag UID (8B), NFC command code, mailbox Address (2B) and mailbox len.
                maxTransmissionSize -= WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_ADDRESSED_CMD;
                mMaxTransmissionSize = Math.min(maxTransmissionSize, MAILBOX_SIZE);
            } else {
                // ISO 15693: Data field includes Flags byte, NFC command code, mailbox Address (2B) and mailbox len.
                maxTransmissionSize -= WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_NON_ADDRESSED_CMD;
                mMaxTransmissionSize = Math.min(maxTransmissionSize, MAILBOX_SIZE);
            }
        }
    }

    private void handleFatalError(String msg) {
        STLog.e(msg);
        STLog.e("Communication cancelled! Going back to IDLE state");
        finalizeTransfer(TransferStatus.TRANSFER_FAILED, null);
    }

    /**
     * IDLE is set before the callback, so a listener may start the next transfer with sendFtmData
     * without being refused.
     */
    private void finalizeTransfer(TransferStatus transferStatus, byte[] responseData) {
        setState(State.IDLE);
        if (mTransferCompletionListener != null) {
            mTransferCompletionListener.transferDone(transferStatus, responseData);
        }
    }

    /**
     * Single worker that performs all tag I/O. Public calls only set the state and release the
     * semaphore. In IDLE the worker blocks on the semaphore; it runs until stopFtmThread clears
     * mFtmThreadRunning.
     */
    private void createThread() {
        // The worker body: each loop turn handles a pending cancel, then pause, then one step of
        // the current state.
        Thread thread = new Thread(() -> {
            STLog.i("FtmProtocol thread created");
            while (mFtmThreadRunning) {
                try {
                    // A cancel raised while already IDLE stays set until sendFtmData or
                    // receiveData clears it.
                    if (mCancelCurrentTransfer) {
                        if (mState != State.IDLE) {
                            STLog.w("Transmission cancelled");
                            mCancelCurrentTransfer = false;
                            finalizeTransfer(TransferStatus.TRANSFER_CANCELLED, null);
                        }
                    }
                    // continue skips the switch, so no tag command is issued while paused.
                    if (mPauseCurrentTransfer) {
                        // Just wait
                        sleepInMs(mSleepTimeInMsWhenPaused);
                        continue;
                    }
                    switch (mState) {
                        case PREPARE_PACKET:
                            sendNextPacket();
                            // Keeps at least mMinTimeInMsBetweenConsecutiveCmds between tag
                            // commands.
                            sleepBetweenConsecutiveCommands();
                            break;
                        case SEND_PACKET:
                            resendPacket();
                            sleepBetweenConsecutiveCommands();
                            break;
                        case WAIT_FOR_ACK:
                            waitForAcknowledge();
                            // Sleeps only while still waiting; if the acknowledge moved the state
                            // on, the next step runs at once.
                            if (mState == State.WAIT_FOR_ACK) {
                                sleepWhenWaitingForAck();
                            }
                            break;
                        case RECEIVE_PACKET:
                            // An empty mailbox is not an error at once: polling goes on until the
                            // time since the first empty poll exceeds mTimeOutInMs.
                            if (isMailboxAvailableForReading()) {
                                resetTimeOfFirstError();
                                receiveNextPacket();
                            } else {
                                long timeSinceFirstError = getTimeSinceFirstError();
                                if (timeSinceFirstError > mTimeOutInMs) {
                                    handleFatalError("Error! Timeout when waiting data from MCU");
                                }
                            }
                            sleepBetweenConsecutiveCommands();
                            break;
                        case SEND_ACK:
                            sendAcknowledge();
                            break;
                        // IDLE: blocks until a permit is released.
                        default:
                            ftmSemaphore.acquire();
                            STLog.i("FTM Semaphore received");
                            break;
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                    handleFatalError("Thread sleep interrupted");
                }
            }
            STLog.i("FtmProtocol thread stopped");
        });
        // Set before start so the loop condition holds on its first check.
        mFtmThreadRunning = true;
        thread.start();
    }

    /**
     * Starts listening for a message the peer writes without a prior send. The completion listener
     * is left as the one from the last send, so it may be null or belong to that send.
     */
    public void receiveData(FtmProtocol.TransferProgressionListener transferProgressionListener) throws STException {
        mTransferProgressionListener = transferProgressionListener;
        mCancelCurrentTransfer = mPauseCurrentTransfer = false;
        receiveData();
    }

    /**
     * Also called by updateTransmissionProgress when a response is expected, after it sets IDLE so
     * this guard passes.
     */
    private void receiveData() throws STException {
        if (mState != State.IDLE) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        STLog.i("receiveData");
        mCurrentPacketNumber = 0;
        mCurrentSegmentNumber = 0;
        // Both streams are reused between transfers, so leftovers from a previous message are
        // dropped here.
        mReceptionOutputStream.reset();
        mReceptionSegmentOutputStream.reset();
        // Stays false until a segment-start packet arrives; it selects between committing data
        // directly and buffering per segment.
        mReceptionWithAck = false;
        resetTimeOfFirstError();
        mSegmentReceptionCrcError = 0;
        mReceptionStatus = ReceptionStatus.WAITING_FOR_FIRST_PACKET;
        setState(State.RECEIVE_PACKET);
        ftmSemaphore.release();
    }

    private void setState(State newState) {
        mState = newState;
        STLog.i("mState = " + mState);
    }

    /**
     * Returns true only when the mailbox control register shows HOST_PUT_MSG. Transient reader
     * errors return false, leaving the caller's polling and timeout to decide.
     */
    private boolean isMailboxAvailableForReading() {
        try {
            STLog.i("isMailboxAvailableForReading");
            notifyTestPoint(TestPoint.CHECKING_IF_MB_AVAILABLE_FOR_READING);
            // 13: MB_CTRL_Dyn register
            byte mbCtrlDynRegisterValue = readDynamicRegister(13, mFlag);

            // A disabled mailbox ends the transfer instead of being polled until the timeout.
            if (!isMailboxEnabled(mbCtrlDynRegisterValue)) {
                handleFatalError("Error! Mailbox not enabled!");
                return false;
            }

            // While the register also shows RF_PUT_MSG, no read is attempted.
            if (hasRFPutMsg(mbCtrlDynRegisterValue)) {
                // Should never occur
                return false;
            }

            if (hasHostPutMsg(mbCtrlDynRegisterValue)) {
                STLog.i("Some data are available for reading");
                return true;
            } else {
                return false;
            }
        } catch (STException e) {
            // TAG_NOT_IN_THE_FIELD, RFREADER_NO_RESPONSE and CMD_FAILED are only logged; any other
            // code fails the transfer.
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD: // Target Lost
                case RFREADER_NO_RESPONSE:
                    // Ignore and retry
                    STLog.w("Error in isMailboxAvailableForReading: TAG_NOT_IN_THE_FIELD");
                    break;
                case CMD_FAILED:
                    STLog.w("Error in isMailboxAvailableForReading: CMD_FAILED");
                    break;
                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in isMailboxAvailableForReading()");
                    break;
            }
            return false;
        }
    }

    /**
     * Zero closes the error window; the next getTimeSinceFirstError opens a new one.
     */
    public void resetTimeOfFirstError() {
        mTimeOfFirstError = 0;
    }

    private void saveTimeOfLastNfcCommand() {
        mTimeOfLastNfcCommand = Calendar.getInstance().getTimeInMillis();
    }

    public void setMinTimeInMsBetweenConsecutiveCmds(long minTime) {
        mMinTimeInMsBetweenConsecutiveCmds = minTime;
    }

    public void setMinTimeInMsWhenWaitingAck(long minTime) {
        mMinTimeInMsWhenWaitingAck = minTime;
    }

    /**
     * Example with the default 100 ms: a command 30 ms ago gives a 70 ms sleep; one 120 ms ago
     * gives none.
     */
    private void sleepBetweenConsecutiveCommands() throws InterruptedException {
        long sleepTime;
        long timeNow = Calendar.getInstance().getTimeInMillis();
        long deltaInMs = timeNow - mTimeOfLastNfcCommand;
        if ( deltaInMs < mMinTimeInMsBetweenConsecutiveCmds) {
            sleepTime = mMinTimeInMsBetweenConsecutiveCmds - deltaInMs;
            sleepInMs(sleepTime);
        }
    }

    /**
     * Same pacing as sleepBetweenConsecutiveCommands but with the shorter
     * mMinTimeInMsWhenWaitingAck, 10 ms by default, for polling the acknowledge.
     */
    private void sleepWhenWaitingForAck() throws InterruptedException {
        long sleepTime;
        long timeNow = Calendar.getInstance().getTimeInMillis();
        long deltaInMs = timeNow - mTimeOfLastNfcCommand;
        if ((deltaInMs < mMinTimeInMsWhenWaitingAck)) {
            sleepTime = mMinTimeInMsWhenWaitingAck - deltaInMs;
            sleepInMs(sleepTime);
        }
    }

    /**
     * The first call after a reset records now and returns 0; later calls return the elapsed time.
     * Example: first error at 1000 ms, call at 6200 ms returns 5200, which exceeds the default
     * 5000 ms timeout.
     */
    private long getTimeSinceFirstError() {
        long timeNow = Calendar.getInstance().getTimeInMillis();
        if (mTimeOfFirstError != 0) {
            long deltaInMs = timeNow - mTimeOfFirstError;
            STLog.i(String.format("deltaInMs = %d", deltaInMs));
            return deltaInMs;
        }
        mTimeOfFirstError = timeNow;
        return 0;
    }

    /**
     * Reads one packet laid out as RF status byte, control byte, optional length byte, four-byte
     * total length on a FIRST_PACKET, then data. Depending on segment mode, the data is committed
     * or buffered.
     */
    private void receiveNextPacket() {
         try {
            STLog.i("receiveNextPacket");
            notifyTestPoint(TestPoint.BEFORE_READING_PACKET);
            // Recorded before the read, so pacing counts from this command.
            saveTimeOfLastNfcCommand();
            byte[] receivedData = readMailboxMessage(0, 0, mFlag);
            STLog.i("<== receivedData (" + receivedData.length + " Bytes) for Segment " + mCurrentSegmentNumber + ": " + Helper.convertHexByteArrayToString(receivedData));
            resetTimeOfFirstError();
            mCurrentPacketNumber++;
            // The first Byte of receivedData contains the status of the RF cmd
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receivedData);
            byte statusOfRfCommand = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
            if (statusOfRfCommand != 0) {
                handleFatalError("Error! RF Cmd failed!");
                return;
            }
            // Bytes after the control byte. Example: 23 bytes received as status, control, length
            // byte and 20 data bytes give 23 - 1 - 1 = 21.
            int packetLength = byteArrayInputStream.available() - CONTROL_BYTE_FIELD_LENGTH;
            byte controlByte = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
            boolean isPacketDataLengthFieldPresent = ((controlByte & PACKET_LENGTH_FIELD_PRESENT) == PACKET_LENGTH_FIELD_PRESENT);
            boolean isSegmentStart = ((controlByte & SEGMENT_START) == SEGMENT_START);
            boolean isSegmentEnd = ((controlByte & SEGMENT_END) == SEGMENT_END);
            // A packet with neither start nor end flag counts as mid-segment, which only selects a
            // test point.
            boolean isSegmentBelonging =  (!isSegmentStart) && (!isSegmentEnd);
            boolean isOddSegment = ((controlByte & PARITY) == PARITY);
            // Example: control byte 0x44 gives (0x04) >> 2 = 1, FIRST_PACKET, with the length flag
            // 0x40 set.
            byte packetPosition = (byte)((controlByte & 0x0C) >> PACKET_POSITION_OFFSET);
            boolean isTotalLengthFieldPresent = (packetPosition == FIRST_PACKET);
            printControlByte(controlByte);
            if (isOddSegment) {
                STLog.i("Odd Segment");
            } else {
                STLog.i("Even Segment");
            }
            if (isSegmentStart) {
                notifyTestPoint(TestPoint.AFTER_READING_SEGMENT_START);
            }
            if (isSegmentBelonging) {
                notifyTestPoint(TestPoint.AFTER_READING_SEGMENT_MIDDLE);
            }
            if (isSegmentEnd) {
                notifyTestPoint(TestPoint.AFTER_READING_SEGMENT_END);
            }

             // May change mReceptionStatus, queue a SEGMENT_ERROR or fail the transfer; a packet
             // it judges out of place leaves WAITING_FOR_RETRANSMISSION and is dropped by the
             // check just after.
             checkConsistency(packetPosition, isSegmentStart, isSegmentEnd);
             if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
                 STLog.w("WAITING_FOR_RETRANSMISSION: Packet ignored");
                 return;
             }

            // Skip Packet data length field (if present)
            if (isPacketDataLengthFieldPresent) {
                Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
            }

            // Read Total length field (if present)
            if (packetPosition == FIRST_PACKET) {
                byte[] cmdTotalLengthData = new byte[] {
                        Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream),  // msb
                        Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream),
                        Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream),
                        Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream)   // lsb
                };
                // Example: bytes 00 00 01 2C give 300.
                mReceptionTotalLength = Helper.convert4BytesHexaFormatToInt(cmdTotalLengthData);
                STLog.i("CmdTotalLength: " + mReceptionTotalLength);
            }

            // Reset the segment OutputStream in case of segment first packet
            if (isSegmentStart) {
                mReceptionSegmentOutputStream.reset();
                // Once a segment start is seen, all later data of this reception goes through the
                // segment buffer and is committed only after its CRC checks.
                mReceptionWithAck = true;
            }

            // Read data field
            int dataLength = getReceivedDataLength(packetLength, isPacketDataLengthFieldPresent, isTotalLengthFieldPresent);
            STLog.i("dataLength: " + dataLength);
            byte[] datafield = new byte[dataLength];
            int nbrOfBytesRead = byteArrayInputStream.read(datafield, 0, datafield.length);
            if (nbrOfBytesRead != dataLength) {
                handleFatalError("Error! Incorrect number of data");
                return;
            }

            // A SINGLE_PACKET carries the whole message, so the total is taken from its data; with
            // segment end its last four bytes are the CRC, for example 24 data bytes give a total
            // of 20.
            if (packetPosition == SINGLE_PACKET) {
                if (isSegmentEnd) {
                    // Segment end field is present: there is a CRC32 at the end of the segment
                    mReceptionTotalLength = dataLength - CRC_FIELD_LENGTH;
                } else {
                    // No segment
                    mReceptionTotalLength = dataLength;
                }
                STLog.i("Cmd Total Length: " + mReceptionTotalLength);
                if (mReceptionTotalLength <= 0) {
                    handleFatalError("Invalid mCmdTotalLength!");
                    return;
                }
            }

            // With acknowledges, bytes wait in the segment buffer and the segment end triggers the
            // CRC check; without them, bytes are committed at once and completion is checked after
            // each packet.
            if (mReceptionWithAck) {
                // Write data into Segment OutputStream
                mReceptionSegmentOutputStream.write(datafield);
                if (isSegmentEnd) {
                    checkSegmentCrc(isOddSegment);
                }
            } else {
                mReceptionOutputStream.write(datafield);
                checkIfReceptionCompleted();
            }
            updateReceptionProgress();

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD: // Target Lost
                case RFREADER_NO_RESPONSE:
                    STLog.w("Error in readNextPacket: TAG_NOT_IN_THE_FIELD");
                    break;
                case CMD_FAILED:
                    STLog.w("Error in readNextPacket: CMD_FAILED");
                    break;
                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in readNextPacket()");
                    break;
            }
            long timeSinceFirstError = getTimeSinceFirstError();
            if (timeSinceFirstError > mTimeOutInMs) {
                handleFatalError("Error! Timeout when receiving data");
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleFatalError("Error while computing CRC!");
        } catch (InterruptedException e) {
            e.printStackTrace();
            handleFatalError("Sleep interrupted!");
        }
    }

    /**
     * Updates mReceptionStatus from the packet's position and segment flags; it can also fail the
     * transfer or queue a SEGMENT_ERROR acknowledge.
     */
    private void checkConsistency(byte packetPosition, boolean isSegmentStart, boolean isSegmentEnd) throws STException {
        byte controlByte;

        STLog.i("checkConsistency");

        switch(mReceptionStatus) {
            // The first packet must be SINGLE_PACKET or FIRST_PACKET; a segment start on it
            // selects acknowledged reception.
            case WAITING_FOR_FIRST_PACKET:
                if ((packetPosition == SINGLE_PACKET)  || (packetPosition == FIRST_PACKET)) {
                    // Single packet or first packet
                    if (isSegmentStart) {
                        mReceptionStatus = ReceptionStatus.WAITING_FOR_NEXT_SEGMENT_PACKET;
                    } else {
                        // Not belonging to a segment
                        mReceptionStatus = ReceptionStatus.WAITING_FOR_PACKETS_WITHOUT_ACK;
                    }
                } else if ((packetPosition == MIDDLE_PACKET) || (packetPosition == END_PACKET)) {
                    // Invalid packet
                    STLog.e("Invalid First packet!");
                    mReceptionStatus = ReceptionStatus.WAITING_FOR_RETRANSMISSION;
                } else {
                    // Should never occur
                    handleFatalError("Invalid enum value");
                }
                break;
            case WAITING_FOR_FIRST_SEGMENT_PACKET:
                if (isSegmentStart) {
                    mReceptionStatus = ReceptionStatus.WAITING_FOR_NEXT_SEGMENT_PACKET;
                } else {
                    // Invalid packet
                    STLog.e("Error! Expecting a segmentStart packet!");
                    mReceptionStatus = ReceptionStatus.WAITING_FOR_RETRANSMISSION;
                }
                break;
            // A message that began without segments may not switch to segments later.
            case WAITING_FOR_PACKETS_WITHOUT_ACK:
                if (isSegmentStart || isSegmentEnd) {
                    handleFatalError("Received segment packets when not expected!");
                }
                break;
            // A segment end answers SEGMENT_ERROR so the sender resends the segment; a segment
            // start resumes normal reception with that packet.
            case WAITING_FOR_RETRANSMISSION:
                controlByte = SEGMENT_ERROR;
                if (isSegmentEnd) {
                    sendSegmentStatus(controlByte);
                }
                if (isSegmentStart) {
                    mReceptionStatus = ReceptionStatus.WAITING_FOR_NEXT_SEGMENT_PACKET;
                }
                break;
        }
    }

    /**
     * Compares committed bytes with mReceptionTotalLength: equal completes with the data, more
     * fails, fewer keeps waiting. In segment mode it runs from sendAcknowledge, so the peer
     * receives its last acknowledge before the transfer ends.
     */
    private void checkIfReceptionCompleted() {
        if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
            return;
        }

        STLog.i("checkIfReceptionCompleted");
        int receivedBytes = mReceptionOutputStream.size();
        STLog.i("receivedBytes: " + receivedBytes);
        STLog.i("mCmdTotalLength: " + mReceptionTotalLength);
        if (receivedBytes > mReceptionTotalLength){
            handleFatalError(String.format("Error! Received more bytes than expected (0x%x vs 0x%x)", receivedBytes, mReceptionTotalLength));
            return;
        }
        if (receivedBytes == mReceptionTotalLength) {
            finalizeTransfer(TransferStatus.TRANSFER_OK, mReceptionOutputStream.toByteArray());
        }
    }

    /**
     * Splits the buffered segment into data and its last four bytes, compares them with the CRC of
     * the data, and on success commits the data and queues SEGMENT_OK. Example: a 104-byte buffer
     * gives 100 data bytes and a 4-byte CRC.
     */
    private void checkSegmentCrc(boolean isOddSegment) throws STException, IOException, InterruptedException {
        if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
            return;
        }

        STLog.i("checkSegmentCrc");
        byte[] segmentData = mReceptionSegmentOutputStream.toByteArray();
        // At least one data byte plus the CRC is required.
        if (segmentData.length < (CRC_FIELD_LENGTH + 1)) {
            handleFatalError("Invalid segment length!");
            return;
        }
        byte[] dataWithoutCrc = new byte[segmentData.length - CRC_FIELD_LENGTH];
        System.arraycopy(segmentData, 0, dataWithoutCrc, 0, dataWithoutCrc.length);
        byte[] receivedCrc = new byte[CRC_FIELD_LENGTH];
        System.arraycopy(segmentData, dataWithoutCrc.length, receivedCrc, 0, receivedCrc.length);
        byte[] computedCrc = Crc.computeCrc(dataWithoutCrc);
        STLog.i(String.format("computedCrc (calculated on %d bytes): %s", dataWithoutCrc.length, Helper.convertHexByteArrayToString(computedCrc)));
        notifyTestPoint(TestPoint.CHECKING_SEGMENT_CRC, computedCrc);
        if (Arrays.equals(receivedCrc, computedCrc)) {
            boolean isExpectedOddSegment;
            if ((mCurrentSegmentNumber % 2) == 1) {
                isExpectedOddSegment = true;
            } else {
                isExpectedOddSegment = false;
            }
            // A segment with the wrong parity is acknowledged SEGMENT_OK without being appended or
            // advancing the count, so a resent copy of the segment just accepted is not stored
            // twice.
            if (isExpectedOddSegment == isOddSegment) {
                STLog.i("The received segment has the expected parity");
                mReceptionOutputStream.write(dataWithoutCrc);
                mCurrentSegmentNumber++;
            } else {
                STLog.w("The received segment doesn't have the expected parity. Ignore it");
            }
            mSegmentReceptionCrcError = 0;
            mReceptionSegmentOutputStream.reset();
            sendSegmentStatus(SEGMENT_OK);
        } else {
            STLog.e("Invalid CRC! computedCrc = " + Helper.convertHexByteArrayToString(computedCrc));
            // The error acknowledge makes the sender resend the whole segment; the buffer is
            // cleared once the acknowledge has been written.
            sendSegmentStatus(SEGMENT_ERROR);
            mSegmentReceptionCrcError++;
            sleepBetweenConsecutiveCommands();
            // With the default of 50, the 51st consecutive bad CRC fails the reception.
            if (mSegmentReceptionCrcError > mNbrOfRetriesInCaseOfError) {
                handleFatalError("CRC error: Reception failed!");
            }
        }
    }

    /**
     * Writes nothing itself: it stores the byte and sets SEND_ACK, so the worker writes it on its
     * next turn.
     */
    private void sendSegmentStatus(byte segmentStatus) throws STException {
        if (segmentStatus == SEGMENT_OK) {
            STLog.i("Send SEGMENT_OK");
        } else {
            STLog.i("Send SEGMENT_ERROR");
        }
        mSegmentStatus = segmentStatus;
        setState(State.SEND_ACK);
    }

    /**
     * Writes the queued one-byte acknowledge, then returns to RECEIVE_PACKET and checks for
     * completion.
     */
    private void sendAcknowledge() {
        byte[] ack = {mSegmentStatus};
        try {
            STLog.i("sendAcknowledge: " + ((mSegmentStatus == SEGMENT_OK) ? "SEGMENT_OK" : "SEGMENT_ERROR"));
            notifyTestPoint(TestPoint.BEFORE_SENDING_ACK);
            saveTimeOfLastNfcCommand();
            writeMailboxMessage(ack.length, ack, mFlag);
            notifyTestPoint(TestPoint.AFTER_SENDING_ACK);
            resetTimeOfFirstError();
            // Clears the segment buffer, including after a CRC error, so the resent segment starts
            // empty.
            mReceptionSegmentOutputStream.reset();
            setState(State.RECEIVE_PACKET);
            checkIfReceptionCompleted();
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD: // Target Lost
                case RFREADER_NO_RESPONSE:
                case CMD_FAILED:
                    STLog.w("Error in sendAcknowledge: " + e.getError().toString());
                    // Ignore, go back to receive_packet state
                    mReceptionSegmentOutputStream.reset();
                    setState(State.RECEIVE_PACKET);
                    checkIfReceptionCompleted();
                    break;
                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in sendAcknowledge()");
                    break;
            }
        }
    }

    /**
     * Removes the length byte and the total length field from the byte count; a result of zero or
     * less throws INVALID_DATA, which receiveNextPacket treats as fatal.
     */
    private int getReceivedDataLength(int packetLength, boolean isPacketDataLengthFieldPresent, boolean isTotalLengthFieldPresent) throws STException {
        STLog.i("getReceivedDataLength");
        int receivedDataLength = packetLength;
        if (isPacketDataLengthFieldPresent) {
            receivedDataLength--;
        }
        if (isTotalLengthFieldPresent) {
            receivedDataLength -= TOTAL_LENGTH_FIELD_LENGTH;
        }
        if (receivedDataLength <= 0) {
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }
        return receivedDataLength;
    }

    /**
     * Reports progress, then picks the next state: PREPARE_PACKET while data remains, otherwise
     * reception of the response or completion.
     */
    private void updateTransmissionProgress() {
        if (mIsErrorControlNeeded) {
            // Example with error control: a 1000-byte message, a 500-byte segment cut and 200
            // bytes of it sent gives untransmitted 500, segment remaining 300, acknowledged 1000 -
            // 500 - 500 = 0, transmitted 200. After SEGMENT_OK the segment stream is null, so
            // acknowledged becomes 500.
            int transmittedData, effectivelyWrittenData, untransmittedData = mTransmissionByteArrayInputStream.available();
            int segmentDataTransmitted = 0, segmentDataRemainingToSend = 0;

            if (mTransmissionSegmentInputStream != null) {
                segmentDataRemainingToSend = mTransmissionSegmentInputStream.available();
                segmentDataTransmitted = mSegmentDataLength - segmentDataRemainingToSend;
            }
            else {
                mSegmentDataLength = 0;
            }
            effectivelyWrittenData = Math.max(0, (mNumberOfBytesToSend - untransmittedData - mSegmentDataLength));
            transmittedData = effectivelyWrittenData + segmentDataTransmitted;
            if (mTransferProgressionListener != null) {
                mTransferProgressionListener.transmissionProgress(transmittedData, effectivelyWrittenData, mNumberOfBytesToSend);
            }

            // Both the buffer and the segment must be empty; because the segment stream is only
            // cleared on SEGMENT_OK, completion follows the last acknowledge.
            if ((untransmittedData+segmentDataRemainingToSend) == 0) {
                // Command transmission completed
                if (mIsResponseExpected) {
                    STLog.w("Command transmitted. Wait for the response");
                    setState(State.IDLE);
                    try {
                        receiveData();
                    } catch (STException e) {
                        e.printStackTrace();
                        handleFatalError("Fatal error in updateTransmissionProgress()");
                    }
                } else {
                    STLog.w("Command transmitted. No response expected so going back to IDLE state");
                    finalizeTransfer(TransferStatus.TRANSFER_OK, null);
                }
            } else {
                setState(State.PREPARE_PACKET);
            }

        } else {
            int untransmittedData = mTransmissionByteArrayInputStream.available();
            int transmittedData = mNumberOfBytesToSend - untransmittedData;
            int effectivelyWrittenData = transmittedData;
            if (mTransferProgressionListener != null) {
                mTransferProgressionListener.transmissionProgress(transmittedData, effectivelyWrittenData, mNumberOfBytesToSend);
            }
            if (untransmittedData == 0) {
                // Command transmission completed
                if (mIsResponseExpected) {
                    STLog.w("Command transmitted. Wait for the response");
                    setState(State.IDLE);
                    try {
                        receiveData();
                    } catch (STException e) {
                        e.printStackTrace();
                        handleFatalError("Fatal error in updateTransmissionProgress()");
                    }
                } else {
                    STLog.w("Command transmitted. No response expected so going back to IDLE state");
                    finalizeTransfer(TransferStatus.TRANSFER_OK, null);
                }
            } else {
                setState(State.PREPARE_PACKET);
            }
        }
    }

    /**
     * Example: 300 bytes committed and 120 bytes of an unchecked segment buffered report 420
     * received and 300 written.
     */
    private void updateReceptionProgress() {
        if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
            return;
        }

        int effectivelyReceivedData = 0;
        int segmentDataReceived = 0;

        if (mReceptionOutputStream != null) {
            effectivelyReceivedData = mReceptionOutputStream.size();
        }
        if ((mReceptionSegmentOutputStream != null) && (mReceptionSegmentOutputStream.size() > 0)) {
            segmentDataReceived = mReceptionSegmentOutputStream.size();
        }
        int receivedData = effectivelyReceivedData + segmentDataReceived;

        if (mTransferProgressionListener != null) {
            mTransferProgressionListener.receptionProgress(receivedData, effectivelyReceivedData, mReceptionTotalLength);
        }
    }

    /**
     * Example with 244-byte packets and 20 packets per segment: 20 * 243 - 9 = 4851 bytes. With 1
     * packet per segment: 244 - 9 = 235, so a first packet of control byte, total length, data and
     * CRC fills exactly 244.
     */
    private int getMaxTransmissionSegmentDataLength() {
        int maxTransmissionSegmentDataLength;
        if (mNbrOfPacketsPerSegment == 1) {
            maxTransmissionSegmentDataLength = mMaxTransmissionSize - (CONTROL_BYTE_FIELD_LENGTH + TOTAL_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH);
        } else {
            int maxTransmissionPacketDataLength = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH;
            maxTransmissionSegmentDataLength = (mNbrOfPacketsPerSegment * maxTransmissionPacketDataLength) - (CONTROL_BYTE_FIELD_LENGTH + TOTAL_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH);
        }
        STLog.i("Max segment data size : " + maxTransmissionSegmentDataLength);
        return maxTransmissionSegmentDataLength;
    }

    /**
     * With error control, cuts a new segment when none is active or the current one is used up,
     * then sends its next packet; without it, cuts the next packet straight from the message.
     */
    private void sendNextPacket() throws InterruptedException {
        try {
            STLog.i("sendNextPacket");
            int untransmittedData;
            // Send the first packet
            if (mIsErrorControlNeeded) {
                if ((mTransmissionSegmentInputStream == null) || (mTransmissionSegmentInputStream.available() == 0)){
                    int maxTransmissionSegmentDataLength = getMaxTransmissionSegmentDataLength();
                    untransmittedData = mTransmissionByteArrayInputStream.available();
                    // Example: 10000 bytes left with a 4851-byte limit give a 4851-byte segment;
                    // its CRC is computed before any of its packets is sent.
                    int segmentDataLength = Math.min(maxTransmissionSegmentDataLength, untransmittedData);
                    byte[] segmentData = getPacketData(mTransmissionByteArrayInputStream, segmentDataLength);
                    mTransmissionSegmentInputStream = new ByteArrayInputStream(segmentData);
                    // Recorded so a restart can rewind the packet counter to this segment's first
                    // packet.
                    mStartSegmentPacketNumber = mCurrentPacketNumber;
                    mRestartedFromFirstSegmentPacket = false;
                    mSegmentDataLength = segmentData.length;
                    mSegmentCrc = Crc.computeCrc(segmentData);
                    STLog.i("mSegmentCrc: " + Helper.convertHexByteArrayToString(mSegmentCrc));
                }
                sendNextSegmentPacket();
            } else {
                byte positionInSegment = FIRST_PACKET;
                boolean isSegmentStart = false;
                boolean isSegmentBelonging = false;
                boolean isSegmentEnd = false;
                boolean sendPacketDataLength;
                int packetDataLengthToSend;
                int totalDataLength = 0;
                untransmittedData = mTransmissionByteArrayInputStream.available();

                // Let's check if we can send the packet in 1 NFC command
                if (mCurrentPacketNumber == 0) {
                    // First packet
                    if ((untransmittedData + CONTROL_BYTE_FIELD_LENGTH + PACKET_LENGTH_FIELD_LENGTH) <= mMaxTransmissionSize) {
                        sendPacketDataLength = true;
                        packetDataLengthToSend = untransmittedData;
                        positionInSegment = SINGLE_PACKET;
                    } else {
                        totalDataLength = untransmittedData;
                        sendPacketDataLength = false;
                        packetDataLengthToSend = (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH) - TOTAL_LENGTH_FIELD_LENGTH;
                    }
                } else {
                    // Not first packet
                    // Let's check if we can send the packet in 1 NFC command
                    if ((untransmittedData + CONTROL_BYTE_FIELD_LENGTH + PACKET_LENGTH_FIELD_LENGTH) <= mMaxTransmissionSize) {
                        sendPacketDataLength = true;
                        packetDataLengthToSend = untransmittedData;
                        positionInSegment = END_PACKET;
                    } else if (untransmittedData + CONTROL_BYTE_FIELD_LENGTH == mMaxTransmissionSize) {
                        sendPacketDataLength = false;
                        packetDataLengthToSend = untransmittedData;
                        positionInSegment = END_PACKET;

                    } else {
                        sendPacketDataLength = false;
                        packetDataLengthToSend = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH;
                        positionInSegment = MIDDLE_PACKET;
                    }
                }
                byte[] packetData = getPacketData(mTransmissionByteArrayInputStream, packetDataLengthToSend);
                byte[] packet = preparePacket(sendPacketDataLength, isSegmentStart, isSegmentEnd,
                        positionInSegment, packetData, totalDataLength);
                sendPacket(packet, isSegmentStart, isSegmentBelonging, isSegmentEnd);
            }
        } catch (STException | IOException e) {
            e.printStackTrace();
            handleFatalError("Error while preparing the segment!");
        }
    }

     /**
      * Decides the position and segment flags of the next packet of the current segment, then
      * builds and sends it. Restarting the segment on a transient error is handled here only for
      * errors raised before sendPacket.
      */
     private void sendNextSegmentPacket() throws InterruptedException, STException {
        STLog.i("sendNextSegmentPacket");
        int segmentUntransmittedData = mTransmissionSegmentInputStream.available();
        if (segmentUntransmittedData == 0) {
            handleFatalError("Error! There are no more Bytes to send!!!");
            return;
        }
        int bufferUntransmittedData = mTransmissionByteArrayInputStream.available() ;
        int totalUntransmittedData = segmentUntransmittedData + bufferUntransmittedData;
        byte positionInSegment = MIDDLE_PACKET;
        boolean isSegmentStart = false;
        boolean isSegmentBelonging = false;
        boolean isSegmentEnd = false;
        boolean sendPacketDataLength;
        int packetDataLengthToSend;
        int totalDataLength = 0;

        // The very first packet of the transfer also starts the first segment.
        if (mCurrentPacketNumber == 0) {
            // First packet
            isSegmentStart = true;
            isSegmentEnd = true;
            positionInSegment = SINGLE_PACKET;
            // With one-packet segments, the whole segment travels in this packet: with a length
            // byte when the message ends here, otherwise as a FIRST_PACKET that fills exactly
            // mMaxTransmissionSize.
            if (mNbrOfPacketsPerSegment == 1) {
                if (bufferUntransmittedData == 0) {
                    // The packet should be the last one
                    // Let's check if we can send the packet in 1 NFC command
                    if ((segmentUntransmittedData + PACKET_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH + CONTROL_BYTE_FIELD_LENGTH) <= mMaxTransmissionSize) {
                        sendPacketDataLength = true;
                        packetDataLengthToSend = segmentUntransmittedData;
                    } else if ((segmentUntransmittedData + CRC_FIELD_LENGTH + CONTROL_BYTE_FIELD_LENGTH) == mMaxTransmissionSize) {
                        sendPacketDataLength = false;
                        packetDataLengthToSend = segmentUntransmittedData;
                    } else {
                        throw new STException(STException.STExceptionCode.INVALID_DATA);
                    }
                } else {
                    // The packet should be the first one but not the last one
                    positionInSegment = FIRST_PACKET;
                    // Total Length field present
                    totalDataLength = mNumberOfBytesToSend;
                    sendPacketDataLength = false;
                    packetDataLengthToSend = segmentUntransmittedData;
                }
            } else {
                // Let's check if we can send the packet in 1 NFC command
                if ((segmentUntransmittedData + PACKET_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH + CONTROL_BYTE_FIELD_LENGTH) <= mMaxTransmissionSize) {
                    sendPacketDataLength = true;
                    packetDataLengthToSend = segmentUntransmittedData;
                } else if ((segmentUntransmittedData + CRC_FIELD_LENGTH + CONTROL_BYTE_FIELD_LENGTH) == mMaxTransmissionSize) {
                    sendPacketDataLength = false;
                    packetDataLengthToSend = segmentUntransmittedData;
                } else {
                    // The segment needs several packets: first packet of the segment
                    sendPacketDataLength = false;
                    isSegmentEnd = false;
                    // Total Length field present
                    totalDataLength = mNumberOfBytesToSend;
                    packetDataLengthToSend = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH - TOTAL_LENGTH_FIELD_LENGTH;
                    positionInSegment = FIRST_PACKET;
                }
            }
        } else {
            // Not first packet
            // Let's check if we can send the packet in 1 NFC command
            if ((segmentUntransmittedData + PACKET_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH + CONTROL_BYTE_FIELD_LENGTH) <= mMaxTransmissionSize) {
                sendPacketDataLength = true;
                packetDataLengthToSend = segmentUntransmittedData;
                // Segment starts fall on packet numbers that are multiples of
                // mNbrOfPacketsPerSegment. Example with 244-byte packets and 20 per segment: a
                // 4851-byte segment takes 19 packets of 243 bytes plus an end packet of 234 data
                // bytes, length byte and CRC, so the next segment starts at packet 20.
                if (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0) {
                    isSegmentStart = true;
                }
                isSegmentEnd = true;
                // END_PACKET only when the message buffer is also empty; a segment end within the
                // message keeps the default MIDDLE_PACKET position.
                if (bufferUntransmittedData == 0) {
                    // the packet should be the last one
                    positionInSegment = END_PACKET;
                }
            } else if ((segmentUntransmittedData + CRC_FIELD_LENGTH + CONTROL_BYTE_FIELD_LENGTH) == mMaxTransmissionSize) {
                sendPacketDataLength = false;
                packetDataLengthToSend = segmentUntransmittedData;
                if (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0) {
                    isSegmentStart = true;
                }
                isSegmentEnd = true;
                if (bufferUntransmittedData == 0) {
                    // the packet should be the last one
                    positionInSegment = END_PACKET;
                }
            } else if ((segmentUntransmittedData + CONTROL_BYTE_FIELD_LENGTH) <= mMaxTransmissionSize) {
                sendPacketDataLength = true;
                packetDataLengthToSend = segmentUntransmittedData - CONTROL_BYTE_FIELD_LENGTH;
                if (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0) {
                    isSegmentStart = true;
                }
                positionInSegment = MIDDLE_PACKET;
            } else {
                sendPacketDataLength = false;
                packetDataLengthToSend = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH;
                if (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0) {
                    isSegmentStart = true;
                }
                positionInSegment = MIDDLE_PACKET;
            }
        }

        if (!isSegmentStart && !isSegmentEnd) {
            isSegmentBelonging = true;
        }
        try {
            byte[] packetData = getPacketData(mTransmissionSegmentInputStream, packetDataLengthToSend);
            byte[] packet = preparePacket(sendPacketDataLength, isSegmentStart, isSegmentEnd,
                    positionInSegment, packetData, totalDataLength);
            if ((!isSegmentEnd) && (packet.length < 220)) {
                STLog.e("Unexpected packet length");
            }
            sendPacket(packet, isSegmentStart, isSegmentBelonging, isSegmentEnd);
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD: // Target Lost
                case RFREADER_NO_RESPONSE:
                case CMD_FAILED:
                    STLog.w("error during sendNextSegmentPacket(): " + e.getError().toString());
                    long timeSinceFirstError = getTimeSinceFirstError();
                    if (timeSinceFirstError < mTimeOutInMs) {
                        restartTransmissionFromFirstSegmentPacket();
                    }
                    else {
                        handleFatalError("Error! Timeout when sending data");
                    }
                    break;
                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in sendNextSegmentPacket()");
                    break;
            }
        }
    }

    private void restartTransmissionFromFirstSegmentPacket() throws InterruptedException {
        // The count is pre-incremented. With mNbrOfRetriesInCaseOfError = 50, restarts happen
        // while the count is 1..50, and the 51st call fails the transfer.
        if (++mNumberOfTransmissionRetries <= mNbrOfRetriesInCaseOfError) {
            STLog.w("restartTransmissionFromFirstSegmentPacket");
            if (mTransmissionSegmentInputStream != null) {
                // The segment stream was never marked, so reset() goes back to its first byte.
                mTransmissionSegmentInputStream.reset();
            }
            mCurrentPacketNumber = mStartSegmentPacketNumber;
            // The rewound segment has bytes left, so this also sets PREPARE_PACKET and the segment
            // is sent again from its first packet.
            updateTransmissionProgress();
            sleepBetweenConsecutiveCommands();
        } else {
            handleFatalError("Error! Max number of retry reached: Transmission failed!");
        }
    }

    /**
     * A short read means the stream held fewer bytes than requested, reported as INVALID_DATA.
     */
    private byte[] getPacketData(ByteArrayInputStream byteArrayInputStream, int packetDataLengthToSend) throws STException {
        byte[] packetData = new byte[packetDataLengthToSend];
        int nbrOfBytesRead = byteArrayInputStream.read(packetData, 0, packetData.length);
        if (nbrOfBytesRead != packetDataLengthToSend) {
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }
        return packetData;
    }

    /**
     * Builds control byte, optional length byte, optional total length and data; the CRC is
     * appended later by sendPacket. Example: an even-segment SINGLE_PACKET with start, end, length
     * byte and error control gives 0x00 | 0x10 | 0x20 | 0x40 | 0x01 = 0x71.
     */
    private byte[] preparePacket(boolean sendPacketDataLength,
                                 boolean isSegmentStart, boolean isSegmentEnd,
                                 byte positionInSegment, byte[] packetData, int totalDataLength) throws STException {
        STLog.i("preparePacket");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        byte controlByte = (byte)(positionInSegment << PACKET_POSITION_OFFSET);

        if (isSegmentStart) {
            controlByte |= SEGMENT_START;
        }
        if (isSegmentEnd) {
            controlByte |= SEGMENT_END;
        }
        if (sendPacketDataLength) {
            controlByte |= PACKET_LENGTH_FIELD_PRESENT;
        }
        try {
            if ((mCurrentSegmentNumber % 2) == 1) {
                controlByte |= PARITY;
            }
            if (mIsErrorControlNeeded) {
                controlByte |= PACKET_BELONGING_TO_A_SEGMENT;
            }
            outputStream.write(controlByte);
            if (sendPacketDataLength) {
                int packetDataLength = 0;
                // The length byte already counts the CRC that sendPacket appends to a segment-end
                // packet.
                if (isSegmentEnd) {
                    packetDataLength = packetData.length + CRC_FIELD_LENGTH;
                } else {
                    packetDataLength = packetData.length;
                }
                // write(int) keeps only the low eight bits; the packet size cap keeps this count
                // below 256.
                outputStream.write(packetDataLength);
            }
            if (positionInSegment == FIRST_PACKET) {
                // A FIRST_PACKET must carry a non-zero total length.
                if (totalDataLength == 0) {
                    throw new STException(STException.STExceptionCode.BAD_PARAMETER);
                }
                // Four bytes, in the order receiveNextPacket decodes them.
                byte[] totalDataLengthField = Helper.convertIntTo4BytesHexaFormat(totalDataLength);
                outputStream.write(totalDataLengthField);
            }
            outputStream.write(packetData);
         } catch(IOException e){
            e.printStackTrace();
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }
         byte[] packet = outputStream.toByteArray();
         notifyTestPoint(TestPoint.PACKET_PREPARED, packet);
         return packet;
    }

    /**
     * Appends the segment CRC to a segment-end packet, checks its size, writes it, then either
     * waits for the acknowledge or lets updateTransmissionProgress choose the next step.
     */
    private void sendPacket(byte[] packet,
                            boolean isSegmentStart, boolean isSegmentBelonging, boolean isSegmentEnd) throws InterruptedException {
        try {
            byte controlByte = packet[0];
            if (isSegmentEnd) {
                packet = Helper.concatenateByteArrays(packet, mSegmentCrc);
            }
            if (packet.length > mMaxTransmissionSize) {
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }
            // Without a length byte the receiver can only take the length from the packet size, so
            // such a packet must fill mMaxTransmissionSize exactly.
            if (((controlByte & PACKET_LENGTH_FIELD_PRESENT) == 0) && // No packet length field
                    (packet.length != mMaxTransmissionSize)) { // and packet length is not equal to max size
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }
             STLog.i("==> Send Packet " + mCurrentPacketNumber +
                    " (" + packet.length + " Bytes) from Segment " + mCurrentSegmentNumber);
            printControlByte(controlByte);
            STLog.i("Data : " + Helper.convertHexByteArrayToString(packet));
            // The packet is stored and SEND_PACKET set before the write, so after a failed write
            // the worker's next turn resends it through resendPacket unless a restart changes the
            // state.
            mLastPacket = packet;
            setState(State.SEND_PACKET);
            notifyTestPoint(TestPoint.BEFORE_SENDING_PACKET);
            if (isSegmentStart) {
                notifyTestPoint(TestPoint.BEFORE_SENDING_SEGMENT_START);
            }
            if (isSegmentBelonging) {
                notifyTestPoint(TestPoint.BEFORE_SENDING_SEGMENT_MIDDLE);
            }
            if (isSegmentEnd) {
                notifyTestPoint(TestPoint.BEFORE_SENDING_SEGMENT_END);
            }
            saveTimeOfLastNfcCommand();
            writeMailboxMessage(packet.length, packet, mFlag);
            resetTimeOfFirstError();
            if (isSegmentStart) {
                notifyTestPoint(TestPoint.AFTER_SENDING_SEGMENT_START);
            }
            if (isSegmentBelonging) {
                notifyTestPoint(TestPoint.AFTER_SENDING_SEGMENT_MIDDLE);
            }
            if (isSegmentEnd) {
                notifyTestPoint(TestPoint.AFTER_SENDING_SEGMENT_END);
            }
            // Counted only after a successful write.
            mCurrentPacketNumber++;
            // A segment end waits for the acknowledge; other packets go through
            // updateTransmissionProgress, which picks the next state.
            if (isSegmentEnd) {
                setState(State.WAIT_FOR_ACK);
                sleepBetweenConsecutiveCommands();
            } else {
                updateTransmissionProgress();
            }
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD: // Target Lost
                case RFREADER_NO_RESPONSE:
                    STLog.w("error during sendPacket: TAG_NOT_IN_THE_FIELD");
                    long timeSinceFirstError = getTimeSinceFirstError();
                    if (timeSinceFirstError < mTimeOutInMs) {
                        // If error control is enabled, retransmit the segment
                        if (mIsErrorControlNeeded) {
                            restartTransmissionFromFirstSegmentPacket();
                        }
                    }
                    else {
                        handleFatalError("Error! Timeout when sending data");
                    }
                    break;
                // The state stays SEND_PACKET, so the packet is retried on the next turn after the
                // mailbox check.
                case CMD_FAILED:
                    STLog.w("error during sendPacket: CMD_FAILED");
                    // Let's check if the mailbox contains some leftover data
                    try {
                        byte mbCtrlDynRegisterValue = readDynamicRegister(13, mFlag);
                        if (hasHostPutMsg(mbCtrlDynRegisterValue)) {
                            // There is a message waiting to be read. Let's reset the mailbox
                            STLog.e("The mailbox contains some non expected data from the host. Reset it");
                            saveTimeOfLastNfcCommand();
                            mST25DVTag.resetMailbox();
                            // The error window is closed after the mailbox is cleared, so the
                            // retry starts a fresh timeout.
                            mTimeOfFirstError = 0;
                        }
                    } catch (STException ex) {
                        ex.printStackTrace();
                        STLog.e("sendPacket: Failed to read Mailbox status!");
                    }
                    break;
                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in sendPacket()");
                    break;
            }
        }
    }

    /**
     * SEND_PACKET handler: writes mLastPacket again unchanged, with its CRC already in place, and
     * moves on exactly as sendPacket does after a successful write.
     */
    private void resendPacket() throws InterruptedException {
        if (mLastPacket == null) {
            handleFatalError("Error! mLastPacket is null!");
            return;
        }

        try {
            notifyTestPoint(TestPoint.BEFORE_RESENDING_PACKET);
            STLog.i("==> Send Packet " + mCurrentPacketNumber + " (resend)");
            saveTimeOfLastNfcCommand();
            writeMailboxMessage(mLastPacket.length, mLastPacket, mFlag);
            resetTimeOfFirstError();
            mCurrentPacketNumber++;
            // Segment end is read back from the stored control byte, since no flags are passed in.
            boolean isSegmentEnd = (mLastPacket[0] & SEGMENT_END) == SEGMENT_END;
            if (isSegmentEnd) {
                setState(State.WAIT_FOR_ACK);
                sleepBetweenConsecutiveCommands();
            } else {
                updateTransmissionProgress();
            }
        } catch (STException e) {
            // Without error control the state stays SEND_PACKET, so the write is retried every
            // turn until the timeout.
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD: // Target Lost
                case RFREADER_NO_RESPONSE:
                case CMD_FAILED:
                    STLog.w("Error in resendPacket: " + e.getError().toString());
                    long timeSinceFirstError = getTimeSinceFirstError();
                    if (timeSinceFirstError < mTimeOutInMs) {
                        // If error control is enabled, retransmit the segment
                        if (mIsErrorControlNeeded) {
                            restartTransmissionFromFirstSegmentPacket();
                        }
                    }
                    else {
                        handleFatalError("Error! Timeout when sending data");
                    }
                    break;
                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in resendPacket()");
                    break;
            }
        }
    }

    /**
     * Polls the mailbox control register; when HOST_PUT_MSG is set, reads the reply and passes the
     * bytes after the RF status byte to processAcknowledgeResponse.
     */
    private void waitForAcknowledge() {
        try {
            STLog.i("waitForAcknowledge");
            notifyTestPoint(TestPoint.BEFORE_READING_ACK);
            byte mbCtrlDynRegisterValue = readDynamicRegister(13, mFlag);

            if (hasHostPutMsg(mbCtrlDynRegisterValue)) {
                resetTimeOfFirstError();
                saveTimeOfLastNfcCommand();
                byte[] receivedData = readMailboxMessage(0, 0, mFlag);
                notifyTestPoint(TestPoint.AFTER_READING_ACK);
                resetTimeOfFirstError();
                // At least the RF status byte and one acknowledge byte are needed.
                if (receivedData.length < 2) {
                    handleFatalError("Invalid acknowledge length!");
                    return;
                }

                // The first Byte of receivedData contains the status of the RF cmd
                byte statusOfRfCommand = receivedData[0];

                byte[] ackData = new byte[receivedData.length - 1];
                System.arraycopy(receivedData,1, ackData,0, ackData.length);

                if (statusOfRfCommand == 0) {
                    processAcknowledgeResponse(ackData);
                } else {
                    handleFatalError("Error! RF Cmd failed");
                }
            } else {
                // The first empty poll opens the error window. With the defaults, the segment is
                // resent once after more than 1000 ms and the transfer fails after more than 5000
                // ms.
                long timeSinceFirstError = getTimeSinceFirstError();
                if ( (mRestartedFromFirstSegmentPacket == false) && (timeSinceFirstError > 1000)) {
                    // No segment response after 1s -> let's send again the same segment
                    mRestartedFromFirstSegmentPacket = true;
                    restartTransmissionFromFirstSegmentPacket();
                }
                if (timeSinceFirstError > mTimeOutInMs) {
                    handleFatalError("Error! Timeout when waiting MCU acknowledge");
                }
            }
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD: // Target Lost
                case RFREADER_NO_RESPONSE:
                    // Ignore and retry
                    STLog.w("Error in waitForAcknowledge: TAG_NOT_IN_THE_FIELD");
                    break;
                case CMD_FAILED:
                    STLog.w("Error in waitForAcknowledge: CMD_FAILED");
                    break;
                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in waitForAcknowledge()");
                    break;
            }
            // Reader errors count toward the same timeout as empty polls.
            long timeSinceFirstError = getTimeSinceFirstError();
            if (timeSinceFirstError > mTimeOutInMs) {
                handleFatalError("Error! Timeout when waiting MCU acknowledge");
            }
        } catch (InterruptedException e) {
             e.printStackTrace();
             handleFatalError("Sleep interrupted!");
        }
    }

    /**
     * SEGMENT_OK drops the segment, clears the retry count and advances the segment number, which
     * flips the parity bit of the next segment; SEGMENT_ERROR resends the segment and counts a
     * retry; any other byte fails the transfer.
     */
    private void processAcknowledgeResponse(byte[] ackData) throws InterruptedException {
        if (ackData != null) {
            STLog.i("processAcknowledgeResponse. ackData received (" + ackData.length + " Bytes): " + Helper.convertHexByteArrayToString(ackData));
            byte cmdStatus = ackData[0];
            switch (cmdStatus) {
                case SEGMENT_OK:
                    STLog.i("SEGMENT_OK");
                    mTransmissionSegmentInputStream = null; // Reset the segment data
                    mNumberOfTransmissionRetries = 0;
                    mCurrentSegmentNumber++;
                    updateTransmissionProgress();
                    break;
                case SEGMENT_ERROR:
                    STLog.e("SEGMENT_ERROR!");
                    restartTransmissionFromFirstSegmentPacket();
                    break;
                default:
                    handleFatalError(String.format("Error! cmdStatus = 0x%x", cmdStatus));
                    break;
            }
        } else {
            handleFatalError("Error! ackData is null!");
        }
    }

    /**
     * Expects exactly two bytes and returns the second; any other reply is CMD_FAILED, which the
     * pollers treat as transient.
     */
    public byte readDynamicRegister(int configId, byte flag) throws STException {
        byte dynamicRegisterValue = 0;
        saveTimeOfLastNfcCommand();
        byte[] array = readDynConfig(configId, flag);
        if ((array == null) || (array.length != 2)) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        dynamicRegisterValue = array[1];
        if (configId == 13) {
            printMBControlDynRegister(dynamicRegisterValue);
        }
        return dynamicRegisterValue;
    }

    private void printMBControlDynRegister(byte registerValue) {
        STLog.i("MB_CTRL_Dyn:");
        if ((registerValue & 0x01) == 0x01) {
            STLog.i("MB_EN");
        }
        if ((registerValue & 0x02) == 0x02) {
            STLog.i("HOST_PUT_MSG");
        }
        if ((registerValue & 0x04) == 0x04) {
            STLog.i("RF_PUT_MSG");
        }
        if ((registerValue & 0x10) == 0x10) {
            STLog.i("HOST_MISS_MSG");
        }
        if ((registerValue & 0x20) == 0x20) {
            STLog.i("RF_MISS_MSG");
        }
        if ((registerValue & 0x40) == 0x40) {
            STLog.i("HOST_CURRENT_MSG");
        }
        if ((registerValue & 0x80) == 0x80) {
            STLog.i("RF_CURRENT_MSG");
        }
    }

    private void printControlByte(byte controlByte) {
        if ((controlByte & PACKET_LENGTH_FIELD_PRESENT) == PACKET_LENGTH_FIELD_PRESENT) {
            STLog.i("DataLengthField Present");
        }
        if ((controlByte & SEGMENT_END) == SEGMENT_END) {
            STLog.i("Segment End");
        }
        if ((controlByte & SEGMENT_START) == SEGMENT_START) {
            STLog.i("Segment Start");
        }
        int positionInSegment = (controlByte & 0x0C) >> PACKET_POSITION_OFFSET;
        switch (positionInSegment) {
            case SINGLE_PACKET:
                STLog.i("Single Packet");
                break;
            case FIRST_PACKET:
                STLog.i("First Packet. TotalLengthField Present");
                break;
            case MIDDLE_PACKET:
                STLog.i("Middle Packet");
                break;
            case END_PACKET:
                STLog.i("End Packet");
                break;
            default:
                STLog.i("Invalid position!");
        }
        if ((controlByte & 0x0C) == 0x02) {
            STLog.i("Retransmission");
        }
    }

    /**
     * Bit 0x01 of the register, logged as MB_EN by printMBControlDynRegister.
     */
    private static boolean isMailboxEnabled(byte mbCtrlDynRegisterValue) {
        if ((mbCtrlDynRegisterValue & 0x01) == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0x02, logged as HOST_PUT_MSG: a message is waiting to be read from this side.
     */
    private static boolean hasHostPutMsg(byte mbCtrlDynRegisterValue) {
        if ((mbCtrlDynRegisterValue & 0x02) == 0x02) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0x04, logged as RF_PUT_MSG.
     */
    private static boolean hasRFPutMsg(byte mbCtrlDynRegisterValue) {
        if ((mbCtrlDynRegisterValue & 0x04) == 0x04) {
            return true;
        }
        return false;
    }

    /**
     * Computes the packet sizes and starts the worker at once; each instance owns one worker
     * thread, which runs until stopFtmThread.
     */
    public FtmProtocol(ST25DVTag tag) {
        mST25DVTag = tag;
        setMaxTransmissionSize();
        createThread();
    }

    private FtmProtocolHook mFtmProtocolHook;

    // Test purposes
    public int getCurrentPacketNumber() {
        return mCurrentPacketNumber;
    }

    /**
     * The hook runs at each test point on the worker thread; an STException it throws is handled
     * like a tag error with the same code at that point.
     */
    public void setFtmProtocolHook(FtmProtocolHook ftmProtocolHook) {
        mFtmProtocolHook = ftmProtocolHook;
    }

    public enum TestPoint {
        PACKET_PREPARED,
        BEFORE_READING_ACK,
        AFTER_READING_ACK,
        BEFORE_SENDING_SEGMENT_START,
        BEFORE_SENDING_SEGMENT_MIDDLE,
        BEFORE_SENDING_SEGMENT_END,
        BEFORE_SENDING_PACKET,
        BEFORE_RESENDING_PACKET,
        AFTER_SENDING_SEGMENT_START,
        AFTER_SENDING_SEGMENT_MIDDLE,
        AFTER_SENDING_SEGMENT_END,
        BEFORE_READING_PACKET,
        CHECKING_IF_MB_AVAILABLE_FOR_READING,
        CHECKING_SEGMENT_CRC,
        BEFORE_SENDING_ACK,
        AFTER_SENDING_ACK,
        AFTER_READING_SEGMENT_START,
        AFTER_READING_SEGMENT_MIDDLE,
        AFTER_READING_SEGMENT_END
    }

    public interface FtmProtocolHook {
        void ftmProtocolHook(TestPoint testPoint, byte[] data) throws STException;
    }

    private void notifyTestPoint(TestPoint testPoint) throws STException {
        if (mFtmProtocolHook != null) {
            mFtmProtocolHook.ftmProtocolHook(testPoint, null);
        }
    }

    private void notifyTestPoint(TestPoint testPoint, byte[] data) throws STException {
        if (mFtmProtocolHook != null) {
            mFtmProtocolHook.ftmProtocolHook(testPoint, data);
        }
    }

    /**
     * Each tag access below picks the fast or normal command from mUseFastCommands and passes the
     * same arguments.
     */
    private byte[] readMailboxMessage(int mbAddress, int sizeToRead, byte flag) throws STException {
        byte[] data;
        if (mUseFastCommands) {
            data = mST25DVTag.fastReadMailboxMessage(mbAddress, sizeToRead, flag);
        } else {
            data = mST25DVTag.readMailboxMessage(mbAddress, sizeToRead, flag);
        }
        return data;
    }

    /**
     * The returned byte is not used by any caller in this class.
     */
    private byte writeMailboxMessage(int dataSize, byte[] dataToWrite, byte flag) throws STException {
        byte returnedValue;
        if (mUseFastCommands) {
            returnedValue = mST25DVTag.fastWriteMailboxMessage(dataSize, dataToWrite, flag);
        } else {
            returnedValue = mST25DVTag.writeMailboxMessage(dataSize, dataToWrite, flag);
        }
        return returnedValue;
    }

    private byte[] readDynConfig(int registerId, byte flag) throws STException {
        byte[] data;
        if (mUseFastCommands) {
            data = mST25DVTag.fastReadDynConfig(registerId, flag);
        } else {
            data = mST25DVTag.readDynConfig(registerId, flag);
        }
        return data;
    }
}
