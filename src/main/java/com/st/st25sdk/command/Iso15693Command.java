/*
 * Builds ISO/IEC 15693 request frames, sends them through the RFReaderInterface, and checks the
 * answers. transceive assembles the flag, the command code, the manufacturer code for custom
 * codes, the UID when the addressed bit is set, and the parameters. It returns the answer or
 * throws a code mapped from its error byte. The block and system-info commands use the stored
 * mFlag and UID, while writeSingleBlock takes both from the caller.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;

import java.io.ByteArrayOutputStream;

/**
 * ISO/IEC 15693 commands of a Type 5 tag.
 */
public class Iso15693Command {

    /**
     * High data rate, addressed: frames carry the tag's UID.
     */
    public static final byte DEFAULT_FLAG = 0x22;
    /**
     * When this bit is set in the request flag, transceive inserts the UID.
     */
    public static final byte ADDRESSED_FLAG = 0x20;
    /**
     * Written right after every custom command code.
     */
    public static final byte ST_IC_MANUFACTURER_CODE = 0x02;

    protected RFReaderInterface mReaderInterface;
    protected byte[] mUid;
    /**
     * Used by the commands that take no flag argument.
     */
    protected byte mFlag = DEFAULT_FLAG;

    /**
     * @param readerInterface reader the tag is reached through
     * @param uid             the tag's UID, most significant byte first
     */
    public Iso15693Command(RFReaderInterface readerInterface, byte[] uid) {
        mReaderInterface = readerInterface;
        mUid = uid;
    }

    public byte getFlag() {
        return mFlag;
    }

    /**
     * Sends a request and checks the tag's answer.
     * A custom command (codes A0 to DF) carries the IC manufacturer code after its code; an addressed
     * request (flag 0x20) carries the UID, least significant byte first.
     *
     * @return the answer, its response flags byte first
     * @throws STException RFREADER_NO_RESPONSE without an answer, or the code of the tag's error
     */
    public byte[] transceive(String commandName, byte flag, byte commandCode, byte[] uid, byte[] parameters) throws STException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(flag);
        frame.write(commandCode);
        // The code is masked to compare it unsigned, because bytes from 0xA0 up are negative in
        // Java.
        int code = commandCode & 0xFF;
        if (code >= 0xA0 && code <= 0xDF) {
            frame.write(ST_IC_MANUFACTURER_CODE);
        }
        // The flag argument is tested, not mFlag. uid must be non-null whenever this bit is set.
        if ((flag & ADDRESSED_FLAG) != 0) {
            // The UID is sent least significant byte first. For example, E0 02 … 0E goes out as 0E
            // … 02 E0.
            byte[] reversedUid = Helper.reverseByteArray(uid);
            frame.write(reversedUid, 0, reversedUid.length);
        }
        // parameters must be non-null. Pass an empty array when there are none.
        frame.write(parameters, 0, parameters.length);

        byte[] response = mReaderInterface.transceive(null, commandName, frame.toByteArray());
        if (response == null || response.length == 0) {
            throw new STException(STExceptionCode.RFREADER_NO_RESPONSE);
        }
        // Bit 0 of the response flags is the error flag, and the error code is in byte 1.
        if ((response[0] & 0x01) != 0) {
            throw new STException(getErrorCode(response), response);
        }
        return response;
    }

    /**
     * Read multiple blocks (23).
     *
     * @return the answer: response flags, then the blocks' data
     */
    public byte[] readMultipleBlocks(int firstBlock, int nbrOfBlocks) throws STException {
        // The count is sent minus one, and both values are cut to one byte. For example, blocks 0
        // to 3 give parameters 00 03, so up to 256 blocks starting below 256 can be read.
        return transceive("readMultipleBlocks", mFlag, (byte) 0x23, mUid, new byte[]{(byte) firstBlock, (byte) (nbrOfBlocks - 1)});
    }

    /**
     * Write single block (21).
     *
     * @return the response flags
     */
    public byte writeSingleBlock(int block, byte[] data, byte flag, byte[] uid) throws STException {
        // The block number is one byte, and only the response flags byte is returned.
        return transceive("writeSingleBlock", flag, (byte) 0x21, uid, Helper.concatenateByteArrays(new byte[]{(byte) block}, data))[0];
    }

    /**
     * Extended get system info (3B), asking for DSFID, AFI, memory size and IC reference.
     *
     * @return the answer: response flags, info flags, UID, DSFID, AFI, number of blocks - 1 (2 bytes,
     * least significant first), block size - 1, IC reference
     */
    public byte[] extendedGetSystemInfo() throws STException {
        // Here the info flags request comes before the UID, so the UID goes with the parameters.
        byte[] parameters = {0x0F};
        if ((mFlag & ADDRESSED_FLAG) != 0) {
            parameters = Helper.concatenateByteArrays(parameters, Helper.reverseByteArray(mUid));
        }
        // The empty UID makes transceive add no UID bytes even though the addressed bit is set.
        // The frame is therefore flag, 3B, 0F, then the reversed UID.
        return transceive("extendedGetSystemInfo", mFlag, (byte) 0x3B, new byte[0], parameters);
    }

    private static STExceptionCode getErrorCode(byte[] response) {
        // A response of only one byte gives 0 and falls to CMD_FAILED. For example, 01 12 gives
        // ISO15693_BLOCK_IS_LOCKED.
        switch (response.length > 1 ? response[1] : 0) {
            case 0x01:
                return STExceptionCode.ISO15693_CMD_NOT_SUPPORTED;
            case 0x02:
                return STExceptionCode.ISO15693_CMD_NOT_RECOGNIZED;
            case 0x10:
                return STExceptionCode.ISO15693_BLOCK_NOT_AVAILABLE;
            case 0x12:
                return STExceptionCode.ISO15693_BLOCK_IS_LOCKED;
            case 0x13:
                return STExceptionCode.ISO15693_BLOCK_WRITE_FAILED;
            case 0x15:
                return STExceptionCode.ISO15693_BLOCK_PROTECTED;
            default:
                return STExceptionCode.CMD_FAILED;
        }
    }
}
