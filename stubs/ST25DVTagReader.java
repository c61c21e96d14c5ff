/*
 * The microcontroller here runs inside transceive, unlike a real one behind the tag, which works
 * on its own time: each RF write is taken, acknowledged or echoed before the call returns.
 */
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.zip.CRC32;

import static com.st.st25sdk.STException.STExceptionCode.RFREADER_NO_RESPONSE;

/**
 * Stand-in for a reader with a Type 5 tag with a mailbox in its field and, behind the tag, the
 * microcontroller. The tag answers the mailbox commands from its 256-byte mailbox and MB_CTRL_Dyn;
 * the microcontroller takes each RF message as it arrives, joins the packets of a transfer,
 * acknowledges CRC-checked segments, and once a transfer is in sends the same data back.
 */
public class ST25DVTagReader implements RFReaderInterface {

    private static final int MB_EN = 0x01, HOST_PUT_MSG = 0x02, RF_PUT_MSG = 0x04;
    private static final int MAILBOX_SIZE = 256;
    private static final byte SEGMENT_OK = (byte) 0x80, SEGMENT_ERROR = (byte) 0x81;
    private static final int FIRST = 1, MIDDLE = 2, END = 3;

    private final byte[] mUid;
    private int mMbCtrlDyn;
    /** The message in the mailbox, null when it is empty. */
    private byte[] mMessage;

    // Microcontroller: the transfer coming in
    private final ByteArrayOutputStream mRxData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mRxSegment = new ByteArrayOutputStream();
    private int mRxTotalLength, mRxSegmentNumber;
    /** The last whole transfer the microcontroller received. */
    public byte[] mReceivedData;
    /** Number of segments answered SEGMENT_ERROR. */
    public int mNbrOfSegmentErrors;

    // Microcontroller: the packets going out
    private final ArrayDeque<byte[]> mTxPackets = new ArrayDeque<>();
    private boolean mWaitingForAck;

    public ST25DVTagReader(byte[] uid) {
        mUid = uid;
        setMailboxEnabled(true);
    }

    @Override
    public synchronized byte[] transceive(Object obj, String commandName, byte[] frame) throws STException {
        int cmd = frame[1] & 0xFF;
        int i = 2;
        // Every code outside 0xA0 to 0xDF gets error 0x01, including the ISO 15693 block reads and
        // writes a real ST25DV supports, and so does a manufacturer byte other than 0x02.
        if (cmd < 0xA0 || cmd > 0xDF || frame[i++] != 0x02) {
            return error(0x01);
        }
        if ((frame[0] & 0x20) != 0) {
            byte[] uid = new byte[8];
            for (int j = 0; j < 8; j++) {
                uid[j] = frame[i + 7 - j];
            }
            if (!Arrays.equals(uid, mUid)) {
                throw new STException(RFREADER_NO_RESPONSE);
            }
            i += 8;
        }
        switch (cmd) {
            case 0xAA:
            case 0xCA:
                byte[] message = Arrays.copyOfRange(frame, i + 1, frame.length);
                if ((mMbCtrlDyn & MB_EN) == 0 || mMessage != null || message.length != (frame[i] & 0xFF) + 1) {
                    return error(0x0F);
                }
                mMessage = message;
                mMbCtrlDyn |= RF_PUT_MSG;
                takeRfMessage();
                return new byte[]{0};
            case 0xAC:
            case 0xCC:
                int pointer = frame[i] & 0xFF, length = frame[i + 1] & 0xFF;
                if (mMessage == null) {
                    return error(0x0F);
                }
                if (pointer == 0 && length == 0) {
                    byte[] answer = concat(new byte[]{0}, mMessage);
                    if ((mMbCtrlDyn & HOST_PUT_MSG) != 0) {
                        mMessage = null;
                        mMbCtrlDyn &= ~HOST_PUT_MSG;
                        sendNextPacket();
                    }
                    return answer;
                }
                if (pointer + length + 1 > mMessage.length) {
                    return error(0x0F);
                }
                return concat(new byte[]{0}, Arrays.copyOfRange(mMessage, pointer, pointer + length + 1));
            case 0xAD:
            case 0xCD:
                // Only dynamic register 13, MB_CTRL_Dyn, is served and any other address gets
                // error 0x10, whereas a real ST25DV also has other dynamic registers such as
                // MB_LEN_Dyn.
                return frame[i] == 13 ? new byte[]{0, (byte) mMbCtrlDyn} : error(0x10);
            case 0xAE:
            case 0xCE:
                if (frame[i] != 13) {
                    return error(0x10);
                }
                setMailboxEnabled((frame[i + 1] & MB_EN) != 0);
                return new byte[]{0};
            // Read Message Length (0xAB, 0xCB) lands here and gets error 0x01, although a real
            // ST25DV supports it.
            default:
                return error(0x01);
        }
    }

    @Override
    public int getMaxTransmitLengthInBytes() {
        return 255;
    }

    @Override
    public void setTagResponseLengthInBytes(int length) {
    }

