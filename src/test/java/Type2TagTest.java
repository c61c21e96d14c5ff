/*
 * Tests Type2Tag against an in-memory reader whose mMemory array holds the tag's bytes. Each test
 * either writes through the SDK and checks the raw bytes, or pokes raw bytes and checks what the
 * SDK reads back. Every call to newTag builds a fresh Type2Tag over the same reader, so it parses
 * the memory again instead of reusing an earlier tag's state. Blocks are 4 bytes, so block n
 * starts at byte 4n, and block 3 is the CC at bytes 12 to 15.
 */
import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.ndef.UriRecord;
import com.st.st25sdk.type2.STType2Register;
import com.st.st25sdk.type2.Type2Tag;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;
import static com.st.st25sdk.STException.STExceptionCode.NDEF_MESSAGE_TOO_BIG;
import static com.st.st25sdk.STException.STExceptionCode.NOT_SUPPORTED;
import static com.st.st25sdk.STRegister.RegisterAccessRights.REGISTER_READ_WRITE;
import static com.st.st25sdk.STRegister.RegisterAccessRights.REGISTER_READ_WRITE_OTP;
import static com.st.st25sdk.STRegister.RegisterDataSize.REGISTER_DATA_ON_32_BITS;
import static com.st.st25sdk.STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class Type2TagTest {

    private static final String URI = "https://www.example.com/";
    /**
     * Read back through the CC getters in ccFile: magic number E1, mapping version 0x10, memory
     * size byte 0x0C (12 × 8 = 96 bytes), read access 00 and write access 0F.
     */
    private static final byte[] CC = {(byte) 0xE1, 0x10, 0x0C, 0x0F};

    private final byte[] mUid = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    // 96-byte data area (bytes 16 to 111), dynamic lock block 28
    private final Type2TagReader mReader = new Type2TagReader(mUid, 96);

    private Type2Tag newTag() throws STException {
        return new Type2Tag(mReader, mUid);
    }

    /**
     * Lock Control TLV (4 lock bytes from 48, block 12), Memory Control TLV (8 bytes from 64),
     * then an empty NDEF TLV at 26 and a Terminator TLV.
     */
    private void putControlTlvs() {
        // In the Type 2 TLV layout the first value byte of a control TLV holds page and byte
        // offset in its two nibbles, and the low nibble of 0x44 gives 2^4 = 16-byte pages. So 0x30
        // gives 3 × 16 + 0 = 48 and 0x40 gives 64, while the empty NDEF TLV 03 00 lands at 16 + 10
        // = 26 with the Terminator at 28.
        byte[] tlvs = {0x01, 0x03, 0x30, 0x10, 0x44, 0x02, 0x03, 0x40, 0x08, 0x44, 0x03, 0x00, (byte) 0xFE};
        System.arraycopy(tlvs, 0, mReader.mMemory, 16, tlvs.length);
    }

    private static NDEFMsg uriMessage(String uri) {
        NDEFMsg msg = new NDEFMsg();
        msg.addRecord(new UriRecord(uri));
        return msg;
    }

    private static String readUri(Type2Tag tag) throws STException {
        return ((UriRecord) tag.readNdefMessage().getNDEFRecord(0)).getUri();
    }

    /**
     * The URI grows by exactly pathLength bytes, so a test can size the message one byte at a
     * time, as ndefMessageFillsTheT2TArea does with 101 and then 102.
     */
    private static String longUri(int pathLength) {
        char[] path = new char[pathLength];
        Arrays.fill(path, 'p');
        return URI + new String(path);
    }

    /**
     * The end index is exclusive, so memory(12, 16) is the four CC bytes.
     */
    private byte[] memory(int from, int to) {
        return Arrays.copyOfRange(mReader.mMemory, from, to);
    }

    @Test
    public void opensTag() throws STException {
        Type2Tag tag = newTag();
        assertEquals(96, tag.getT2TAreaSizeInBytes());
        // 112 is the 16 bytes of blocks 0 to 3 plus the 96-byte area. Block 28, at byte 112 just
        // past the area, is where the lock bytes go when no Lock Control TLV places them.
        assertEquals(112, tag.getMemSizeInBytes());
        assertEquals(Arrays.asList(2, 3, 28), tag.getOtpBlocksList());

        putControlTlvs();
        tag = newTag();
        // The Lock Control TLV moves the lock block from 28 to 12, and the TLV area loses its 4
        // lock bytes and 8 reserved bytes.
        assertEquals(Arrays.asList(2, 3, 12), tag.getOtpBlocksList());
        assertEquals(96 - 4 - 8, tag.getTlvsAreaSizeInBytes());
    }

    @Test
    public void ccFile() throws STException {
        // Bytes 13 and 15 are preset to other values, so the check below shows the written CC
        // replaced them with a size byte computed from the area (96 / 8 = 0x0C) and write access
        // 00.
        mReader.mMemory[13] = 0x20;
        mReader.mMemory[15] = (byte) 0xFF;
        Type2Tag tag = newTag();
        tag.initEmptyCCFile();
        tag.writeCCFile();
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x10, 0x0C, 0x00}, memory(12, 16));

        tag.writeCCFile(CC);
        tag = newTag();
        assertArrayEquals(CC, tag.readCCFile());
        assertEquals(4, tag.getCCFileLength());
        assertEquals((byte) 0xE1, tag.getCCMagicNumber());
        assertEquals(0x10, tag.getCCMappingVersion());
        // The size byte 0x0C is reported multiplied by 8: 12 × 8 = 96.
        assertEquals(96, tag.getCCMemorySize());
        assertEquals(0x00, tag.getCCReadAccess());
        assertEquals(0x0F, tag.getCCWriteAccess());
    }

    @Test
    public void ndefMessage() throws STException {
        newTag().writeNdefMessage(uriMessage(URI));
        // With no control TLVs the NDEF TLV starts at the first data byte, 16, with its one-byte
        // length at 17 and its value from 18, so the Terminator TLV sits at 18 + length.
        int length = mReader.mMemory[17];
        assertEquals(0x03, mReader.mMemory[16]);
        assertEquals((byte) 0xFE, mReader.mMemory[18 + length]);
        assertEquals(URI, readUri(newTag()));
    }

    @Test
    public void longNdefMessageHasThreeByteLength() throws STException {
        Type2TagReader reader = new Type2TagReader(mUid, 512);
        // The 300-character path alone pushes the message past 254 bytes, the most a one-byte TLV
        // length holds, so the length is written as 0xFF followed by two bytes.
        String uri = longUri(300);
        new Type2Tag(reader, mUid).writeNdefMessage(uriMessage(uri));
        assertEquals((byte) 0xFF, reader.mMemory[17]);
        assertEquals(uri, readUri(new Type2Tag(reader, mUid)));
    }

    @Test
    public void ndefMessageFillsTheT2TArea() throws STException {
        Type2TagReader reader = new Type2TagReader(mUid, 120);
        // A 118-byte message: its TLV fills the 120-byte area, with no room for a Terminator TLV
        String uri = longUri(101);
        // The record is a header, type length, payload length and 'U', then 114 payload bytes: the
        // code plus 12 + 101 characters after the abbreviated prefix. That makes 118 bytes, and
        // with 03 and a one-byte length the TLV covers bytes 16 to 135.
        new Type2Tag(reader, mUid).writeNdefMessage(uriMessage(uri));
        // Byte 136 is the first byte past the area and stays 0, so no Terminator TLV was written
        // outside it.
        assertEquals(0, reader.mMemory[136]);
        Type2Tag tag = new Type2Tag(reader, mUid);
        assertFalse(tag.errorDuringTlvParsing());
        assertEquals(uri, readUri(tag));

        // One more character gives a 119-byte message and a 121-byte TLV, which no longer fits,
        // and the failed write leaves the stored message readable as before.
        STAssert.assertError(NDEF_MESSAGE_TOO_BIG, () -> tag.writeNdefMessage(uriMessage(uri + "p")));
        assertEquals(uri, readUri(new Type2Tag(reader, mUid)));
    }

    @Test
    public void ndefMessageStepsOverControlAreas() throws STException {
        putControlTlvs();
        String uri = URI + "a-path-long-enough-to-cross-both-areas";
        newTag().writeNdefMessage(uriMessage(uri));
        // The TLV's value starts at 28 and is 55 bytes long, so written contiguously it would
        // cover 28 to 82, across both the lock bytes at 48 and the reserved bytes at 64. Those
        // bytes staying zero shows the writer stepped over them.
        assertArrayEquals(new byte[4], memory(48, 52));
        assertArrayEquals(new byte[8], memory(64, 72));
        assertEquals(0x03, mReader.mMemory[26]);
        assertEquals(uri, readUri(newTag()));
    }

    @Test
    public void rawMemory() throws STException {
        Type2Tag tag = newTag();
        // Block 5 is bytes 20 to 23, while read returns 16 bytes: four blocks starting at the one
        // asked for.
        tag.write((byte) 5, new byte[]{1, 2, 3, 4});
        assertArrayEquals(memory(20, 36), tag.read((byte) 5));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, memory(20, 24));

        // Block 3 holds the CC, so a plain write there is refused, and only the overload with true
        // writes it.
        STAssert.assertError(BAD_PARAMETER, () -> tag.write((byte) 3, CC));
        tag.write((byte) 3, CC, true);
        assertArrayEquals(CC, memory(12, 16));

        tag.writeBlocks(6, new byte[]{9, 9, 9, 9, 8, 8});
        assertArrayEquals(new byte[]{9, 9, 9, 9, 8, 8, 0, 0}, tag.readBlocks(6, 2));

        // writeBytes keeps the bytes around its range: byte 20 still holds 1 from the first write,
        // and byte 24 the first 9 of block 6.
        tag.writeBytes(21, new byte[]{7, 7, 7});
        assertArrayEquals(new byte[]{1, 7, 7, 7, 9}, tag.readBytes(20, 5));

        // Block 29 starts at byte 116, past the area and its lock block 28, and both the read and
        // the write fail there.
        STAssert.assertError(CMD_FAILED, () -> tag.read((byte) 29));
        STAssert.assertError(CMD_FAILED, () -> tag.write((byte) 29, CC));
    }

    @Test
    public void tlvs() throws STException {
        putControlTlvs();
        Type2Tag tag = newTag();
        List<ControlTlv> tlvs = tag.parseMemoryForTlv();
        assertEquals(4, tlvs.size());
        assertEquals(1, tlvs.get(0).getType());
        assertEquals(2, tlvs.get(1).getType());
        assertEquals(3, tlvs.get(2).getType());
        // The Terminator type 0xFE comes back as the signed byte value -2.
        assertEquals(-2, tlvs.get(3).getType());
        // The current TLVs are the 13 bytes from 16 up to and including the Terminator at 28.
        assertArrayEquals(memory(16, 29), tag.getCurrentTlvs());

        List<int[]> areas = tag.computeLockControlAndReservedArea(tlvs);
        assertEquals(2, areas.size());
        // Each entry is {address, length in bytes}.
        assertArrayEquals(new int[]{48, 4}, areas.get(0));
        assertArrayEquals(new int[]{64, 8}, areas.get(1));

        // Both overloads skip the two 5-byte control TLVs and find the NDEF TLV at 16 + 10 = 26;
        // the second one works from the list already parsed.
        assertEquals(26, tag.findNdefMsgStartAddress());
        assertEquals(26, tag.findNdefMsgStartAddress(tlvs));
    }

    @Test
    public void cacheHidesRawWritesUntilInvalidatedOrUpdated() throws STException {
        Type2Tag tag = newTag();
        tag.writeNdefMessage(uriMessage(URI));
        // The URI's content starts at byte 23: after 03 L, the record header, 'U' and the code.
        tag.writeBytes(23, "EXA".getBytes());
        // writeBytes bypasses the tag's cached NDEF message, so the old URI comes back until the
        // cache is invalidated.
        assertEquals(URI, readUri(tag));
        tag.invalidateCache();
        assertEquals("https://www.EXAmple.com/", readUri(tag));
        tag.writeBytes(23, "exa".getBytes());
        // After updateCache the restored lowercase bytes are what the cache holds, with no
        // invalidation needed.
        tag.updateCache();
        assertEquals(URI, readUri(tag));
        tag.invalidateCache();
        // Edits to the message read from the tag stay out of the cache
        ((UriRecord) tag.readNdefMessage().getNDEFRecord(0)).setContent("edited");
        assertEquals(URI, readUri(tag));
    }

    @Test
    public void sectorSelect() throws STException {
        Type2Tag tag = newTag();
        tag.sectorSelect((byte) 0);
        STAssert.assertError(CMD_FAILED, () -> tag.sectorSelect((byte) 1));
    }

    @Test
    public void register() throws STException {
        Type2Command command = newTag().getType2Command();
        STType2Register register = new STType2Register(command, 5, "r5", "block 5", REGISTER_READ_WRITE, REGISTER_DATA_ON_32_BITS);
        // The 32-bit value is stored least significant byte first in block 5, so 0x04030201 gives
        // 01 02 03 04 at bytes 20 to 23.
        register.setRegisterValue(0x04030201);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, memory(20, 24));
        mReader.mMemory[20] = 0x11;
        // The register caches its value, so the raw change to byte 20 shows only after
        // invalidateCache, as 0x04030211.
        register.invalidateCache();
        assertEquals(0x04030211, register.getRegisterValue());

        STType2Register cc = new STType2Register(command, 3, "cc", "CC", REGISTER_READ_WRITE, REGISTER_DATA_ON_32_BITS);
        // 0x0F0C10E1 written least significant byte first is E1 10 0C 0F, the CC block. The write
        // is refused with READ_WRITE rights and goes through with READ_WRITE_OTP.
        STAssert.assertError(BAD_PARAMETER, () -> cc.setRegisterValue(0x0F0C10E1));
        new STType2Register(command, 3, "cc", "CC", REGISTER_READ_WRITE_OTP, REGISTER_DATA_ON_32_BITS).setRegisterValue(0x0F0C10E1);
        assertArrayEquals(CC, memory(12, 16));

        STType2Register byteRegister = new STType2Register(command, 5, "r", "8 bits", REGISTER_READ_WRITE, REGISTER_DATA_ON_8_BITS);
        STAssert.assertError(NOT_SUPPORTED, byteRegister::getRegisterValue);
    }

    @Test
    public void noSysFile() throws STException {
        Type2Tag tag = newTag();
        STAssert.assertError(NOT_SUPPORTED, tag::readSysFile);
        STAssert.assertError(NOT_SUPPORTED, tag::getSysFileLength);
    }
}
