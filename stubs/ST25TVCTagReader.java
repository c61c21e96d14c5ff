/*
 * Keeps the whole tag in memory and answers each frame within transceive, so whatever a test sets
 * in mMemory or mConfig is what the next command sees.
 */
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static com.st.st25sdk.STException.STExceptionCode.RFREADER_NO_RESPONSE;

/**
 * Stand-in for a reader with an ST25TVC tag in its field: 64 blocks of 4 bytes, a UID, the
 * configuration as bytes per feature and parameter id, passwords 0 to 3 with present-password
 * sessions, area rights, the lock register, kill, untraceable mode and initiated inventories.
 */
public class ST25TVCTagReader implements RFReaderInterface {

    public static final int NBR_OF_BLOCKS = 64;
    private static final int NOT_SUPPORTED = 0x01;
    private static final int UNKNOWN_ERROR = 0x0F;
    private static final int NOT_AVAILABLE = 0x10;
    private static final int LOCKED = 0x12;
    private static final int PROTECTED = 0x15;
    private static final int DSFID = 0x00;
    private static final int AFI = 0x00;

    public final byte[] mMemory = new byte[NBR_OF_BLOCKS * 4];
    /**
     * Values keyed by (feature id << 8) + parameter id, least significant byte first.
     */
    public final Map<Integer, byte[]> mConfig = new HashMap<>();
    /**
     * Frames received, answered or not.
     */
    public int mFrameCount;
    private final byte[] mUid;
    private final byte[][] mPasswords = {new byte[4], new byte[8], new byte[4], new byte[4]};
    private final boolean[] mSessions = new boolean[4];
    private final Random mRandom = new Random();
    private final byte[] mRandomNumber = new byte[2];
    private boolean mKilled;
    private boolean mUntraceable;
    private boolean mInitiated;

    /**
     * @param uid           the tag's UID, most significant byte first
     * @param tamperDetect  false for a tag without tamper detection (feature 3)
     */
    public ST25TVCTagReader(byte[] uid, boolean tamperDetect) {
        mUid = uid.clone();
        put(0x0000, 0);
        put(0x0001, NBR_OF_BLOCKS - 1);
        put(0x0100, 0);
        put(0x0200, 0);
        put(0x0201, '0', '0', '1');
        if (tamperDetect) {
            put(0x0300, 0);
            put(0x0301, 's', 'l');
            put(0x0302, 'u', 's');
            put(0x0303, 'r', 's');
            put(0x0304, 'c');
            put(0x0305, 'o');
            put(0x0306, 0, 0, 0);
        }
        put(0x0400, 0);
        put(0x0401, 0, 0);
        put(0x0402, '|');
        put(0x0403, 0, 0, 0, 0);
        put(0x0404, 0, 0, 0, 0);
        put(0x0500, 0);
        put(0x0600, 0);
        put(0x0800, 0);
        put(0xFE00, 0x10);
        mConfig.put(0xFE01, reverse(mUid));
        put(0xFF00, 0, 0);
    }

    private void put(int key, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        mConfig.put(key, bytes);
    }

