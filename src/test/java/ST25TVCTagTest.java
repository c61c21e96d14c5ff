/*
 * Tests ST25TVCTag against an ST25TVCTagReader that keeps the tag memory in mMemory and counts
 * frames in mFrameCount. Both are built afresh before each test, so no state leaks between tests.
 * The reader's boolean argument sets whether tamper detect is supported, as the tamper test shows
 * with false. Most tests present password 0 first, then change a feature and either read it back
 * or check the STException code with STAssert.assertError.
 */
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagHelper.ReadWriteProtection;
import com.st.st25sdk.ndef.UriRecord;
import com.st.st25sdk.type5.st25tvc.ST25TVCTag;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.st.st25sdk.STException.STExceptionCode.*;
import static com.st.st25sdk.UntraceableModeInterface.UntraceableModeDefaultSettings.UNTRACEABLE_AT_POWER_ON;
import static com.st.st25sdk.UntraceableModeInterface.UntraceableModePolicy.SILENT_MODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ST25TVCTagTest {

    private static final byte[] UID = {(byte) 0xE0, 0x02, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05};
    private static final byte[] ZEROS = new byte[4];
    private static final byte[] OTHER = {1, 2, 3, 4};
    private static final byte FLAG = 0x26;
    private ST25TVCTagReader mReader;
    private ST25TVCTag mTag;

    @Before
    public void setUp() throws STException {
        mReader = new ST25TVCTagReader(UID, true);
        mTag = new ST25TVCTag(mReader, UID);
    }

    @Test
    public void passwords() throws STException {
        // Password 2 starts as four zero bytes, and a wrong value fails with CMD_FAILED.
        // writePassword is called only after the current password has been presented.
        mTag.presentPassword(2, ZEROS);
        STAssert.assertError(CMD_FAILED, () -> mTag.presentPassword(2, OTHER));
        mTag.presentPassword(2, ZEROS);
        mTag.writePassword(2, OTHER);
        // Once the password is changed, the old value is refused and only the new one works.
        STAssert.assertError(CMD_FAILED, () -> mTag.presentPassword(2, ZEROS));
        mTag.presentPassword(2, OTHER);

        // With one area, password 1 is 64 bits, so eight zero bytes open it.
        assertEquals(64, mTag.getPasswordLength(1));
        byte[] longPassword = {1, 2, 3, 4, 5, 6, 7, 8};
        mTag.presentPassword(1, new byte[8]);
        mTag.writePassword(1, longPassword);
        mTag.presentPassword(1, longPassword);

        mTag.presentPassword(0, ZEROS);
        mTag.setArea1EndValue((byte) 15);
        // After the memory is split into two areas, password 1 is 32 bits and the four-byte OTHER
        // is accepted.
        assertEquals(32, mTag.getPasswordLength(1));
        mTag.presentPassword(1, OTHER);
    }

    @Test
    public void areas() throws STException {
        int[] told = {0};
        // The listener must fire once, for the area change below.
        mTag.addConfigurationChangeListener(() -> told[0]++);
        assertEquals(1, mTag.getNumberOfAreas());
        mTag.presentPassword(0, ZEROS);
        mTag.setArea1EndValue((byte) 15);
        assertEquals(1, told[0]);
        assertEquals(2, mTag.getNumberOfAreas());
        // An end value of 15 puts blocks 0 to 15 in area 1, and 16 blocks of 4 bytes make 64
        // bytes. Area 2 starts at block 16, and its 192 bytes bring the memory to 256. So byte 63
        // is in area 1, byte 64 in area 2, and byte 256 is out of range.
        assertEquals(64, mTag.getAreaSizeInBytes(1));
        assertEquals(192, mTag.getAreaSizeInBytes(2));
        assertEquals(16, mTag.getAreaOffsetInBlocks(2));
        assertEquals(1, mTag.getAreaFromByteAddress(63));
        assertEquals(2, mTag.getAreaFromByteAddress(64));
        STAssert.assertError(BAD_PARAMETER, () -> mTag.setArea1EndValue((byte) 64));
        STAssert.assertError(BAD_PARAMETER, () -> mTag.getAreaFromByteAddress(256));
    }

    @Test
    public void protection() throws STException {
        // Changing protection without a password fails with ISO15693_BLOCK_PROTECTED; the overload
        // that takes ZEROS succeeds.
        STAssert.assertError(ISO15693_BLOCK_PROTECTED,
                () -> mTag.setReadWriteProtection(2, ReadWriteProtection.READ_AND_WRITE_PROTECTED_BY_PWD));
        mTag.setReadWriteProtection(2, ReadWriteProtection.READ_AND_WRITE_PROTECTED_BY_PWD, ZEROS);
        assertEquals(ReadWriteProtection.READ_AND_WRITE_PROTECTED_BY_PWD, mTag.getReadWriteProtection(2));
        mTag.setReadWriteProtection(1, ReadWriteProtection.READ_PROTECTED_BY_PWD_AND_WRITE_IMPOSSIBLE, ZEROS);
        assertEquals(ReadWriteProtection.READ_PROTECTED_BY_PWD_AND_WRITE_IMPOSSIBLE, mTag.getReadWriteProtection(1));
        // The whole memory is area 1: reading it needs password 1.
        STAssert.assertError(ISO15693_BLOCK_PROTECTED, () -> mTag.readBytes(0, 4));
        // Password 1 is still the 64-bit default of eight zero bytes, which reopens reading.
        mTag.presentPassword(1, new byte[8]);
        assertArrayEquals(ZEROS, mTag.readBytes(0, 4));
    }

    @Test
    public void configurationById() throws STException {
        mTag.presentPassword(0, ZEROS);
        mTag.writeConfig(4, 2, (byte) 'y');
        // readConfig returns one byte ahead of the value, as both expected arrays show.
        assertArrayEquals(new byte[]{0, 'y'}, mTag.readConfig(4, 2));
        mTag.writeConfig(4, 4, "WXYZ".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{0, 'W', 'X', 'Y', 'Z'}, mTag.readConfig(4, 4));
        STAssert.assertError(BAD_PARAMETER, () -> mTag.readConfig(9, 0));

        mTag.setAndefCustomMsg("ABCDEFGH");
        // Register 4,3 holds only the first four characters, packed in the form of the Helper
        // conversion used in the assertion.
        assertEquals(Helper.convertAsciiStringToReversedHexValue("ABCD"), mTag.getRegister(4, 3).getRegisterValue());
        int frames = mReader.mFrameCount;
        mTag.refreshRegistersStatus();
        // A refresh costs exactly one frame per register, 22 in all.
        assertEquals(mTag.getRegisterList().size(), mReader.mFrameCount - frames);
        assertEquals(22, mTag.getRegisterList().size());
    }

    @Test
    public void andef() throws STException {
        mTag.presentPassword(0, ZEROS);
        mTag.enableAndefUid(true);
        mTag.enableAndefCustomMsg(true);
        mTag.setAndefCustomMsg("ABCDEFGH");
        mTag.setAndefSeparator("x");
        mTag.enableAndefSeparator(true);
        // The ANDEF string joins the UID string, the separator and the custom message, in that
        // order.
        String andef = mTag.getUidString() + "xABCDEFGH";
        assertEquals(andef, mTag.getAndefString());

        UriRecord uri = new UriRecord("https://www.st.com/p");
        // Writing the URI fails until ANDEF is enabled.
        STAssert.assertError(CMD_FAILED, () -> mTag.writeAndefUri(uri));
        mTag.enableAndef(true);
        mTag.writeAndefUri(uri);
        // writeAndefUri leaves only the part after the scheme and www prefix in the record
        // content.
        assertEquals("st.com/p", uri.getContent());
        // The byte address is the block number times 4 plus the offset, with & 0xFF reading the
        // block as unsigned; for example, block 0x10 with offset 2 gives 66.
        int address = (mTag.getAndefBlockAddress() & 0xFF) * 4 + mTag.getAndefByteOffsetInsideBlock();
        char[] spaces = new char[andef.length()];
        Arrays.fill(spaces, ' ');
        String expected = "st.com/p" + new String(spaces);
        // The eight content characters sit just before the ANDEF address, followed by one space
        // per ANDEF character as placeholders.
        assertEquals(expected, new String(mReader.mMemory, address - 8, expected.length(), StandardCharsets.US_ASCII));
        assertEquals((byte) 0xFE, mReader.mMemory[address + andef.length()]);
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x40, 0x20, 0x00}, mTag.readBytes(0, 4));
    }

    @Test
    public void tapCodeAndTamperDetect() throws STException {
        mTag.presentPassword(0, ZEROS);
        mTag.enableUniqueTapCode(true);
        assertTrue(mTag.isUniqueTapCodeEnabled());
        mTag.setTamperDetectSealMsg("SE");
        mTag.setTamperDetectUnsealMsg("UN");
        mTag.setTamperDetectResealMsg("RE");
        mTag.setTamperDetectShortMsg("s");
        mTag.setTamperDetectOpenMsg("o");
        // Each message reads back as written; here they are joined into one string.
        assertEquals("SEUNREso", mTag.getTamperDetectSealMsg() + mTag.getTamperDetectUnsealMsg()
                + mTag.getTamperDetectResealMsg() + mTag.getTamperDetectShortMsg() + mTag.getTamperDetectOpenMsg());
        assertTrue(mTag.isTamperDetectSupported());
        mTag.enableAndefTamperDetectMsg(true);
        // With tamper messages in the ANDEF, the string is the seal message followed by the short
        // message.
        assertEquals("SEs", mTag.getAndefString());

        // A reader built with false has no tamper detect, so enabling the tamper message leaves
        // only the UID in the ANDEF.
        ST25TVCTag tag = new ST25TVCTag(new ST25TVCTagReader(UID, false), UID);
        assertFalse(tag.isTamperDetectSupported());
        tag.presentPassword(0, ZEROS);
        tag.enableAndefUid(true);
        tag.enableAndefTamperDetectMsg(true);
        assertEquals(tag.getUidString(), tag.getAndefString());
    }

    @Test
    public void untraceableMode() throws STException {
        mTag.presentPassword(0, ZEROS);
        mTag.setUntraceableModePolicy(SILENT_MODE);
        assertEquals(SILENT_MODE, mTag.getUntraceableModePolicy());
        mTag.setUntraceableModeDefaultSettings(UNTRACEABLE_AT_POWER_ON);
        assertEquals(UNTRACEABLE_AT_POWER_ON, mTag.getUntraceableModeDefaultSettings());
        // Toggling needs the right password. Once it succeeds under SILENT_MODE, the tag no longer
        // answers initiate.
        STAssert.assertError(CMD_FAILED, () -> mTag.toggleUntraceableMode(OTHER, (byte) 0x22));
        mTag.toggleUntraceableMode(ZEROS, (byte) 0x22);
        STAssert.assertError(RFREADER_NO_RESPONSE, () -> mTag.initiate(FLAG));
    }

    @Test
    public void kill() throws STException {
        mTag.presentPassword(0, ZEROS);
        mTag.enableKillFeature(false);
        assertFalse(mTag.isKillFeatureEnabled());
        // While the kill feature is off, even the right password fails. Once it is on, a wrong
        // password fails and the right one kills the tag, which then answers nothing.
        STAssert.assertError(CMD_FAILED, () -> mTag.kill(ZEROS));
        mTag.enableKillFeature(true);
        STAssert.assertError(CMD_FAILED, () -> mTag.kill(OTHER));
        mTag.kill(ZEROS);
        STAssert.assertError(RFREADER_NO_RESPONSE, () -> mTag.getRandomNumber());
    }

    @Test
    public void inventory() throws STException {
        byte[] answer = mTag.initiate(FLAG);
        // Bytes 2 to 9 of the answer are the UID in reverse order.
        assertArrayEquals(UID, Helper.reverseByteArray(Arrays.copyOfRange(answer, 2, 10)));
        assertArrayEquals(answer, mTag.inventoryInitiated(FLAG));
        // The reversed UID starts 0x05, 0x04, so a 12-bit mask of 0x05 and 0x04 matches. The mask
        // 0x05, 0x08 differs in the low nibble of the second byte, so no tag answers.
        assertArrayEquals(answer, mTag.inventoryInitiated(FLAG, (byte) 12, new byte[]{0x05, 0x04}));
        assertArrayEquals(answer, mTag.inventoryInitiated((byte) 0x36, (byte) 8, new byte[]{0x05}, (byte) 0));
        STAssert.assertError(RFREADER_NO_RESPONSE, () -> mTag.inventoryInitiated(FLAG, (byte) 12, new byte[]{0x05, 0x08}));
    }

    @Test
    public void lock() throws STException {
        mTag.presentPassword(0, ZEROS);
        mTag.lockAndefConfiguration();
        // Locking the ANDEF configuration locks feature 4, the ID whose register the custom
        // message test read, while feature 5 stays open.
        assertTrue(mTag.isAndefConfigurationLocked());
        assertTrue(mTag.isFeatureLocked(4));
        assertFalse(mTag.isFeatureLocked(5));
        STAssert.assertError(ISO15693_BLOCK_IS_LOCKED, () -> mTag.enableAndef(true));
        mTag.lockAfiSecConfiguration();
        // Locking the AFI configuration leaves the earlier ANDEF lock in place.
        assertTrue(mTag.isAfiProtectionConfigurationLocked());
        assertTrue(mTag.isAndefConfigurationLocked());
    }

    @Test
    public void uidConfiguration() throws STException {
        assertArrayEquals(UID, mTag.getUidConfigurationValue());
    }

    @Test
    public void refusedMethods() {
        // Each of these calls must throw NOT_SUPPORTED on this tag type.
        ThrowingRunnable[] notSupported = {() -> mTag.setPasswordNumber(1, 1), () -> mTag.setNumberOfAreas(2),
                () -> mTag.enableUntraceableMode(ZEROS), () -> mTag.lockKill(), () -> mTag.fastInitiate(FLAG),
                () -> mTag.fastInventoryInitiated(FLAG), () -> mTag.inventoryRead(FLAG, (byte) 0, (byte) 1),
                () -> mTag.fastInventoryRead(FLAG, (byte) 0, (byte) 1)};
        for (ThrowingRunnable call : notSupported) {
            STAssert.assertError(NOT_SUPPORTED, call);
        }
        ThrowingRunnable[] nda = {() -> mTag.getKeyIdNDA(), () -> mTag.isSignatureOkNDA(),
                () -> mTag.readSignatureNDA(), () -> mTag.getDecodedCertificateNDA()};
        for (ThrowingRunnable call : nda) {
            STAssert.assertError(IMPLEMENTED_IN_NDA_VERSION, call);
        }
    }
}
