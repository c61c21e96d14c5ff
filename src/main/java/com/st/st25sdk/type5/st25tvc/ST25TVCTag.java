package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.AugmentedNdefInterface;
import com.st.st25sdk.Helper;
import com.st.st25sdk.MultiAreaInterface;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.RegisterInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.SignatureInterface;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.UntraceableModeInterface;
import com.st.st25sdk.command.ANdefType5Command;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.command.Iso15693CustomKillCommandInterface;
import com.st.st25sdk.command.Type5MemoryCommand;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.ndef.NdefRecordFactory;
import com.st.st25sdk.ndef.UriRecord;
import com.st.st25sdk.type5.STType5MultiAreaTag;
import com.st.st25sdk.type5.STType5PasswordInterface;
import com.st.st25sdk.type5.SysFileType5Extended;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Class that represents an ST25TVC Tag which eases Tag operations.
 *
 */
public class ST25TVCTag extends STType5MultiAreaTag
        implements MultiAreaInterface, STType5PasswordInterface, Iso15693CustomKillCommandInterface,
        UntraceableModeInterface, SignatureInterface, RegisterInterface, AugmentedNdefInterface {


    /**
     * Exclusive bound for regular feature ids, so 0 to 8 are accepted; 0xFE and 0xFF are allowed
     * separately by readConfig and writeConfig.
     */
    private static final int ST25TVC_MAX_FEATURE_ID = 0x09;
    public static final int ST25TVC_FID_REGISTER_RW_PROTECTION_A1 = 0x00;
    public static final int ST25TVC_FID_REGISTER_RW_PROTECTION_A2 = 0x01;
    public static final int ST25TVC_FID_REGISTER_UNIQUE_TAP_CODE = 0x02;
    public static final int ST25TVC_FID_REGISTER_TAMPER_DETECT = 0x03;
    public static final int ST25TVC_FID_REGISTER_ANDEF = 0x04;
    public static final int ST25TVC_FID_REGISTER_PRIVACY = 0x05;
    public static final int ST25TVC_FID_REGISTER_SIGNATURE_KEYID = 0x06;
    public static final int ST25TVC_FID_REGISTER_AFI = 0x08;
    public static final int ST25TVC_FID_REGISTER_LOCK = 0xFF;
    public static final int ST25TVC_FID_REGISTER_REV_NUMBER = 0xFE;


    public static final int ST25TVC_PID_REGISTER_REV_NUMBER_CONFIGURATION = 0x00;


    public static final int ST25TVC_PID_REGISTER_UUID = 0x01;


    public static final int ST25TVC_PID_REGISTER_PRIVACY_CONFIGURATION = 0x00;


    public static final int ST25TVC_PID_REGISTER_RW_PROTECTION_A1_CONFIGURATION = 0x00;


    public static final int ST25TVC_PID_REGISTER_RW_PROTECTION_A1_END = 0x01;


    public static final int ST25TVC_PID_REGISTER_RW_PROTECTION_A2_CONFIGURATION = 0x00;


    public static final int ST25TVC_PID_REGISTER_UNIQUE_TAP_CODE_ENABLE = 0x00;


    public static final int ST25TVC_PID_REGISTER_UNIQUE_TAP_CODE_VALUE = 0x01;
    public static final int ST25TVC_REGISTER_UNIQUE_TAP_CODE_READ_LENGTH = 3;


    public static final int ST25TVC_PID_REGISTER_TAMPER_DETECT_EVENT_UPDATE_ENABLE = 0x00;


    public static final int ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_SEAL_MSG = 0x01;


    public static final int ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_UNSEAL_MSG = 0x02;


    public static final int ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_RESEAL_MSG = 0x03;


    public static final int ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_SHORT_MSG = 0x04;


    public static final int ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_OPEN_MSG = 0x05;


    public static final int ST25TVC_PID_REGISTER_TAMPER_DETECT_STATUS = 0x06;


    public static final int ST25TVC_PID_REGISTER_ANDEF_ENABLE = 0x00;


    public static final int ST25TVC_PID_REGISTER_ANDEF_CONFIG = 0x01;


    public static final int ST25TVC_PID_REGISTER_ANDEF_SEPARATOR = 0x02;


    public static final int ST25TVC_PID_REGISTER_ANDEF_CUSTOM_LSB = 0x03;


    public static final int ST25TVC_PID_REGISTER_ANDEF_CUSTOM_MSB = 0x04;


    public static final int ST25TVC_PID_REGISTER_KEYID_VALUE = 0x00;


    public static final int ST25TVC_PID_REGISTER_AFI_PROT = 0x00;


    public static final int ST25TVC_PID_REGISTER_LOCK_CONFIG = 0x00;
    public static final int ST25TVC_CONFIGURATION_PASSWORD_ID = 0;
    public static final int ST25TVC_AREA1_PASSWORD_ID = 1;
    public static final int ST25TVC_AREA2_PASSWORD_ID = 2;
    /**
     * Same id as the configuration password.
     */
    public static final int ST25TVC_KILL_PASSWORD_ID = 0;
    public static final int ST25TVC_UNTRACEABLE_MODE_PASSWORD_ID = 3;
    public static final int ST25TVC_NUMBER_OF_PASSWORDS = 4;
    /**
     * Random number from the last password masking; null until the first one.
     */
    private byte[] mRandomNumber;
    private boolean mIsTamperDetectSupported = false;
    /**
     * True once a probe gave a definite answer, either way. mIsTamperDetectSupported is meaningful
     * only while this is true.
     */
    private boolean mIsTamperDetectStatusAvailable = false;
    protected ANdefType5Command mANdefCmd;
    protected Type5MemoryCommand mType5MemoryCommands;
    protected List<ConfigurationChangeListener> mListenerList = new ArrayList<>();
    private ST25TVCRegisterRevisionNumber mRegisterRevNumber;
    private ST25TVCRegisterPrivacyConfiguration mRegisterPrivacyConfiguration;
    private ST25TVCRegisterAfiProtection mRegisterAfiProtection;
    private ST25TVCRegisterArea1EndBlock mRegisterArea1EndBlock;
    private ST25TVCRegisterArea1Protection mRegisterArea1Protection;
    private ST25TVCRegisterArea2Protection mRegisterArea2Protection;
    private ST25TVCRegisterKeyId mRegisterKeyId;
    private ST25TVCRegisterUniqueTapCodeEnable mRegisterUniqueTapCodeEnable;
    private ST25TVCRegisterUniqueTapCodeValue mRegisterUniqueTapCodeValue;
    private ST25TVCRegisterTamperDetectEventUpdateEnable mRegisterTdEventUpdateEnable;
    private ST25TVCRegisterTamperDetectOpenMsgConfiguration mRegisterTdOpenMsgConfiguration;
    private ST25TVCRegisterTamperDetectShortMsgConfiguration mRegisterTdShortMsgConfiguration;
    private ST25TVCRegisterTamperDetectResealMsgConfiguration mRegisterTdResealMsgConfiguration;
    private ST25TVCRegisterTamperDetectUnsealMsgConfiguration mRegisterTdUnsealMsgConfiguration;
    private ST25TVCRegisterTamperDetectSealMsgConfiguration mRegisterTdSealMsgConfiguration;
    private ST25TVCRegisterTamperDetectStatus mRegisterTdStatus;
    private ST25TVCRegisterAndefEnable mRegisterAndefEnable;
    private ST25TVCRegisterAndefConfiguration mRegisterAndefConfiguration;
    private ST25TVCRegisterAndefSeparatorConfiguration mRegisterAndefSeparator;
    private ST25TVCRegisterAndefCustom mRegisterAndefCustomLsb;
    private ST25TVCRegisterAndefCustom mRegisterAndefCustomMsb;
    /**
     * Keys are (feature id << 8) + parameter id. The field stays null when the object is built
     * with sendInitCommands false.
     */
    private TreeMap<Integer, STRegister> mST25TvcRegisterMap;
    private ST25TVCRegisterLockConfiguration mRegisterLockConfiguration;

    // ------------------- Life cycle --------------------//

    /**
     * Constructor of this class
     *
     * @param readerInterface  the reader dongle interface
     * @param uid              the Tag's UID
     * @param sendInitCommands if true, the registers and the area list are initialized
     * @throws STException in case of error
     */
    public ST25TVCTag(RFReaderInterface readerInterface, byte[] uid, boolean sendInitCommands) throws STException {
        super(readerInterface, uid);
        mName = "ST25TVC";

        mTypeDescription = NFCTag.NFC_RFID_TAG;
        mANdefCmd = new ANdefType5Command(readerInterface, uid);
        mType5MemoryCommands = new Type5MemoryCommand(readerInterface, uid, 4);
        mSysFile = new SysFileType5Extended(mIso15693CustomCommand);
        mCache.add(mSysFile);

        // With false, the register fields, the register map and the area list are never created.
        // Only methods that use none of them can be called.
        if (sendInitCommands) {
            mST25TvcRegisterMap = new TreeMap<>();
            initStaticRegisters(mIso15693CustomCommand);
            initAreaList();

            // Lets one read-multiple command return the whole memory.
            int memSizeInBlocks = getNumberOfBlocks();
            setMaxReadMultipleBlocksReturned(memSizeInBlocks);
        }
    }

    /**
     * Constructor of this class
     *
     * @param readerInterface the reader dongle interface
     * @param uid             the Tag's UID
     * @throws STException in case of error
     */
    public ST25TVCTag(RFReaderInterface readerInterface, byte[] uid) throws STException {
        this(readerInterface, uid, true);
    }

    /**
     * List of extra features supported by this type of Tag
     *
     * @return an empty list
     */
    public static List<String> getSt25tvcExtraFeatureList() {
        // Collections.emptyList() is immutable; callers cannot add to it.
        return Collections.emptyList();
    }

    /**
     * Creates every register object, attaches change listeners, and fills the register map and the
     * cache. mST25TvcRegisterMap must already be allocated.
     */
    private void initStaticRegisters(Iso15693CustomCommand cmd) {
        mRegisterArea1Protection = ST25TVCRegisterArea1Protection.newInstance(cmd);
        mRegisterArea1Protection.addRegisterListener(() -> configurationHasChanged());

        mRegisterArea1EndBlock = ST25TVCRegisterArea1EndBlock.newInstance(cmd);
        // Area sizes derive from this register. A change drops its cached value and rebuilds the
        // area list from a fresh read.
        mRegisterArea1EndBlock.addRegisterListener(() -> {
            configurationHasChanged();
            mRegisterArea1EndBlock.invalidateCache();
            initAreaList();
        });

        mRegisterArea2Protection = ST25TVCRegisterArea2Protection.newInstance(cmd);
        mRegisterArea2Protection.addRegisterListener(() -> configurationHasChanged());

        mRegisterUniqueTapCodeEnable = ST25TVCRegisterUniqueTapCodeEnable.newInstance(cmd);
        mRegisterUniqueTapCodeEnable.addRegisterListener(() -> configurationHasChanged());

        mRegisterAfiProtection = ST25TVCRegisterAfiProtection.newInstance(cmd);
        mRegisterAfiProtection.addRegisterListener(() -> configurationHasChanged());

        mRegisterAndefEnable = ST25TVCRegisterAndefEnable.newInstance(cmd);
        mRegisterAndefEnable.addRegisterListener(() -> configurationHasChanged());

        mRegisterAndefConfiguration = ST25TVCRegisterAndefConfiguration.newInstance(cmd);
        mRegisterAndefConfiguration.addRegisterListener(() -> configurationHasChanged());

        mRegisterAndefSeparator = ST25TVCRegisterAndefSeparatorConfiguration.newInstance(cmd);
        mRegisterAndefSeparator.addRegisterListener(() -> configurationHasChanged());

        mRegisterAndefCustomMsb = ST25TVCRegisterAndefCustom.newInstance(cmd, ST25TVC_PID_REGISTER_ANDEF_CUSTOM_MSB);
        mRegisterAndefCustomMsb.addRegisterListener(() -> configurationHasChanged());

        mRegisterAndefCustomLsb = ST25TVCRegisterAndefCustom.newInstance(cmd, ST25TVC_PID_REGISTER_ANDEF_CUSTOM_LSB);
        mRegisterAndefCustomLsb.addRegisterListener(() -> configurationHasChanged());

        mRegisterPrivacyConfiguration = ST25TVCRegisterPrivacyConfiguration.newInstance(cmd);
        mRegisterPrivacyConfiguration.addRegisterListener(() -> configurationHasChanged());

        mRegisterLockConfiguration = ST25TVCRegisterLockConfiguration.newInstance(cmd);
        mRegisterLockConfiguration.addRegisterListener(() -> configurationHasChanged());

        // no listeners for the following registers
        mRegisterUniqueTapCodeValue = ST25TVCRegisterUniqueTapCodeValue.newInstance(cmd);
        mRegisterRevNumber = ST25TVCRegisterRevisionNumber.newInstance(cmd);
        mRegisterKeyId = ST25TVCRegisterKeyId.newInstance(cmd);

        // tamper detect registers; they are only added to the register map if tamper detection is supported
        mRegisterTdEventUpdateEnable = ST25TVCRegisterTamperDetectEventUpdateEnable.newInstance(cmd);
        mRegisterTdEventUpdateEnable.addRegisterListener(() -> configurationHasChanged());

        mRegisterTdOpenMsgConfiguration = ST25TVCRegisterTamperDetectOpenMsgConfiguration.newInstance(cmd);
        mRegisterTdOpenMsgConfiguration.addRegisterListener(() -> configurationHasChanged());

        mRegisterTdShortMsgConfiguration = ST25TVCRegisterTamperDetectShortMsgConfiguration.newInstance(cmd);
        mRegisterTdShortMsgConfiguration.addRegisterListener(() -> configurationHasChanged());

        mRegisterTdResealMsgConfiguration = ST25TVCRegisterTamperDetectResealMsgConfiguration.newInstance(cmd);
        mRegisterTdResealMsgConfiguration.addRegisterListener(() -> configurationHasChanged());

        mRegisterTdUnsealMsgConfiguration = ST25TVCRegisterTamperDetectUnsealMsgConfiguration.newInstance(cmd);
        mRegisterTdUnsealMsgConfiguration.addRegisterListener(() -> configurationHasChanged());

        mRegisterTdSealMsgConfiguration = ST25TVCRegisterTamperDetectSealMsgConfiguration.newInstance(cmd);
        mRegisterTdSealMsgConfiguration.addRegisterListener(() -> configurationHasChanged());

        mRegisterTdStatus = ST25TVCRegisterTamperDetectStatus.newInstance(cmd);
        // Must run before the map is filled, because it sets mIsTamperDetectSupported by reading
        // the tamper status from the tag.
        checkTamperDetectStatus();

        // map key is (feature id << 8) + parameter id
        mST25TvcRegisterMap.put(0x0000, mRegisterArea1Protection);
        mST25TvcRegisterMap.put(0x0001, mRegisterArea1EndBlock);
        mST25TvcRegisterMap.put(0x0100, mRegisterArea2Protection);
        mST25TvcRegisterMap.put(0x0200, mRegisterUniqueTapCodeEnable);
        mST25TvcRegisterMap.put(0x0201, mRegisterUniqueTapCodeValue);
        mST25TvcRegisterMap.put(0x0400, mRegisterAndefEnable);
        mST25TvcRegisterMap.put(0x0401, mRegisterAndefConfiguration);
        mST25TvcRegisterMap.put(0x0402, mRegisterAndefSeparator);
        // Insertion order does not matter. The TreeMap keeps entries sorted by key, which sets the
        // order of getRegisterList and refreshRegistersStatus.
        mST25TvcRegisterMap.put(0x0404, mRegisterAndefCustomMsb);
        mST25TvcRegisterMap.put(0x0403, mRegisterAndefCustomLsb);
        mST25TvcRegisterMap.put(0x0500, mRegisterPrivacyConfiguration);
        mST25TvcRegisterMap.put(0x0600, mRegisterKeyId);
        mST25TvcRegisterMap.put(0x0800, mRegisterAfiProtection);
        mST25TvcRegisterMap.put(0xFE00, mRegisterRevNumber);
        mST25TvcRegisterMap.put(0xFF00, mRegisterLockConfiguration);
        // Decided once, here. If the probe above failed with another error, the tamper registers
        // stay out of the map and the cache for this object, even if isTamperDetectSupported later
        // returns true.
        if (mIsTamperDetectSupported) {
            mST25TvcRegisterMap.put(0x0300, mRegisterTdEventUpdateEnable);
            mST25TvcRegisterMap.put(0x0305, mRegisterTdOpenMsgConfiguration);
            mST25TvcRegisterMap.put(0x0304, mRegisterTdShortMsgConfiguration);
            mST25TvcRegisterMap.put(0x0303, mRegisterTdResealMsgConfiguration);
            mST25TvcRegisterMap.put(0x0302, mRegisterTdUnsealMsgConfiguration);
            mST25TvcRegisterMap.put(0x0301, mRegisterTdSealMsgConfiguration);
            mST25TvcRegisterMap.put(0x0306, mRegisterTdStatus);
        }

        // Only mapped registers are added to the cache; tamper registers left out above are not.
        for (Map.Entry<Integer, STRegister> entry : mST25TvcRegisterMap.entrySet()) {
            mCache.add(entry.getValue());
        }
    }

    /**
     * Write an URI followed by room for the ANDEF string, and point the ANDEF
     * configuration to the place reserved for that string.
     *
     * @param originalUriRecord the Uri record you intend to save beside the andef string
     * @throws STException in case of error
     */
    @Override
    public void writeAndefUri(UriRecord originalUriRecord) throws STException {
        // The ANDEF string is built from the current configuration only to learn its length; its
        // text is never written. Building it may read the tap code and tamper status registers
        // from the tag.
        String andefString = getAndefString();
        int andefStringLength = andefString.length();

        if (!isAndefEnabled()) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        // Copied because setContent below changes the record; the caller's record keeps its text.
        UriRecord uriRecord;
        try {
            uriRecord = (UriRecord) NdefRecordFactory.copyRecord(originalUriRecord);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        // One space per ANDEF character is appended to the URI, reserving that many bytes in the
        // message. A 12-character ANDEF string adds 12 spaces.
        char[] charArray = new char[andefStringLength];
        Arrays.fill(charArray, ' ');
        String andefDummyData = new String(charArray);
        String oldUriTxt = uriRecord.getContent();
        String newUriTxt = oldUriTxt + andefDummyData;
        uriRecord.setContent(newUriTxt);
        // The written message holds only this one URI record.
        NDEFMsg ndefMsg = new NDEFMsg();
        ndefMsg.addRecord(uriRecord);
        byte[] ndefData;
        try {
            ndefData = ndefMsg.serialize();
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        int ccFileLength = getExpectedCCFileData().length;
        // The NDEF TLV ahead of the message is T plus a 1-byte L. Once the message is 255 bytes or
        // longer it becomes T, 0xFF and a 2-byte L, so 4 bytes instead of 2.
        int ndefHeaderLength = (ndefData.length >= 255) ? 4 : 2;
        // Position of the padded URI text inside the serialized message. It is -1 when those bytes
        // do not appear as one contiguous run.
        int payloadOffset = Helper.findSubArrayPosition(ndefData, newUriTxt.getBytes());
        if (payloadOffset == -1) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        // Counted from the start of tag memory: CC file, then TLV header, then the message.
        // Example: a 4-byte CC, 2-byte header, URI text at offset 5 and a 10-character URI put the
        // ANDEF start at byte 4 + 2 + 5 + 10 = 21.
        int payloadOffsetInMemory = ccFileLength + ndefHeaderLength + payloadOffset;
        int andefOffsetInMemory = payloadOffsetInMemory + oldUriTxt.length();

        // With 4-byte blocks, byte 21 is block 5, offset 1. The divisor is the literal 4, not
        // getBlockSizeInBytes().
        int newBlockAddress = andefOffsetInMemory / 4;
        int newByteAddress = andefOffsetInMemory % 4;

        // Masked because the getter returns a signed byte; block addresses from 128 to 255 would
        // otherwise compare as negative.
        int currentBlockAddress = getAndefBlockAddress() & 0xFF;
        // Each register is written only when its value differs, which avoids needless
        // configuration writes.
        if (newBlockAddress != currentBlockAddress) {
            // The register holds one byte; the cast keeps the low 8 bits of the block number.
            setAndefBlockAddress((byte) newBlockAddress);
        }
        int currentByteAddress = 0xFF & getAndefByteOffsetInsideBlock();
        if (newByteAddress != currentByteAddress) {
            setAndefByteOffsetInsideBlock((byte) newByteAddress);
        }

        // Same position as above but without the CC length, because writeAndefMessage counts from
        // the first block after the CC file. With the example numbers this is 2 + 5 + 10 = 17.
        int andefOffsetInBytes = ndefHeaderLength + payloadOffset + oldUriTxt.length();
        int andefSizeInBytes = andefStringLength;

        // Passing true lets writeAndefMessage rebuild an invalid CC file before writing.
        writeAndefMessage(ndefMsg, mIso15693Cmd.getFlag(), true, andefOffsetInBytes, andefSizeInBytes);

        // force NDEF message read at next getNDEFMsg().
        mCache.remove(mNdefMsg);
    }

    /**
     * Writes msg as an NDEF TLV after the CC file and passes the ANDEF position and size within
     * it. On success the cache holds a copy of msg.
     */
    private void writeAndefMessage(NDEFMsg msg, byte flag, boolean updateCCFile, int andefOffsetInBytes, int andefSizeInBytes) throws STException {
        int tlSize = 2;     // 1 Byte for T + at least 1 Byte for L
        int terminatorTlvLength = 1;

        if (msg == null) {
            throw new STException(STException.STExceptionCode.INVALID_DATA_PARAM);
        }
        // if CC file is not correct, it shall be initialized with the correct value
        if (updateCCFile && !isCCFileValid()) {
            initEmptyCCFile();

            // force write of the NDEF message on the NFC Tag
            if (mNdefMsg != null) {
                mCache.remove(mNdefMsg);
            }
            writeCCFile();
        }
        int ccfileLength = getCCFileLength();
        int ccMemorySize = getCCMemorySize();

        // A zero CC length means there is no usable CC file even after the optional rebuild, and
        // nothing is written.
        if (ccfileLength == 0) {
            throw new STException(STException.STExceptionCode.INVALID_CCFILE);
        }

        int ndefLength;
        try {
            ndefLength = msg.getLength();
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
        }

        // check capability - ndef length + ndef TLV size + CC = UsedMemory
        if (ccfileLength + tlSize + ndefLength + terminatorTlvLength > ccMemorySize) {
            throw new STException(STException.STExceptionCode.NDEF_MESSAGE_TOO_BIG);
        }

        // force write of the NDEF message on the NFC Tag
        if (mNdefMsg != null) {
            mCache.remove(mNdefMsg);
        }
        // The start block is the first block after the CC file: a 4-byte CC with 4-byte blocks
        // gives block 1, and an 8-byte CC gives block 2.
        mANdefCmd.writeAndefMessage(ccfileLength / getBlockSizeInBytes(), msg, andefOffsetInBytes, andefSizeInBytes, flag, mUid);

        // Update cache with file that has been successfully written in memory
        mNdefMsg = msg.copy();
        mCache.add(mNdefMsg);
    }

    @Override
    public String getAndefString() throws STException {
        // Parts are appended in a fixed order: UID, custom message, unique tap code, tamper
        // status. A separator is added only between two enabled parts, never first or last. With
        // UID and tap code enabled and separator 'x', the result is UID + "x" + tap code.
        String andefTxt = "";
        String andefSeparatorString = getAndefSeparator();
        if (isAndefUidEnabled()) {
            andefTxt += getUidString();
        }
        if (isCustomMsgSeparatorNeeded()) {
            andefTxt += andefSeparatorString;
        }
        if (isAndefCustomMsgEnabled()) {
            andefTxt += getAndefCustomMsg();
        }
        if (isUniqueTapCodeSeparatorNeeded()) {
            andefTxt += andefSeparatorString;
        }
        if (isAndefUniqueTapCodeEnabled()) {
            String uniqueTapCodeString = getUniqueTapCodeString();
            andefTxt += uniqueTapCodeString;
        }
        if (isTamperDetectSeparatorNeeded()) {
            andefTxt += andefSeparatorString;
        }
        if (isAndefTamperDetectMsgEnabled()) {
            String  tdStatus = getTamperDetectLoopStatusString();
            String  tdEvent = getTamperDetectEventStatusString();

            // The event status precedes the loop status in the string, although the loop status is
            // read first.
            andefTxt += tdEvent;
            andefTxt += tdStatus;
        }

        return andefTxt;
    }

    /**
     * The custom message gets a separator only when the UID comes before it.
     */
    private boolean isCustomMsgSeparatorNeeded() throws STException {
        if (isAndefSeparatorEnabled() && isAndefCustomMsgEnabled()) {
            if (isAndefUidEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tap code gets a separator when the UID or the custom message comes before it.
     */
    private boolean isUniqueTapCodeSeparatorNeeded() throws STException {
        if (isAndefSeparatorEnabled() && isAndefUniqueTapCodeEnabled()) {
            if (isAndefUidEnabled() || isAndefCustomMsgEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tamper status gets a separator when any of the three earlier parts is present.
     */
    private boolean isTamperDetectSeparatorNeeded() throws STException {
        if (isAndefSeparatorEnabled() && isAndefTamperDetectMsgEnabled()) {
            if (isAndefUidEnabled() || isAndefCustomMsgEnabled() || isAndefUniqueTapCodeEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get a 2 bytes random number
     *
     * @return a random number
     * @throws STException
     */
    public byte[] getRandomNumber() throws STException {
        return getRandomNumber(mIso15693CustomCommand.getFlag());
    }

    /**
     * Get the 16-bit random number of the Tag that is used to mask the passwords sent to it.
     *
     * @param flag Flag
     * @return a random number
     * @throws STException
     */
    public byte[] getRandomNumber(byte flag) throws STException {
        // Get Random number
        byte[] response = mIso15693CustomCommand.getRandomNumber(flag, getUid());
        // The reply is one response-flags byte plus the 2 random bytes. Any other length fails,
        // and the reply is carried in the exception.
        if (response.length != 3) {
            throw new STException(STException.STExceptionCode.CMD_FAILED, response);
        }

        // Remove first byte
        byte[] randomNumber = {response[1], response[2]};

        return randomNumber;
    }

    /**
     * Valid ids are 0 to 3, matching ST25TVC_NUMBER_OF_PASSWORDS. The kill password shares id 0
     * with the configuration password.
     */
    private boolean isPasswordNumberValid(int passwordNumber) {
        return ((passwordNumber >= 0) && (passwordNumber < ST25TVC_NUMBER_OF_PASSWORDS));
    }

    /**
     * Mask a password with a new random number read from the Tag.
     * The random number is kept for a later password write.
     *
     * @param password 4 or 8 bytes password
     * @param flag     Flag
     * @return the masked password
     * @throws STException
     */
    private byte[] updatePwd(byte[] password, byte flag) throws STException {
        // Validated before the random number is fetched, so a bad password costs no tag exchange.
        if (password == null) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if ((password.length != 4) && (password.length != 8)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // Kept in a field because writePassword reuses it. Each presentPassword, kill or
        // toggleUntraceableMode call replaces it, so the next writePassword masks with the most
        // recent one.
        mRandomNumber = getRandomNumber(flag);

        return updatePwd(mRandomNumber, password);
    }
    /* ------------------------------------------- */
    /*              PRIVATE METHODS                */
    /* ------------------------------------------- */

    /**
     * Mask a password with the given random number, repeated over the password length.
     *
     * @param randomNumber 2 bytes random number
     * @param password     4 or 8 bytes password
     * @return the masked password
     * @throws STException
     */
    private byte[] updatePwd(byte[] randomNumber, byte[] password) throws STException {
        // mRandomNumber is null until a password has been masked with a tag random number by
        // presentPassword, kill or toggleUntraceableMode. Calling writePassword before any of
        // these fails here with CMD_FAILED.
        if (randomNumber == null || randomNumber.length != 2) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        if (password == null) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if (password.length != 4 && password.length != 8) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // The 2-byte random number is repeated across the password: R0 R1 R0 R1 for 4 bytes, and
        // four times over for 8 bytes.
        byte[] expandedRandom = new byte[password.length];
        for (int i = 0; i < password.length / 2; i++) {
            expandedRandom[i * 2] = randomNumber[0];
            expandedRandom[i * 2 + 1] = randomNumber[1];
        }
        return xorWithMask(password, expandedRandom);
    }

    /**
     * Computes data XOR mask. The random bytes only hide the intermediate values and cancel out.
     *
     * @param data the data to cipher
     * @param mask the mask used to cipher the data
     * @return the masked data
     */
    private byte[] xorWithMask(byte[] data, byte[] mask) {
        int length = data.length;
        byte[] result = new byte[length];
        // Fresh random bytes on every call. They cancel out, so equal data and mask always give
        // equal output.
        byte[] random = alloc(length);

        // xor the data
        for (int i = 0; i < length; ++i) {
            // Each output byte ends up as data[i] XOR mask[i]. The random byte and the mirrored
            // mask byte XORed in here are XORed out again by the second loop. With data 11 22 33
            // 44 and mask AB CD AB CD the result is BA EF 98 89. The mask must be at least as long
            // as the data, since both mask[i] and mask[length - i - 1] are read.
            result[i] = (byte) (data[i] ^ random[i] ^ mask[length - i - 1]);
        }
        // This pass removes random[i] and mask[length - i - 1] and adds mask[i]. Changing either
        // loop on its own leaves random or mirrored mask bytes in the result.
        for (int i = length - 1; i >= 0; --i) {
            result[i] ^= (mask[length - i - 1] ^ mask[i] ^ random[i]);
        }
        return result;
    }

    /**
     * Allocate an byte array and fill it with random datas
     *
     * @param s the requested size
     * @return the byte array
     */
    private byte[] alloc(int s) {
        byte[] r = new byte[s];
        new Random().nextBytes(r);
        return r;
    }

    @Override
    public void presentPassword(int passwordNumber, byte[] password) throws STException {
        presentPassword(passwordNumber, password, mIso15693CustomCommand.getFlag());
    }

    /**
     * Present passwordNumber valuePassword To Check And Grant Access Rights.
     *
     * @param passwordNumber
     * @param password       raw password of length 4 or 8 bytes
     * @param flag           Flag
     * @throws STException
     */
    public void presentPassword(int passwordNumber, byte[] password, byte flag) throws STException {
        if (!isPasswordNumberValid(passwordNumber)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        byte[] pwd = updatePwd(password, flag);

        mIso15693CustomCommand.presentPwd((byte) passwordNumber, pwd, flag, getUid());
    }

    /**
     * Write a new passwordNumber value.
     * The new password is masked with the random number read at the last password presentation.
     *
     * @param passwordNumber
     * @param newPassword    raw password of 8 bytes for a 64-bit password, 4 bytes otherwise
     * @throws STException
     */
    @Override
    public void writePassword(int passwordNumber, byte[] newPassword) throws STException {
        if (!isPasswordNumberValid(passwordNumber)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        // Check password length
        if (newPassword == null) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // Only password 1 in a single-area layout is 64 bits (see getPasswordLength). This branch
        // therefore always has passwordNumber 1, the area 1 password id sent below.
        if (getPasswordLength(passwordNumber) == 64) {
            if (newPassword.length != 8) {
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }

            // No new random number is fetched here. The one stored by the last presentPassword,
            // kill or toggleUntraceableMode call is reused.
            byte[] pwd = updatePwd(mRandomNumber, newPassword);
            mIso15693CustomCommand.writePwd((byte) ST25TVC_AREA1_PASSWORD_ID, pwd);
        } else {
            if (newPassword.length != 4) {
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }

            byte[] pwd = updatePwd(mRandomNumber, newPassword);
            mIso15693CustomCommand.writePwd((byte) passwordNumber, pwd);
        }
    }

    /**
     * Get passwordNumber length in bits
     *
     * @param passwordNumber
     * @return the password length, in bits
     * @throws STException in case of error in parameter
     */
    @Override
    public int getPasswordLength(int passwordNumber) throws STException {
        if (!isPasswordNumberValid(passwordNumber)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        // Length is given in bits
        int passwordLength;

        // Passwords 0, 2 and 3 are always 32 bits. Password 1 is 64 bits only while area 1 covers
        // the whole memory. That depends on the area 1 END register, so this call can throw.
        if (passwordNumber != ST25TVC_AREA1_PASSWORD_ID) {
            passwordLength = 32;
        } else {
            if (getNumberOfAreas() == 1) {
                passwordLength = 64;
            } else {
                passwordLength = 32;
            }
        }
        return passwordLength;
    }

    @Override
    public int getAreaPasswordLength(int area) throws STException {
        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int passwordLength;

        if (area == 1) {
            passwordLength = getPasswordLength(ST25TVC_AREA1_PASSWORD_ID);
        } else if (area == 2) {
            passwordLength = getPasswordLength(ST25TVC_AREA2_PASSWORD_ID);
        } else {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        return passwordLength;
    }

    @Override
    public int getConfigurationPasswordNumber() {
        return ST25TVC_CONFIGURATION_PASSWORD_ID;
    }

    @Override
    public int getPasswordNumber(int area) throws STException {
        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (area == 1) {
            return ST25TVC_AREA1_PASSWORD_ID;
        } else if (area == 2) {
            return ST25TVC_AREA2_PASSWORD_ID;
        } else {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
    }

    /**
     * Set the password used for a specific area.
     *
     * @param area the area number
     * @param passwordNumber the password number
     * @throws STException in all cases as this method is not supported for this Type of Tag
     */
    @Override
    public void setPasswordNumber(int area, int passwordNumber) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public List<TagHelper.ReadWriteProtection> getPossibleReadWriteProtection(int area) throws STException {

        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        List<TagHelper.ReadWriteProtection> possibleReadWriteProtections = new ArrayList<TagHelper.ReadWriteProtection>();

        possibleReadWriteProtections.add(TagHelper.ReadWriteProtection.READABLE_AND_WRITABLE);
        possibleReadWriteProtections.add(TagHelper.ReadWriteProtection.READABLE_AND_WRITE_PROTECTED_BY_PWD);
        possibleReadWriteProtections.add(TagHelper.ReadWriteProtection.READ_AND_WRITE_PROTECTED_BY_PWD);
        possibleReadWriteProtections.add(TagHelper.ReadWriteProtection.READ_PROTECTED_BY_PWD_AND_WRITE_IMPOSSIBLE);

        return possibleReadWriteProtections;
    }

    @Override
    public TagHelper.ReadWriteProtection getReadWriteProtection(int area) throws STException {

        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        switch (area) {
            case 1:
                return mRegisterArea1Protection.getArea1ReadWriteProtection();
            case 2:
                return mRegisterArea2Protection.getArea2ReadWriteProtection();
            default:
                throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
        }
    }

    /**
     * Change RW protection status for the specified area.
     *
     * @param area special area number
     * @param protection new read/write right.
     * @throws STException
     */
    @Override
    public void setReadWriteProtection(int area, TagHelper.ReadWriteProtection protection) throws STException {
        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        switch (area) {
            case 1:
                mRegisterArea1Protection.setArea1ReadWriteProtection(protection);
                break;
            case 2:
                mRegisterArea2Protection.setArea2ReadWriteProtection(protection);
                break;
            default:
                throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
        }
    }

    /**
     * Change RW protection status for the specified area.
     *
     * @param area special area number
     * @param protection new read/write right.
     * @param password current configuration password.
     * @throws STException
     */
    @Override
    public void setReadWriteProtection(int area, TagHelper.ReadWriteProtection protection, byte[] password) throws STException {

        // Presents the configuration password (id 0) first, which also replaces the stored random
        // number.
        presentPassword(ST25TVC_CONFIGURATION_PASSWORD_ID, password);
        setReadWriteProtection(area, protection);
    }

    /**
     * Read specified configuration
     *
     * @param registerFeatureId id of the feature
     * @param registerParameterId id of the parameter inside the feature
     * @return the requested configuration
     * @throws STException in case of error
     */
    public byte[] readConfig(int registerFeatureId, int registerParameterId) throws STException {
        // Accepted feature ids are 0 to 8, plus 0xFE and 0xFF. The parameter id is not checked
        // here.
        if (registerFeatureId < 0 || ((registerFeatureId >= ST25TVC_MAX_FEATURE_ID) && (registerFeatureId != ST25TVC_FID_REGISTER_REV_NUMBER) && (registerFeatureId != ST25TVC_FID_REGISTER_LOCK))) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        return mIso15693CustomCommand.readConfig((byte) registerFeatureId, (byte) registerParameterId);
    }

    /**
     * Write specified configuration
     *
     * @param registerFeatureId id of the feature
     * @param registerParameterId id of the parameter inside the feature
     * @param value the value to set
     * @return the response of the Tag to the command
     * @throws STException in case of error in parameters
     */
    public byte writeConfig(int registerFeatureId, int registerParameterId, byte value) throws STException {
        // Same feature id rule as readConfig.
        if (registerFeatureId < 0 || ((registerFeatureId >= ST25TVC_MAX_FEATURE_ID) && (registerFeatureId != ST25TVC_FID_REGISTER_REV_NUMBER) && (registerFeatureId != ST25TVC_FID_REGISTER_LOCK))) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        return mIso15693CustomCommand.writeConfig((byte) registerFeatureId, (byte) registerParameterId, value);
    }

    /**
     * Write specified configuration
     *
     * @param registerFeatureId id of the feature
     * @param registerParameterId id of the parameter inside the feature
     * @param valueArray values to set
     * @return the response of the Tag to the command
     * @throws STException in case of error in parameters
     */
    public byte writeConfig(int registerFeatureId, int registerParameterId, byte[] valueArray) throws STException {
        // Same feature id rule as readConfig.
        if (registerFeatureId < 0 || ((registerFeatureId >= ST25TVC_MAX_FEATURE_ID) && (registerFeatureId != ST25TVC_FID_REGISTER_REV_NUMBER) && (registerFeatureId != ST25TVC_FID_REGISTER_LOCK))) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        return mIso15693CustomCommand.writeConfig((byte) registerFeatureId, (byte) registerParameterId, valueArray);
    }

    /**
     * Enable Untraceable mode. Not supported by this Tag.
     *
     * @param password the password needed to enable Untraceable mode
     * @throws STException in all cases
     */
    @Override
    public void enableUntraceableMode(byte[] password) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public void toggleUntraceableMode(byte[] password, byte flag) throws STException {
        // Masked with a new tag random number and sent under password id 3. This also replaces the
        // random number writePassword will use.
        byte[] pwd = updatePwd(password, flag);
        mIso15693CustomCommand.toggleUntraceableMode(pwd, ST25TVC_UNTRACEABLE_MODE_PASSWORD_ID, flag, getUid());
    }

    /**
     * Returns the current Untraceable mode policy.
     */
    @Override
    public UntraceableModeInterface.UntraceableModePolicy getUntraceableModePolicy() throws STException {

        if (mRegisterPrivacyConfiguration.isUntraceableInventoryDisabled()) {
            return UntraceableModeInterface.UntraceableModePolicy.SILENT_MODE;
        } else {
            return UntraceableModeInterface.UntraceableModePolicy.RESPONSIVE_MODE;
        }
    }

    /**
     * Set Untraceable mode policy (responsive or silent)
     */
    @Override
    public void setUntraceableModePolicy(UntraceableModeInterface.UntraceableModePolicy mode) throws STException {

        // A null mode throws NullPointerException from the switch; other values not listed are
        // ignored.
        switch (mode) {
            case SILENT_MODE:
                mRegisterPrivacyConfiguration.disableUntraceableInventory(true);
                break;

            case RESPONSIVE_MODE:
                mRegisterPrivacyConfiguration.disableUntraceableInventory(false);
                break;

            default:
                break;
        }
    }

    /**
     * Get the default setting of the Untraceable mode.
     *
     * @return the Untraceable mode default setting
     */
    @Override
    public UntraceableModeInterface.UntraceableModeDefaultSettings getUntraceableModeDefaultSettings() throws STException {
        return mRegisterPrivacyConfiguration.getUntraceableModeDefaultSetting();
    }

    /**
     * Set the default setting of the Untraceable mode.
     *
     * @param mode the Untraceable mode default setting
     */
    @Override
    public void setUntraceableModeDefaultSettings(UntraceableModeInterface.UntraceableModeDefaultSettings mode) throws STException {
        mRegisterPrivacyConfiguration.setUntraceableModeDefaultSetting(mode);
    }

    /* ------------------------------------------- */
    /*         FEATURE CONFIGURATION               */
    /* ------------------------------------------- */

    /**
     * Get the configuration of the kill feature of the Tag
     *
     * @return true if the kill feature is enabled, false otherwise
     * @throws STException in case of error
     */
    public boolean isKillFeatureEnabled() throws STException {
        return !mRegisterPrivacyConfiguration.isKillDisabled();
    }

    /**
     * Enable or disable the kill feature capability of the tag
     *
     * @throws STException in case of error
     */
    public void enableKillFeature(boolean isKillFeaturedEnabled) throws STException {
        mRegisterPrivacyConfiguration.disableKill(!isKillFeaturedEnabled);
    }

    /**
     * Returns the Privacy configuration register
     *
     * @return the Register Privacy Configuration
     */
    public ST25TVCRegisterPrivacyConfiguration getRegisterPrivacyConfiguration() {
        return mRegisterPrivacyConfiguration;
    }

    /* ------------------------------------------- */
    /*         AREA MANAGEMENT                     */
    /* ------------------------------------------- */

    /**
     * Returns the maximum number of areas that this Tag can have.
     *
     * @return 2 for ST25TVC
     */
    @Override
    public int getMaxNumberOfAreas() {
        return 2;
    }

    /**
     * Returns the number of active areas that the Tag current has.
     *
     * @return 1 or 2 for ST25TVC
     * @throws STException in case of error
     */
    @Override
    public int getNumberOfAreas() throws STException {
        if (isMemoryConfiguredInSingleArea())
            return 1; // only first area used
        else
            return 2; // 2 areas used
    }

    /**
     * Not supported for this type of Tag
     *
     * @param nbOfAreas the number of areas to set
     * @throws STException in all cases
     */
    @Override
    public void setNumberOfAreas(int nbOfAreas) throws STException {
        // The area count follows the area 1 END register; it changes through setArea1EndValue.
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Returns the size of the area in bytes.
     *
     * @param area number of the area, from 1 up to getNumberOfAreas()
     * @return size of the area
     * @throws STException in case of error
     */
    @Override
    public int getAreaSizeInBytes(int area) throws STException {
        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int areaSize;
        // In the single-area layout, every valid area number reports the whole memory size.
        if (isMemoryConfiguredInSingleArea()) {
            areaSize = getMemSizeInBytes();
        } else if (area == 1) {
            // Area 1 runs through the clamped END block inclusive: END 15 gives (15 + 1) * 4 = 64
            // bytes.
            areaSize = (getClampedArea1EndValue() + 1) * 4;
        } else {
            // Area 2 is the remainder: with 256 bytes and END 15 it is 256 - 64 = 192 bytes.
            areaSize = getMemSizeInBytes() - getAreaSizeInBytes(1);
        }

        return areaSize;
    }

    /**
     * Check that all the memory is configured to be under the Area 1.
     * (only a one area configuration)
     *
     * @return true if all the memory is configured under the Area 1
     * @throws STException in case of error
     */
    public boolean isMemoryConfiguredInSingleArea() throws STException {
        int area1EndValue = getClampedArea1EndValue();
        int memSizeInBlocks = getNumberOfBlocks();
        // END beyond the last block is clamped first, so it also counts as one area. With 64
        // blocks, END 63 and END 0xFF both give true.
        return area1EndValue == (memSizeInBlocks - 1);
    }

    /**
     * Returns the start of the area in blocks.
     * <p>
     * For area 1, the start of a Tag is always block 0.
     *
     * @param area number of the area, from 1 up to getNumberOfAreas()
     * @return start address of the area (in blocks)
     * @throws STException in case of error
     */
    @Override
    public int getAreaOffsetInBlocks(int area) throws STException {
        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int offsetInBlocks;
        if (area == 2) {
            // Area 2 starts right after area 1: 64 bytes / 4 = block 16.
            offsetInBlocks = getAreaSizeInBytes(1) / getBlockSizeInBytes();
        } else {
            offsetInBlocks = 0;
        }
        return offsetInBlocks;
    }

    /**
     * Returns the start of the area in bytes.
     * <p>
     * For area 1, the start of the tag is always block 0.
     *
     * @param area number of the area, from 1 up to getNumberOfAreas()
     * @return start address of the area (in bytes)
     * @throws STException in case of error
     */
    @Override
    public int getAreaOffsetInBytes(int area) throws STException {
        if (!isAreaNumberValid(area)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        return getAreaOffsetInBlocks(area) * getBlockSizeInBytes();
    }

    /**
     * Get the area number from a byte address
     *
     * @param address an address inside the area.
     * @return the area value
     * @throws STException in case of address out of range
     */
    @Override
    public int getAreaFromByteAddress(int address) throws STException {
        int memSizeInBytes = getMemSizeInBytes();
        if (address < 0 || address >= memSizeInBytes) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (getNumberOfAreas() == 1) {
            return 1;
        }

        // Addresses below area 2's first byte belong to area 1. With area 2 at block 16, byte 63
        // is area 1 and byte 64 is area 2.
        if (address < (getAreaOffsetInBlocks(2) * getBlockSizeInBytes())) {
            return 1;
        }

        return 2;
    }

    /* ------------------------ */
    /*         AREA 1           */
    /* ------------------------ */

    /**
     * Returns the Area1 end register
     *
     * @return the Register Area1 End configuration
     */
    public ST25TVCRegisterArea1EndBlock getRegisterEndArea1() {
        return mRegisterArea1EndBlock;
    }

    /**
     * Get the END value of Area 1.
     * This address is expressed in block (4 bytes).
     *
     * @return the value of END Area 1 address
     * @throws STException in case of error
     */
    public int getArea1EndValue() throws STException {
        return mRegisterArea1EndBlock.getEndArea1();
    }

    /**
     * Get the END value of Area 1 clamped to the last existing block.
     * This address is expressed in block (4 bytes).
     *
     * @return the value of END Area 1 address
     * @throws STException in case of error
     */
    public int getClampedArea1EndValue() throws STException {
        int area1EndValue = getArea1EndValue();
        int memSizeInBlocks = getNumberOfBlocks();
        int maxArea1EndValue = memSizeInBlocks - 1;
        // getArea1EndValue returns the raw register value; this limits it to the last block. With
        // 64 blocks, an END of 0xFF becomes 63.
        if (area1EndValue > maxArea1EndValue) {
            area1EndValue = maxArea1EndValue;
            STLog.i("area1EndValue clamped to " + String.format(": 0x%x", maxArea1EndValue));
        }

        return area1EndValue;
    }

    /**
     * Set the END value of Area 1 block
     *
     * @param endOfArea1 end address of area 1 (in block - 4 bytes).
     *                   Address of the beginning of area is 0.
     * @throws STException in case of error in parameter
     */
    public void setArea1EndValue(byte endOfArea1) throws STException {
        // Unsigned conversion, so 0x80 to 0xFF mean blocks 128 to 255 rather than negative
        // numbers.
        int endA1 = Helper.convertByteToUnsignedInt(endOfArea1);

        STLog.i("Current endOfArea1 : " + String.format("%02x", getRegisterEndArea1().getRegisterValue()).toUpperCase());
        STLog.i("New endOfArea1 : " + Helper.convertByteToHexString(endOfArea1));

        // END must name an existing block. END equal to the block count minus 1 makes area 1 the
        // whole memory.
        if (endA1 >= getNumberOfBlocks()) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        getRegisterEndArea1().setRegisterValue(endA1);
    }

    /* ------------------------ */
    /*         KILL Feature     */
    /* ------------------------ */

    /**
     * The Kill command irreversibly destroys the Tag.
     *
     * @param killPassword 4 bytes long password as saved in the Tag
     * @return (byte) the detailed information on the Command execution with errorcode manages
     * @throws STException in case of error Tag timeout
     */
    @Override
    public byte kill(byte[] killPassword) throws STException {
        // Masked with a new random number, which also replaces the one writePassword will use.
        byte[] pwd = updatePwd(killPassword, mIso15693CustomCommand.getFlag());
        return mIso15693CustomCommand.kill(pwd);
    }

    /**
     * Write the Kill password.
     *
     * @param newKillPassword 4 bytes long password to replace the current Kill password on the Tag
     * @return (byte) the detailed information on the Command execution with errorcode manages
     * @throws STException in case of error from Tag
     */
    @Override
    public byte writeKill(byte[] newKillPassword) throws STException {
        // Unlike kill, the new password is passed on as given, with no masking and no local length
        // check.
        return mIso15693CustomCommand.writeKill(newKillPassword);
    }

    /**
     * Lock the Kill feature. Not supported by this Tag.
     *
     * @throws STException in all cases
     */
    @Override
    public byte lockKill() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /* ------------------------------- */
    /* ISO 15693 Inventory Initiated */
    /* ------------------------------- */

    /**
     * Initiate command.
     *
     * @param flag the flag value selection
     * @throws STException in case of error on the command
     */
    public byte[] initiate(byte flag) throws STException {
        return mIso15693CustomCommand.initiate(flag);
    }

    /**
     * Inventory Initiated command.
     * Use this command if an Initiate Session has already occurred.
     *
     * @param flag the flag value selection
     * @throws STException in case of error on the command
     */
    public byte[] inventoryInitiated(byte flag) throws STException {
        return mIso15693CustomCommand.inventoryInitiated(flag);
    }

    /**
     * Inventory Initiated command with a mask to filter.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @throws STException in case of error on the command
     */
    public byte[] inventoryInitiated(byte flag, byte maskLength, byte[] maskValue) throws STException {
        return mIso15693CustomCommand.inventoryInitiated(flag, maskLength, maskValue);
    }

    /**
     * Inventory Initiated command with a mask to filter and an AFI value.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @param afiField  the afi value to request (#AFI). Must be within 0x00 and 0xFF
     * @throws STException in case of error on the command
     */
    public byte[] inventoryInitiated(byte flag, byte maskLength, byte[] maskValue, byte afiField) throws STException {
        return mIso15693CustomCommand.inventoryInitiated(flag, maskLength, maskValue, afiField);
    }

    /* --------------------------------------- */
    /* ISO 15693 Fast Commands */
    /* --------------------------------------- */

    /**
     * Fast Initiate command. Not supported by this Tag.
     *
     * @param flag the flag value selection
     * @throws STException in all cases
     */
    public byte[] fastInitiate(byte flag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Fast Inventory Initiated command. Not supported by this Tag.
     *
     * @param flag the flag value selection
     * @throws STException in all cases
     */
    public byte[] fastInventoryInitiated(byte flag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Fast Inventory Initiated command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @throws STException in all cases
     */
    public byte[] fastInventoryInitiated(byte flag, byte maskLength, byte[] maskValue) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Fast Inventory Initiated command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @param afiField  the afi value to request (#AFI). Must be within 0x00 and 0xFF
     * @throws STException in all cases
     */
    public byte[] fastInventoryInitiated(byte flag, byte maskLength, byte[] maskValue, byte afiField) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /* -------------------------------------- */
    /* ISO 15693 Inventory and read            */
    /* -------------------------------------- */

    /**
     * Inventory + Read command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param blockAddress the starting block address to read
     * @param nbrOfBlocks the number of block to read
     * @throws STException in all cases
     */
    public byte[] inventoryRead(byte flag, byte blockAddress, byte nbrOfBlocks) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Inventory + Read command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @param blockAddress the starting block address to read
     * @param nbrOfBlocks the number of block to read
     * @throws STException in all cases
     */
    public byte[] inventoryRead(byte flag, byte maskLength, byte[] maskValue, byte blockAddress, byte nbrOfBlocks) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Inventory + Read command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @param afiField  the afi value to request (#AFI). Must be within 0x00 and 0xFF
     * @param blockAddress the starting block address to read
     * @param nbrOfBlocks the number of block to read
     * @throws STException in all cases
     */
    public byte[] inventoryRead(byte flag, byte maskLength, byte[] maskValue, byte afiField, byte blockAddress, byte nbrOfBlocks) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /* --------------------------------------- */
    /* ISO 15693 Fast Inventory and Read Commands */
    /* --------------------------------------- */

    /**
     * Fast Inventory + Read command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param blockAddress the starting block address to read
     * @param nbrOfBlocks the number of block to read
     * @throws STException in all cases
     */
    public byte[] fastInventoryRead(byte flag, byte blockAddress, byte nbrOfBlocks) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Fast Inventory + Read command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @param blockAddress the starting block address to read
     * @param nbrOfBlocks the number of block to read
     * @throws STException in all cases
     */
    public byte[] fastInventoryRead(byte flag, byte maskLength, byte[] maskValue, byte blockAddress, byte nbrOfBlocks) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Fast Inventory + Read command. Not supported by this Tag.
     *
     * @param flag      the flag value selection
     * @param maskLength mask length to be applied on the value to filter
     * @param maskValue value to apply on the filter request
     * @param afiField  the afi value to request (#AFI). Must be within 0x00 and 0xFF
     * @param blockAddress the starting block address to read
     * @param nbrOfBlocks the number of block to read
     * @throws STException in all cases
     */
    public byte[] fastInventoryRead(byte flag, byte maskLength, byte[] maskValue, byte afiField, byte blockAddress, byte nbrOfBlocks) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Get the tag UID saved in memory configuration.
     *
     * @return the UID saved in memory configuration
     * @throws STException
     */
    public byte[] getUidConfigurationValue() throws STException {
        byte[] uidValue = null;

        // expected response length of the UID configuration read
        getReaderInterface().setTagResponseLengthInBytes(8);
        // get the UID configuration
        byte[] response = mIso15693CustomCommand.readConfig((byte) ST25TVC_FID_REGISTER_REV_NUMBER, (byte) ST25TVC_PID_REGISTER_UUID);
        // Discard first byte of the response which is only the config register status
        if (response.length > 1) {
            uidValue = new byte[response.length - 1];
            System.arraycopy(response, 1, uidValue, 0, uidValue.length);
        }

        // With a reply of one byte or fewer, uidValue is still null when it is passed on here.
        return Helper.reverseByteArray(uidValue);
    }

    public String getUidConfigurationValueString() throws STException {
        return Helper.convertByteArrayToHexString(getUidConfigurationValue());
    }

    /* ------------------------ */
    /*         Signature features */
    /* ------------------------ */
    @Override
    public byte getKeyIdNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }

    @Override
    public boolean isSignatureOkNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }

    @Override
    public byte[] readSignatureNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }

    @Override
    public String getDecodedCertificateNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }

    // ---------------------- Registers management ---------------------------- //

    /**
     * List of all static registers for this type of Tag.
     *
     * @return the list of static registers
     */
    @Override
    public List<STRegister> getRegisterList() {
        // A new list on every call, in key order; changing it does not affect the map.
        return new ArrayList<>(mST25TvcRegisterMap.values());
    }

    /**
     * List of all dynamic registers for this type of Tag.
     * No dynamic registers for this type of Tag
     *
     * @return an empty list
     */
    @Override
    public List<STRegister> getDynamicRegisterList() {
        return Collections.emptyList();
    }

    @Override
    public STRegister getRegister(int registerAddress) {
        // Always null. Registers of this tag are looked up by feature and parameter id, see
        // getRegister(int, int).
        return null;
    }

    /**
     * Finds and return the STRegister for the given register address.
     *
     * @param fid feature id
     * @param pid parameter id
     * @return the STRegister instance. null if not found.
     */
    public STRegister getRegister(int fid, int pid) {
        // Same key as the map: fid 4 and pid 3 give 0x0403, the custom message LSB register.
        // Tamper keys return null when tamper detection is unsupported.
        int registerAddress = (fid << 8) + pid;
        return mST25TvcRegisterMap.get(registerAddress);
    }

    /**
     * Refresh the registers status.
     * Invalidate the register cache and re-read the register value from the RFID Tag.
     *
     * @throws STException in case of error
     */
    public void refreshRegistersStatus() throws STException {
        // One tag read per mapped register. The first failure stops the loop, and the registers
        // after it are not invalidated.
        for(Map.Entry<Integer, STRegister> entry : mST25TvcRegisterMap.entrySet()) {
            entry.getValue().invalidateCache();
            entry.getValue().getRegisterValue();
        }
    }

    // ---------------------- AndefConfiguration ---------------------------- //

    /**
     * Set ANDEF Separator
     *
     * @param andefSeparator : Set the ANDEF string separator
     * @throws STException
     */
    @Override
    public void setAndefSeparator(String andefSeparator) throws STException {
        // Exactly one character. A null separator throws NullPointerException from length().
        if (andefSeparator.length() != 1)
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);

        byte separatorByte = (byte) Helper.convertAsciiStringToReversedHexValue(andefSeparator);

        mRegisterAndefSeparator.setAndefSeparator(separatorByte);
    }

    /**
     * Get ANDEF Separator
     *
     * @throws STException
     */
    @Override
    public String getAndefSeparator() throws STException {
        byte separator = mRegisterAndefSeparator.getAndefSeparator();
        return Helper.convertHexByteToAsciiString(separator);
    }

    public void setAndefCustomMsg(String msg) throws STException {
        // Exactly 8 characters are required; shorter text is not padded.
        if (msg == null || msg.length() != 8)
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);

        // Characters 0 to 3 go to the LSB register and 4 to 7 to the MSB register.
        // getAndefCustomMsg joins LSB then MSB, so the first four characters come back first.
        String part1 = msg.substring(0, 4);
        int part1Value = Helper.convertAsciiStringToReversedHexValue(part1);
        mRegisterAndefCustomLsb.setAndefCustMsg(part1Value);

        String part2 = msg.substring(4, 8);
        int part2Value = Helper.convertAsciiStringToReversedHexValue(part2);
        mRegisterAndefCustomMsb.setAndefCustMsg(part2Value);
    }

    public String getAndefCustomMsg() throws STException {
        return getAndefCustomMsgLsb() + getAndefCustomMsgMsb();
    }

    public String getAndefCustomMsgLsb() throws STException {
        return Helper.convertHexValueToReversedAsciiString(mRegisterAndefCustomLsb.getAndefCustMsg(), 4);
    }

    public String getAndefCustomMsgMsb() throws STException {
        return Helper.convertHexValueToReversedAsciiString(mRegisterAndefCustomMsb.getAndefCustMsg(), 4);
    }

    public ST25TVCRegisterAndefConfiguration getRegisterAndefConfiguration() {
        return mRegisterAndefConfiguration;
    }

    /**
     * Return true if the UID is part of the ANDEF string
     *
     * @throws STException
     */
    @Override
    public boolean isAndefUidEnabled() throws STException {
        return mRegisterAndefConfiguration.isUidEnabled();
    }

    @Override
    public void enableAndefUid(boolean andefUIDAppended) throws STException {
        mRegisterAndefConfiguration.enableUid(andefUIDAppended);
    }

    /**
     * Return true if the custom message is part of the ANDEF string
     *
     * @throws STException
     */
    public boolean isAndefCustomMsgEnabled() throws STException {
        return mRegisterAndefConfiguration.isCustomMsgEnabled();
    }

    public void enableAndefCustomMsg(boolean isAndefCustomMsgEnabled) throws STException {
        mRegisterAndefConfiguration.enableCustomMsg(isAndefCustomMsgEnabled);
    }

    /**
     * Return true if the Unique Tap Code is part of the ANDEF string
     *
     * @return true if Andef String will contain Unique Tap Code false otherwise.
     * @throws STException
     */
    public boolean isAndefUniqueTapCodeEnabled() throws STException {
        return mRegisterAndefConfiguration.isUniqueTapCodeEnabled();
    }

    public void enableAndefUniqueTapCode(boolean isAndefUniqueTapCodeEnabled) throws STException {
        mRegisterAndefConfiguration.enableUniqueTapCode(isAndefUniqueTapCodeEnabled);
    }

    /**
     * Return true if the Tamper Detect status (Event status + Loop status) is part of the ANDEF string.
     * Always false when tamper detection is not supported.
     *
     * @return true if Andef String will contain Tamper status false otherwise.
     * @throws STException
     */
    public boolean isAndefTamperDetectMsgEnabled() throws STException {
        // Short-circuits when tamper detection is unsupported. The configuration bit is then not
        // read, and the tamper part is left out of the ANDEF string and the separator rules.
        return isTamperDetectSupported() && mRegisterAndefConfiguration.isTamperDetectMsgEnabled();
    }

    public void enableAndefTamperDetectMsg(boolean isAndefTdMsgEnabled) throws STException {
        mRegisterAndefConfiguration.enableTamperDetection(isAndefTdMsgEnabled);
    }


    /**
     * Return true if separators are inserted between the parts of the ANDEF string
     *
     * @throws STException
     */
    @Override
    public boolean isAndefSeparatorEnabled() throws STException {
        return mRegisterAndefConfiguration.isSeparatorEnabled();
    }

    @Override
    public void enableAndefSeparator(boolean andefSeparatorAppended) throws STException {
        mRegisterAndefConfiguration.enableSeparator(andefSeparatorAppended);
    }

    /**
     * Set ANDEF pointer block address
     *
     * @param andefBlockAddress The ANDEF start pointer block address (1 block = 4 Bytes)
     * @throws STException
     */
    public void setAndefBlockAddress(byte andefBlockAddress) throws STException {
        mRegisterAndefConfiguration.setBlockAddress(andefBlockAddress);
    }

    /**
     * Get ANDEF pointer block address
     *
     * @return : The ANDEF start pointer block address (1 block = 4 Bytes)
     * @throws STException
     */
    public byte getAndefBlockAddress() throws STException {
        return mRegisterAndefConfiguration.getBlockAddress();
    }

    /**
     * Set ANDEF pointer byte offset inside the block address
     *
     * @param andefByteOffset The ANDEF start pointer byte offset inside the block address
     * @throws STException
     */
    public void setAndefByteOffsetInsideBlock(byte andefByteOffset) throws STException {
        mRegisterAndefConfiguration.setByteOffset(andefByteOffset);
    }

    /**
     * Get ANDEF pointer byte offset inside the block address
     *
     * @return the ANDEF start pointer byte offset inside the block address
     * @throws STException
     */
    public byte getAndefByteOffsetInsideBlock() throws STException {
        return mRegisterAndefConfiguration.getByteOffset();
    }

    /**
     * Set the start address of ANDEF message in bytes
     *
     * @param andefStartAddressInBytes : the start address in byte
     * @throws STException
     */
    @Override
    public void setAndefStartAddressInBytes(int andefStartAddressInBytes) throws STException {
        mRegisterAndefConfiguration.setStartAddressInBytes(andefStartAddressInBytes);
    }

    /**
     * Get the start address of ANDEF message in bytes
     *
     * @return the start address in byte
     * @throws STException
     */
    @Override
    public int getAndefStartAddressInBytes() throws STException {
        return mRegisterAndefConfiguration.getStartAddressInBytes();
    }

    // ---------------------- AndefEnable ---------------------------- //

    public ST25TVCRegisterAndefEnable getRegisterAndefEnable() {
        return mRegisterAndefEnable;
    }

    /**
     * Return true if the ANDEF is enabled, false otherwise.
     *
     * @return enabled or not.
     * @throws STException
     */
    @Override
    public boolean isAndefEnabled() throws STException {
        return mRegisterAndefEnable.isAndefEnabled();
    }

    /**
     * Enable or Disable the ANDEF feature
     *
     * @param andefEnabled : enable (true) or disable (false) the ANDEF feature
     * @throws STException
     */
    @Override
    public void enableAndef(boolean andefEnabled) throws STException {
        mRegisterAndefEnable.enableAndef(andefEnabled);
    }

    public ST25TVCRegisterUniqueTapCodeEnable getRegisterUniqueTapCodeConfiguration() {
        return mRegisterUniqueTapCodeEnable;
    }

    /**
     * Return true if the unique tap code checking is enabled, false otherwise
     *
     * @return enable or not
     * @throws STException
     */
    public boolean isUniqueTapCodeEnabled() throws STException {
        return mRegisterUniqueTapCodeEnable.isUniqueTapCodeEnabled();
    }

    /**
     * Enable or disable the Unique tap code checking
     *
     * @param enableUniqueTapCode : enable (true) or disable (false) the Unique tap code feature
     * @throws STException
     */
    public void enableUniqueTapCode(boolean enableUniqueTapCode) throws STException {
        mRegisterUniqueTapCodeEnable.enableUniqueTapCode(enableUniqueTapCode);
    }

    public ST25TVCRegisterUniqueTapCodeValue getRegisterUniqueTapCodeValue() {
        return mRegisterUniqueTapCodeValue;
    }

    public String getUniqueTapCodeString() throws STException {
        // The cache is dropped so each call reads the current tap code from the tag.
        mRegisterUniqueTapCodeValue.invalidateCache();

        // The value is taken as 3 bytes, matching ST25TVC_REGISTER_UNIQUE_TAP_CODE_READ_LENGTH,
        // and reversed before ASCII conversion.
        byte[] uniqueTapCodeBytes = Helper.convertIntTo3BytesHexaFormat(mRegisterUniqueTapCodeValue.getUniqueTapCodeValue());

        return Helper.convertHexByteArrayToAsciiString(Helper.reverseByteArray(uniqueTapCodeBytes));
    }

    public ST25TVCRegisterTamperDetectEventUpdateEnable getRegisterTamperDetectEventUpdateEnable() {
        return mRegisterTdEventUpdateEnable;
    }

    public boolean isTamperDetectEventUpdateEnabled() throws STException {
        // Same short-circuit: unsupported tamper detection reports false without reading the
        // register.
        return isTamperDetectSupported() && mRegisterTdEventUpdateEnable.isTamperEventUpdateEnabled();
    }

    public void setTamperDetectEventUpdateEnable(boolean tdEventUpdateEnable) throws STException {
        mRegisterTdEventUpdateEnable.enableTamperEventUpdate(tdEventUpdateEnable);
    }

    public ST25TVCRegisterTamperDetectOpenMsgConfiguration getRegisterTamperDetectOpenMsgConfiguration() {
        return mRegisterTdOpenMsgConfiguration;
    }

    public String getTamperDetectOpenMsg() throws STException {
        byte openMsg = mRegisterTdOpenMsgConfiguration.getTdOpenMsg();

        // Masking with 0xFF turns the signed byte into 0 to 255 before conversion.
        return Helper.convertHexValueToReversedAsciiString(openMsg & 0xFF, 1);
    }


    public void setTamperDetectOpenMsg(String characterToDisplay) throws STException {
        // Open and short messages are one character; reseal, unseal and seal messages are two.
        if (characterToDisplay.length() != 1) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        byte openMsg = (byte) Helper.convertAsciiStringToReversedHexValue(characterToDisplay);
        mRegisterTdOpenMsgConfiguration.setTdOpenMsg(openMsg);
    }

    public ST25TVCRegisterTamperDetectShortMsgConfiguration getRegisterTamperDetectdShortMsgConfiguration() {
        return mRegisterTdShortMsgConfiguration;
    }

    public String getTamperDetectShortMsg() throws STException {
        byte shortMsg = mRegisterTdShortMsgConfiguration.getTdShortMsg();

        return Helper.convertHexValueToReversedAsciiString(shortMsg & 0xFF, 1);
    }


    public void setTamperDetectShortMsg(String characterToDisplay) throws STException {
        if (characterToDisplay.length() != 1) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        byte shortMsg = (byte) Helper.convertAsciiStringToReversedHexValue(characterToDisplay);
        mRegisterTdShortMsgConfiguration.setTdShortMsg(shortMsg);
    }

    public ST25TVCRegisterTamperDetectResealMsgConfiguration getRegisterTamperDetectResealMsgConfiguration() {
        return mRegisterTdResealMsgConfiguration;
    }

    public String getTamperDetectResealMsg() throws STException {

        return Helper.convertHexValueToReversedAsciiString(mRegisterTdResealMsgConfiguration.getTdResealMsg(), 2);
    }


    public void setTamperDetectResealMsg(String charactersToDisplay) throws STException {
        if (charactersToDisplay.length() != 2) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int val = Helper.convertAsciiStringToReversedHexValue(charactersToDisplay);

        mRegisterTdResealMsgConfiguration.setTdResealMsg(val);
    }

    public ST25TVCRegisterTamperDetectUnsealMsgConfiguration getRegisterTamperDetectUnsealMsgConfiguration() {
        return mRegisterTdUnsealMsgConfiguration;
    }

    public String getTamperDetectUnsealMsg() throws STException {
        return Helper.convertHexValueToReversedAsciiString(mRegisterTdUnsealMsgConfiguration.getTdUnsealMsg(), 2);
    }


    public void setTamperDetectUnsealMsg(String charactersToDisplay) throws STException {
        if (charactersToDisplay.length() != 2) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int val = Helper.convertAsciiStringToReversedHexValue(charactersToDisplay);

        mRegisterTdUnsealMsgConfiguration.setTdUnsealMsg(val);
    }

    public ST25TVCRegisterTamperDetectSealMsgConfiguration getRegisterTamperDetectSealMsgConfiguration() {
        return mRegisterTdSealMsgConfiguration;
    }


    public String getTamperDetectSealMsg() throws STException {

        return Helper.convertHexValueToReversedAsciiString(mRegisterTdSealMsgConfiguration.getTdSealMsg(), 2);
    }


    public void setTamperDetectSealMsg(String charactersToDisplay) throws STException {
        if (charactersToDisplay.length() != 2) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int val = Helper.convertAsciiStringToReversedHexValue(charactersToDisplay);

        mRegisterTdSealMsgConfiguration.setTdSealMsg(val);
    }

    public ST25TVCRegisterTamperDetectStatus getRegisterTamperDetectStatus() {
        return mRegisterTdStatus;
    }

    public byte getTamperDetectLoopStatus() throws STException {
        return mRegisterTdStatus.getTamperDetectLoopStatus();
    }

    public String getTamperDetectLoopStatusString() throws STException {
        // The cache is dropped so each call reads the tag. getAndefString calls this and
        // getTamperDetectEventStatusString, so the status is read twice.
        mRegisterTdStatus.invalidateCache();

        byte loopStatus = mRegisterTdStatus.getTamperDetectLoopStatus();

        return Helper.convertHexByteToAsciiString(loopStatus);
    }

    public int getTamperDetectEventStatus() throws STException {
        return mRegisterTdStatus.getTamperDetectEventStatus();
    }

    public String getTamperDetectEventStatusString() throws STException {
        // The cache is dropped so each call reads the event status from the tag.
        mRegisterTdStatus.invalidateCache();

        return Helper.convertHexValueToReversedAsciiString(mRegisterTdStatus.getTamperDetectEventStatus(), 2);
    }

    public boolean isTamperDetectSupported() {
        // Until a probe gives a definite answer, every call costs another tag read.
        if (!mIsTamperDetectStatusAvailable) {
            checkTamperDetectStatus();
        }
        return mIsTamperDetectSupported;
    }

    /**
     * Probes by reading the tamper status. Success marks the feature supported,
     * ISO15693_BLOCK_NOT_AVAILABLE marks it unsupported, and any other error leaves both flags
     * unchanged, so the probe runs again at the next isTamperDetectSupported call.
     */
    private void checkTamperDetectStatus() {
        try {
            getTamperDetectLoopStatus();
            mIsTamperDetectSupported = true;
            mIsTamperDetectStatusAvailable = true;
        } catch(STException e) {
            switch (e.getError()) {
                case ISO15693_BLOCK_NOT_AVAILABLE:
                    mIsTamperDetectSupported = false;
                    mIsTamperDetectStatusAvailable = true;
                break;
                default:
                    e.printStackTrace();
                break;
            }
        }
    }

    public ST25TVCRegisterRevisionNumber getRegisterRevNumber() {
        return mRegisterRevNumber;
    }

    public int getRevNumber() throws STException {
        return mRegisterRevNumber.getRevisionNumber();
    }

    public ST25TVCRegisterLockConfiguration getLockConfigurationRegister() {
        return mRegisterLockConfiguration;
    }

    public boolean isAfiProtectionConfigurationLocked() throws STException {
        return mRegisterLockConfiguration.isAfiProtectionConfLocked();
    }

    public void lockAfiSecConfiguration() throws STException {
        mRegisterLockConfiguration.lockAfiProtectionConf();
    }

    public boolean isPrivConfigurationLocked() throws STException {
        return mRegisterLockConfiguration.isPrivConfLocked();
    }

    public void lockPrivConfiguration() throws STException {
        mRegisterLockConfiguration.lockPrivConf();
    }

    public boolean isAndefConfigurationLocked() throws STException {
        return mRegisterLockConfiguration.isAndefConfLocked();
    }

    public void lockAndefConfiguration() throws STException {
        mRegisterLockConfiguration.lockAndefConf();
    }

    public boolean isTamperDetectConfigurationLocked() throws STException {
        return mRegisterLockConfiguration.isTdConfLocked();
    }

    public void lockTamperDetectConfiguration() throws STException {
        mRegisterLockConfiguration.lockTdConf();
    }

    public boolean isUniqueTapCodeConfigurationLocked() throws STException {
        return mRegisterLockConfiguration.isUniqueTapCodeConfLocked();
    }

    public void lockUniqueTapCodeConfiguration() throws STException {
        mRegisterLockConfiguration.lockUniqueTapCodeConf();
    }

    public boolean isArea2ConfigurationLocked() throws STException {
        return mRegisterLockConfiguration.isArea2ConfLocked();
    }

    public void lockArea2Configuration() throws STException {
        mRegisterLockConfiguration.lockArea2Conf();
    }

    public boolean isArea1ConfigurationLocked() throws STException {
        return mRegisterLockConfiguration.isArea1ConfLocked();
    }

    public void lockArea1Configuration() throws STException {
        mRegisterLockConfiguration.lockArea1Conf();
    }

    public boolean isFeatureLocked(int fid) throws STException {
        int  lockConfigurationRegisterValue = mRegisterLockConfiguration.getRegisterValue();
        // Bit fid of the lock register is the lock flag for that feature: a register value of 0x05
        // locks features 0 and 2.
        boolean isFidLocked = ((lockConfigurationRegisterValue >> fid) & 0x01) == 1;

        return isFidLocked;
    }


    public boolean isAfiWriteProtected() throws STException {
        return mRegisterAfiProtection.isAfiProtected();
    }

    public void setAfiWriteProtected(boolean afiWriteProtected) throws STException {
        mRegisterAfiProtection.setAfiProtected(afiWriteProtected);
    }

    public void addConfigurationChangeListener(ST25TVCTag.ConfigurationChangeListener newListener) {
        mListenerList.add(newListener);
    }

    private void configurationHasChanged() {
        STLog.i("Tag's configuration has changed");
        notifyListeners();
    }

    protected void notifyListeners() {
        // Listeners run synchronously on the thread that changed the register; a listener cannot
        // be removed once added.
        for (ST25TVCTag.ConfigurationChangeListener listener : mListenerList) {
            listener.configurationChanged();
        }
    }

    public interface ConfigurationChangeListener {
        void configurationChanged();
    }

}