    @Override
    public byte[] transceive(Object obj, String commandName, byte[] frame) throws STException {
        mFrameCount++;
        if (mKilled) {
            throw new STException(RFREADER_NO_RESPONSE);
        }
        int flag = frame[0];
        int code = frame[1] & 0xFF;
        int offset = (code >= 0xA0 && code <= 0xDF) ? 3 : 2;
        if (code == 0xD1 || code == 0xD2) {
            return inventory(code, flag, frame, offset);
        }
        if (code == 0x3B) {
            offset++;   // the info flags request comes before the UID
        }
        // Only the address flag is honoured here. The ISO 15693 select flag (0x10) is ignored, and
        // no Select command is handled, so a request meant for a selected tag is still answered.
        if ((flag & 0x20) != 0) {
            if (!Arrays.equals(reverse(Arrays.copyOfRange(frame, offset, offset + 8)), mUid)) {
                throw new STException(RFREADER_NO_RESPONSE);
            }
            offset += 8;
        }
        byte[] p = Arrays.copyOfRange(frame, offset, frame.length);
        switch (code) {
            case 0x21:
                return writeBlock(p[0] & 0xFF, Arrays.copyOfRange(p, 1, 5));
            case 0x23:
                return readBlocks(p[0] & 0xFF, (p[1] & 0xFF) + 1);
            case 0x3B:
                return answer(0x0F, reverse(mUid), DSFID, AFI, NBR_OF_BLOCKS - 1, 0, 3, 0x08);
            case 0xA0:
                return readConfig((p[0] & 0xFF) << 8 | (p[1] & 0xFF));
            case 0xA1:
                return writeConfig((p[0] & 0xFF) << 8 | (p[1] & 0xFF), Arrays.copyOfRange(p, 2, p.length));
            case 0xA6:
                return kill(p);
            case 0xB1:
                return writePassword(p[0], unmask(Arrays.copyOfRange(p, 1, p.length)));
            case 0xB3:
                return presentPassword(p[0], unmask(Arrays.copyOfRange(p, 1, p.length)));
            case 0xB4:
                mRandom.nextBytes(mRandomNumber);
                return answer(mRandomNumber);
            case 0xB6:
                if (!mSessions[0] || p.length != 4) {
                    return error(PROTECTED);
                }
                mPasswords[0] = p;
                return answer();
            case 0xBA:
                if (p[0] != 3 || !Arrays.equals(unmask(Arrays.copyOfRange(p, 1, p.length)), mPasswords[3])) {
                    return error(UNKNOWN_ERROR);
                }
                mUntraceable = !mUntraceable;
                return answer();
            default:
                // Codes not listed above are not handled, among them Inventory (0x01), Stay Quiet
                // (0x02) and Read Single Block (0x20). When they reach this point they get error
                // 0x01, although ISO 15693 makes Inventory and Stay Quiet mandatory for every tag.
                return error(NOT_SUPPORTED);
        }
    }

    private byte[] inventory(int code, int flag, byte[] frame, int offset) throws STException {
        // In silent mode an untraceable tag answers no inventory.
        boolean silent = mUntraceable && (mConfig.get(0x0500)[0] & 0x01) != 0;
        if (silent || (code == 0xD1 && !mInitiated)) {
            throw new STException(RFREADER_NO_RESPONSE);
        }
        if (code == 0xD2) {
            mInitiated = true;
        } else {
            int afi = (flag & 0x10) != 0 ? frame[offset++] : 0;
            if (afi != 0 && afi != AFI) {
                throw new STException(RFREADER_NO_RESPONSE);
            }
            int maskLength = frame[offset++] & 0xFF;
            byte[] uid = reverse(mUid);
            for (int i = 0; i < maskLength; i++) {
                if (((frame[offset + i / 8] ^ uid[i / 8]) >> (i % 8) & 1) != 0) {
                    throw new STException(RFREADER_NO_RESPONSE);
                }
            }
        }
        return answer(DSFID, reverse(mUid));
    }

    private byte[] readBlocks(int firstBlock, int nbrOfBlocks) {
        if (firstBlock + nbrOfBlocks > NBR_OF_BLOCKS) {
            return error(NOT_AVAILABLE);
        }
        for (int block = firstBlock; block < firstBlock + nbrOfBlocks; block++) {
            if (!isAllowed(block, false)) {
                return error(PROTECTED);
            }
        }
        return answer(Arrays.copyOfRange(mMemory, firstBlock * 4, (firstBlock + nbrOfBlocks) * 4));
    }

    private byte[] writeBlock(int block, byte[] data) {
        if (block >= NBR_OF_BLOCKS) {
            return error(NOT_AVAILABLE);
        }
        if (!isAllowed(block, true)) {
            return error(PROTECTED);
        }
        System.arraycopy(data, 0, mMemory, block * 4, 4);
        return answer();
    }

    /**
     * Rights of an area: 0 free, 1 write needs its password, 2 read and write need it, 3 read needs
     * it and write is refused.
     */
    private boolean isAllowed(int block, boolean write) {
        int area = isInArea1(block) ? 1 : 2;
        int rights = mConfig.get(area == 1 ? 0x0000 : 0x0100)[0] & 0x03;
        if (rights == 0 || (rights == 1 && !write)) {
            return true;
        }
        return !(rights == 3 && write) && mSessions[area];
    }

