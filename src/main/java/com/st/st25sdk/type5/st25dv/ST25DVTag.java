/*
 * Sends ISO 15693 custom requests to a tag that has a mailbox and dynamic registers. Every request
 * goes through Iso15693Command.transceive with the tag's UID and one of the command codes below.
 * Mailbox and dynamic register reads take their request flags from the caller, while
 * writeDynConfig uses the command object's default flag. resetMailbox and isMailboxEnabled both
 * work on MB_CTRL_Dyn through the dynamic register commands. Every answer keeps a status byte at
 * index 0, so data starts at index 1.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693Command;

/**
 * A Type 5 tag with a mailbox shared by the RF side and a microcontroller wired to the tag.
 */
public class ST25DVTag {

    /**
     * Command codes sent as the command byte of the request; each fast variant differs from its
     * normal one only in this code, and its frame is built the same way.
     */
    private static final byte WRITE_MSG = (byte) 0xAA;
    private static final byte READ_MSG = (byte) 0xAC;
    private static final byte READ_DYN_CONFIG = (byte) 0xAD;
    private static final byte WRITE_DYN_CONFIG = (byte) 0xAE;
    private static final byte FAST_WRITE_MSG = (byte) 0xCA;
    private static final byte FAST_READ_MSG = (byte) 0xCC;
    private static final byte FAST_READ_DYN_CONFIG = (byte) 0xCD;

    /**
     * Dynamic register MB_CTRL_Dyn and its bit MB_EN.
     */
    private static final int MB_CTRL_DYN = 13;
    private static final byte MB_EN = 0x01;

    private final RFReaderInterface mReaderInterface;
    private final byte[] mUid;
    private final Iso15693Command mIso15693Cmd;

    /**
     * @param uid the tag's UID, most significant byte first
     */
    public ST25DVTag(RFReaderInterface readerInterface, byte[] uid) {
        mReaderInterface = readerInterface;
        mUid = uid;
        // The command object is built with the same reader and UID that this class keeps.
        mIso15693Cmd = new Iso15693Command(readerInterface, uid);
    }

    public RFReaderInterface getReaderInterface() {
        return mReaderInterface;
    }

    /**
     * @param refresh the register is read from the tag in any case: this class keeps no copy of it
     * @return whether MB_EN of MB_CTRL_Dyn is set
     */
    public boolean isMailboxEnabled(boolean refresh) throws STException {
        // Index 0 of the answer is the status byte, so the register value is at index 1.
        return (readDynConfig(MB_CTRL_DYN, mIso15693Cmd.getFlag())[1] & MB_EN) == MB_EN;
    }

    /**
     * Disables then enables the mailbox, which empties it.
     */
    public void resetMailbox() throws STException {
        // Clearing MB_EN first and setting it second is what empties the mailbox; if the second
        // write throws, the mailbox is left disabled.
        writeDynConfig(MB_CTRL_DYN, (byte) 0);
        writeDynConfig(MB_CTRL_DYN, MB_EN);
    }

    /**
     * @param mbAddress first byte of the message to read
     * @param size      number of bytes to read less one; 0 with address 0 reads the whole message
     * @param flag      request flags; with 0x20 set the frame is addressed and carries the UID
     * @return the status byte, then the bytes read
     */
    public byte[] readMailboxMessage(int mbAddress, int size, byte flag) throws STException {
        // Address and size are cast to byte, so only their low 8 bits reach the tag; size 255 asks
        // for 256 bytes.
        return mIso15693Cmd.transceive("readMailboxMessage", flag, READ_MSG, mUid, new byte[]{(byte) mbAddress, (byte) size});
    }

    public byte[] fastReadMailboxMessage(int mbAddress, int size, byte flag) throws STException {
        return mIso15693Cmd.transceive("fastReadMailboxMessage", flag, FAST_READ_MSG, mUid, new byte[]{(byte) mbAddress, (byte) size});
    }

    /**
     * @param dataSize number of bytes of data, 1 to 256
     * @return the status byte of the answer
     */
    public byte writeMailboxMessage(int dataSize, byte[] data, byte flag) throws STException {
        return writeMessage("writeMailboxMessage", WRITE_MSG, dataSize, data, flag);
    }

    public byte fastWriteMailboxMessage(int dataSize, byte[] data, byte flag) throws STException {
        return writeMessage("fastWriteMailboxMessage", FAST_WRITE_MSG, dataSize, data, flag);
    }

    /**
     * @return the status byte, then the register value
     */
    public byte[] readDynConfig(int configId, byte flag) throws STException {
        return mIso15693Cmd.transceive("readDynConfig", flag, READ_DYN_CONFIG, mUid, new byte[]{(byte) configId});
    }

    public byte[] fastReadDynConfig(int configId, byte flag) throws STException {
        return mIso15693Cmd.transceive("fastReadDynConfig", flag, FAST_READ_DYN_CONFIG, mUid, new byte[]{(byte) configId});
    }

    private byte writeMessage(String name, byte cmdCode, int dataSize, byte[] data, byte flag) throws STException {
        // The frame holds one length byte followed by the data, copied unchanged.
        byte[] parameters = new byte[1 + data.length];
        // The length byte is taken from dataSize as given, not from data.length: dataSize 256 is
        // sent as 0xFF and dataSize 1 as 0x00.
        parameters[0] = (byte) (dataSize - 1);
        System.arraycopy(data, 0, parameters, 1, data.length);
        // Only the status byte of the answer is returned to the caller.
        return mIso15693Cmd.transceive(name, flag, cmdCode, mUid, parameters)[0];
    }

    private void writeDynConfig(int configId, byte value) throws STException {
        // Uses the command object's default flag rather than a caller's flag; the answer is not
        // returned.
        mIso15693Cmd.transceive("writeDynConfig", mIso15693Cmd.getFlag(), WRITE_DYN_CONFIG, mUid, new byte[]{(byte) configId, value});
    }
}
