/*
 * Tests Type3Command against an in-memory reader built with the IDm and 8, whose mMemory array
 * holds 16-byte blocks, so block n starts at byte 16n. Each test drives the command and compares
 * its results with slices of that array, or with bytes set directly in it.
 */
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type3Command;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class Type3CommandTest {

    private final byte[] mIdm = {0x02, (byte) 0xFE, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
    private final Type3TagReader mReader = new Type3TagReader(mIdm, 8);
    private final Type3Command mCommand = new Type3Command(mReader);

    @Test
    public void detectsTag() throws STException {
        assertArrayEquals(mIdm, mCommand.checkType3TagPresence());
        STAssert.assertError(BAD_PARAMETER, () -> mCommand.sensF(new byte[]{(byte) 0xFF, (byte) 0xFF}, (byte) 1, (byte) 2));
    }

    @Test
    public void readsMemory() throws STException {
        for (int i = 0; i < 48; i++) {
            mReader.mMemory[16 + i] = (byte) i;
        }
        assertArrayEquals(Arrays.copyOfRange(mReader.mMemory, 16, 32), mCommand.readBlock(mIdm, 1));
        assertArrayEquals(Arrays.copyOfRange(mReader.mMemory, 16, 48), mCommand.readBlocks(mIdm, 1, 2));
        // readBytes(28, 10) spans the last 4 bytes of block 1 and the first 6 of block 2.
        assertArrayEquals(Arrays.copyOfRange(mReader.mMemory, 28, 38), mCommand.readBytes(mIdm, 28, 10));
    }

    @Test
    public void writesMemory() throws STException {
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 0x11);
        // 20 bytes fill block 2 and the first 4 bytes of block 3, and the other 12 bytes of block
        // 3 are expected to read as 0xFF.
        mCommand.writeBlocks(mIdm, 2, data);
        byte[] expected = new byte[32];
        Arrays.fill(expected, (byte) 0xFF);
        Arrays.fill(expected, 0, 20, (byte) 0x11);
        assertArrayEquals(expected, mCommand.readBlocks(mIdm, 2, 2));

        Arrays.fill(mReader.mMemory, 0, 16, (byte) 0x55);
        // Block 0 is filled with 0x55 directly in memory, so the check shows writeBytes changed
        // only bytes 5 to 7 and left the rest of the block as it was.
        mCommand.writeBytes(mIdm, 5, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{0x55, 1, 2, 3, 0x55}, mCommand.readBytes(mIdm, 4, 5));
    }

    @Test
    public void tagErrorIsCmdFailedAndTraced() {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // System.err is captured to read the error trace, and restored in finally so that a
        // failing assertion does not leave later tests printing into this buffer.
        System.setErr(new PrintStream(trace, true));
        try {
            // Block 8 lies past blocks 0 to 7.
            STAssert.assertError(CMD_FAILED, () -> mCommand.readBlock(mIdm, 8));
            mReader.mErrorCode = 0x05;
            STAssert.assertError(CMD_FAILED, () -> mCommand.writeBlock(mIdm, 9, new byte[16]));
        } finally {
            System.setErr(err);
        }
        // (?s) lets .* cross line ends, so both names must appear somewhere in the trace, in this
        // order.
        assertTrue(trace.toString().matches("(?s).*PROPRIETARY_ERROR_CONDITIONS.*NFC_TYPE3_ERROR_RFU.*"));
    }
}