    private boolean isInArea1(int block) {
        return block <= (mConfig.get(0x0001)[0] & 0xFF);
    }

    private byte[] readConfig(int key) {
        byte[] value = mConfig.get(key);
        if (value == null) {
            return error(NOT_AVAILABLE);
        }
        if (key == 0x0306) {
            // The tamper loop is closed and the seal was never broken.
            value = new byte[]{mConfig.get(0x0304)[0], mConfig.get(0x0301)[0], mConfig.get(0x0301)[1]};
        }
        return answer(value);
    }

    private byte[] writeConfig(int key, byte[] data) {
        byte[] value = mConfig.get(key);
        if (value == null) {
            return error(NOT_AVAILABLE);
        }
        if (!mSessions[0]) {
            return error(PROTECTED);
        }
        int lock = (mConfig.get(0xFF00)[0] & 0xFF) | (mConfig.get(0xFF00)[1] & 0xFF) << 8;
        boolean readOnly = key == 0x0201 || key == 0x0306 || key == 0x0600 || (key >> 8) == 0xFE;
        if (readOnly || (key >> 8 < 16 && (lock >> (key >> 8) & 1) != 0)) {
            return error(LOCKED);
        }
        if (data.length != value.length) {
            return error(UNKNOWN_ERROR);
        }
        for (int i = 0; i < value.length; i++) {
            // Lock bits, once set, stay set.
            value[i] = (byte) (key == 0xFF00 ? value[i] | data[i] : data[i]);
        }
        return answer();
    }

    /**
     * Password 1 is 64-bit while area 1 covers the whole memory; otherwise its first 4 bytes.
     */
    private byte[] password(int id) {
        if (id == 1 && !isInArea1(NBR_OF_BLOCKS - 1)) {
            return Arrays.copyOf(mPasswords[1], 4);
        }
        return mPasswords[id];
    }

    private byte[] presentPassword(int id, byte[] password) {
        if (id < 0 || id > 3) {
            return error(UNKNOWN_ERROR);
        }
        mSessions[id] = Arrays.equals(password, password(id));
        return mSessions[id] ? answer() : error(UNKNOWN_ERROR);
    }

    private byte[] writePassword(int id, byte[] password) {
        if (id < 0 || id > 3 || !mSessions[id]) {
            return error(PROTECTED);
        }
        if (password.length != password(id).length) {
            return error(UNKNOWN_ERROR);
        }
        System.arraycopy(password, 0, mPasswords[id], 0, password.length);
        return answer();
    }

    private byte[] kill(byte[] maskedPassword) {
        boolean killDisabled = (mConfig.get(0x0500)[0] & 0x04) != 0;
        if (killDisabled || !Arrays.equals(unmask(maskedPassword), mPasswords[0])) {
            return error(UNKNOWN_ERROR);
        }
        mKilled = true;
        return answer();
    }

    /**
     * XOR with the last random number, repeated over the password.
     */
    private byte[] unmask(byte[] masked) {
        byte[] result = new byte[masked.length];
        for (int i = 0; i < masked.length; i++) {
            result[i] = (byte) (masked[i] ^ mRandomNumber[i % 2]);
        }
        return result;
    }

    private static byte[] reverse(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    private static byte[] error(int code) {
        return new byte[]{0x01, (byte) code};
    }

    /**
     * @param parts bytes, as int or byte[]
     */
    private static byte[] answer(Object... parts) {
        byte[] response = {0x00};
        for (Object part : parts) {
            byte[] bytes = part instanceof byte[] ? (byte[]) part : new byte[]{(byte) (int) (Integer) part};
            response = Arrays.copyOf(response, response.length + bytes.length);
            System.arraycopy(bytes, 0, response, response.length - bytes.length, bytes.length);
        }
        return response;
    }

    @Override
    public int getMaxTransmitLengthInBytes() {
        return 255;
    }

    @Override
    public void setTagResponseLengthInBytes(int length) {
    }
}