    /**
     * MB_EN, as the microcontroller or an RF write sets it; turning it off empties the mailbox.
     */
    public synchronized void setMailboxEnabled(boolean enabled) {
        if (enabled) {
            mMbCtrlDyn |= MB_EN;
            sendNextPacket();
        } else {
            mMbCtrlDyn = 0;
            mMessage = null;
        }
    }

    /**
     * The microcontroller sends data: in one-packet segments with CRC, each waiting for its
     * acknowledgement, when withErrorControl is set, else in plain packets.
     */
    public synchronized void send(byte[] data, boolean withErrorControl) {
        int crcLength = withErrorControl ? 4 : 0;
        int maxDataLength = MAILBOX_SIZE - 2 - crcLength;
        int offset = 0;
        for (int k = 0; offset < data.length; k++) {
            boolean first = (offset == 0) && (data.length > maxDataLength);
            int length = Math.min(data.length - offset, first ? maxDataLength - 4 : maxDataLength);
            byte[] chunk = Arrays.copyOfRange(data, offset, offset + length);
            offset += length;
            int position = (k == 0) ? (first ? FIRST : 0) : (offset == data.length ? END : MIDDLE);
            int control = 0x40 | (position << 2);
            if (withErrorControl) {
                control |= 0x30 | ((k % 2) << 1) | 0x01;
            }
            byte[] packet = {(byte) control, (byte) (length + crcLength)};
            if (first) {
                packet = concat(packet, ByteBuffer.allocate(4).putInt(data.length).array());
            }
            packet = concat(packet, chunk);
            mTxPackets.add(withErrorControl ? concat(packet, crc(chunk)) : packet);
        }
        sendNextPacket();
    }

    /**
     * Puts the next packet in the mailbox when it is free and no acknowledgement is awaited.
     */
    private void sendNextPacket() {
        if ((mMbCtrlDyn & MB_EN) == 0 || mMessage != null || mWaitingForAck || mTxPackets.isEmpty()) {
            return;
        }
        byte[] packet = mTxPackets.peek();
        mWaitingForAck = (packet[0] & 0x01) != 0;
        if (!mWaitingForAck) {
            mTxPackets.poll();
        }
        putHostMessage(packet);
    }

    private void putHostMessage(byte[] message) {
        mMessage = message;
        mMbCtrlDyn |= HOST_PUT_MSG;
    }

    /**
     * The microcontroller takes the RF message out of the mailbox: an acknowledgement of its own
     * segment, or a packet of a transfer.
     */
    private void takeRfMessage() {
        byte[] message = mMessage;
        mMessage = null;
        mMbCtrlDyn &= ~RF_PUT_MSG;
        if (message.length == 1 && (message[0] == SEGMENT_OK || message[0] == SEGMENT_ERROR)) {
            if (mWaitingForAck) {
                mWaitingForAck = false;
                if (message[0] == SEGMENT_OK) {
                    mTxPackets.poll();
                }
            }
        } else {
            receivePacket(message);
        }
        sendNextPacket();
    }

    private void receivePacket(byte[] packet) {
        int control = packet[0];
        int position = (control >> 2) & 0x03;
        boolean segmentEnd = (control & 0x20) != 0;
        int i = 1;
        int length = -1;
        if ((control & 0x40) != 0) {
            length = packet[i++] & 0xFF;
        }
        if (position == 0 || position == FIRST) {
            mRxData.reset();
            mRxSegmentNumber = 0;
        }
        if (position == FIRST) {
            mRxTotalLength = ByteBuffer.wrap(packet, i, 4).getInt();
            i += 4;
        }
        if (length < 0) {
            length = packet.length - i;
        }
        byte[] data = Arrays.copyOfRange(packet, i, i + length);
        if (position == 0) {
            mRxTotalLength = segmentEnd ? length - 4 : length;
        }
        if ((control & 0x01) == 0) {
            mRxData.write(data, 0, data.length);
            checkTransferComplete(false);
            return;
        }
        if ((control & 0x10) != 0) {
            mRxSegment.reset();
        }
        mRxSegment.write(data, 0, data.length);
        if (segmentEnd) {
            byte[] segment = mRxSegment.toByteArray();
            mRxSegment.reset();
            byte[] segmentData = Arrays.copyOf(segment, segment.length - 4);
            if (Arrays.equals(crc(segmentData), Arrays.copyOfRange(segment, segment.length - 4, segment.length))) {
                // A segment sent again with the old parity was already taken: acknowledge it only.
                if (((control >> 1) & 0x01) == mRxSegmentNumber % 2) {
                    mRxData.write(segmentData, 0, segmentData.length);
                    mRxSegmentNumber++;
                }
                putHostMessage(new byte[]{SEGMENT_OK});
                checkTransferComplete(true);
            } else {
                mNbrOfSegmentErrors++;
                putHostMessage(new byte[]{SEGMENT_ERROR});
            }
        }
    }

    private void checkTransferComplete(boolean withErrorControl) {
        if (mRxData.size() == mRxTotalLength) {
            mReceivedData = mRxData.toByteArray();
            mRxData.reset();
            send(mReceivedData, withErrorControl);
        }
    }

    private static byte[] crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] error(int code) {
        return new byte[]{0x01, (byte) code};
    }
}
