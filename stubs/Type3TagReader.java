import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

import static com.st.st25sdk.STException.STExceptionCode.RFREADER_NO_RESPONSE;

/**
 * Stand-in for a reader with a Type 3 tag in its field: an IDm, a PMm and a memory of 16-byte
 * blocks, from which it answers SENSF, CHECK and UPDATE.
 */
public class Type3TagReader implements RFReaderInterface {

    public static final int BLOCK_SIZE = 16;

    private final byte[] mIdm;
    private final byte[] mPmm = {0x00, (byte) 0xF1, 0x00, 0x00, 0x00, 0x01, 0x43, 0x00};
    private final byte[] mSystemCode = {0x12, (byte) 0xFC};
    public final byte[] mMemory;
    /** Status flag 2 of the answer to a block beyond the memory. */
    public byte mErrorCode = (byte) 0xA8;

    public Type3TagReader(byte[] idm, int nbrOfBlocks) {
        mIdm = idm;
        mMemory = new byte[nbrOfBlocks * BLOCK_SIZE];
    }

    /**
     * Answers from the IDm, PMm and mMemory of this stub instead of sending the frame to a tag
     * over the RF field as a real reader does; obj and commandName are ignored.
     */
    @Override
    public byte[] transceive(Object obj, String commandName, byte[] frame) throws STException {
        if (frame[0] == 0x00) {
            return sensF(frame);
        }
        if (!Arrays.equals(Arrays.copyOfRange(frame, 1, 9), mIdm)) {
            throw new STException(RFREADER_NO_RESPONSE);
        }
        int offset = 9;
        offset += 1 + 2 * frame[offset];
        int nbrOfBlocks = frame[offset++];
        int[] blocks = new int[nbrOfBlocks];
        for (int i = 0; i < nbrOfBlocks; i++) {
            // Two-byte block list element: the block number is its second byte
            blocks[i] = frame[offset + 1] & 0xFF;
            offset += 2;
            if ((blocks[i] + 1) * BLOCK_SIZE > mMemory.length) {
                return answer(frame[0] + 1, new byte[]{0x01, mErrorCode});
            }
        }
        if (frame[0] == 0x06) {
            byte[] data = new byte[3 + nbrOfBlocks * BLOCK_SIZE];
            data[2] = (byte) nbrOfBlocks;
            for (int i = 0; i < nbrOfBlocks; i++) {
                System.arraycopy(mMemory, blocks[i] * BLOCK_SIZE, data, 3 + i * BLOCK_SIZE, BLOCK_SIZE);
            }
            return answer(0x07, data);
        }
        if (frame[0] == 0x08) {
            for (int i = 0; i < nbrOfBlocks; i++) {
                System.arraycopy(frame, offset + i * BLOCK_SIZE, mMemory, blocks[i] * BLOCK_SIZE, BLOCK_SIZE);
            }
            return answer(0x09, new byte[2]);
        }
        throw new STException(RFREADER_NO_RESPONSE);
    }

    private byte[] sensF(byte[] frame) throws STException {
        boolean anySystem = frame[1] == (byte) 0xFF && frame[2] == (byte) 0xFF;
        if (!anySystem && (frame[1] != mSystemCode[0] || frame[2] != mSystemCode[1])) {
            throw new STException(RFREADER_NO_RESPONSE);
        }
        byte[] data = Arrays.copyOf(mPmm, frame[3] == 0x01 ? 10 : 8);
        if (frame[3] == 0x01) {
            System.arraycopy(mSystemCode, 0, data, 8, 2);
        }
        return answer(0x01, data);
    }

    private byte[] answer(int code, byte[] data) {
        byte[] response = new byte[1 + mIdm.length + data.length];
        response[0] = (byte) code;
        System.arraycopy(mIdm, 0, response, 1, mIdm.length);
        System.arraycopy(data, 0, response, 1 + mIdm.length, data.length);
        return response;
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
