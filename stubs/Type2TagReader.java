import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import static com.st.st25sdk.STException.STExceptionCode.RFREADER_NO_RESPONSE;

/**
 * Stand-in for a reader with a Type 2 tag in its field: a 16-byte header (7-byte UID, lock bytes,
 * CC), a data area formatted with an empty NDEF TLV and a Terminator TLV, then one block of dynamic
 * lock bytes; one sector. It answers READ, WRITE and SECTOR SELECT from its memory and NAKs an
 * address beyond it.
 */
public class Type2TagReader implements RFReaderInterface {

    private static final byte ACK = 0x0A;
    private static final byte[] NAK = {0x00};

    public final byte[] mMemory;
    private boolean mSectorSelectPending;

    public Type2TagReader(byte[] uid, int dataAreaSizeInBytes) {
        mMemory = new byte[16 + dataAreaSizeInBytes + 4];
        System.arraycopy(uid, 0, mMemory, 0, 3);
        mMemory[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, mMemory, 4, 4);
        mMemory[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        byte[] ccAndData = {(byte) 0xE1, 0x10, (byte) (dataAreaSizeInBytes / 8), 0x00, 0x03, 0x00, (byte) 0xFE};
        System.arraycopy(ccAndData, 0, mMemory, 12, ccAndData.length);
    }

    /**
     * Answers from mMemory in this stub instead of sending the frame to a tag over the RF field as
     * a real reader does; obj and commandName are ignored.
     */
    @Override
    public byte[] transceive(Object obj, String commandName, byte[] frame) throws STException {
        if (mSectorSelectPending) {
            // Packet 2: the tag keeps silent to acknowledge sector 0, its only one.
            mSectorSelectPending = false;
            if (frame.length == 4 && frame[0] == 0) {
                throw new STException(RFREADER_NO_RESPONSE);
            }
            return NAK;
        }
        int address = (frame.length > 1) ? (frame[1] & 0xFF) * 4 : mMemory.length;
        if (frame[0] == (byte) 0xC2 && frame.length == 2 && frame[1] == (byte) 0xFF) {
            mSectorSelectPending = true;
            return new byte[]{ACK};
        }
        if (address >= mMemory.length) {
            return NAK;
        }
        if (frame[0] == 0x30 && frame.length == 2) {
            // Past the end of the memory, a READ rolls over to block 0.
            byte[] data = new byte[16];
            for (int i = 0; i < data.length; i++) {
                data[i] = mMemory[(address + i) % mMemory.length];
            }
            return data;
        }
        if (frame[0] == (byte) 0xA2 && frame.length == 6) {
            System.arraycopy(frame, 2, mMemory, address, 4);
            return new byte[]{ACK};
        }
        return NAK;
    }

    /**
     * A fixed 255 in this stub, whatever the tag, whereas a reader on Android takes this limit
     * from the connected tag.
     */
    @Override
    public int getMaxTransmitLengthInBytes() {
        return 255;
    }

    @Override
    public void setTagResponseLengthInBytes(int length) {
    }
}
