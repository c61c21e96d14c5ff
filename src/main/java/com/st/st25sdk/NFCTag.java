/*
 * Holds what every tag shares: the reader it is reached through, its UID, its names and its NDEF
 * message. Memory access by byte address, the system file and the memory size are left to
 * subclasses. The constructor only stores the reader, so the other fields are filled by
 * subclasses.
 */
package com.st.st25sdk;

import com.st.st25sdk.ndef.NDEFMsg;

/**
 * Base of every tag: the reader it is reached through, its UID, its names and its NDEF message.
 */
public abstract class NFCTag {

    public static final String NFC_RFID_TAG = "NFC RFID tag";

    protected RFReaderInterface mReaderInterface;
    /**
     * Stays null until a subclass sets it, and then getUidString returns the text "null".
     */
    protected byte[] mUid;
    protected String mName;
    protected String mDescription;
    protected String mTypeDescription;
    protected NDEFMsg mNdefMsg;

    public NFCTag(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    public RFReaderInterface getReaderInterface() {
        return mReaderInterface;
    }

    public byte[] getUid() {
        return mUid;
    }

    /**
     * @return the UID in hexadecimal, e.g. "E002080A0B0C0D0E"
     */
    public String getUidString() {
        return Helper.convertByteArrayToHexString(mUid);
    }

    public abstract byte[] readBytes(int byteAddress, int sizeInBytes) throws STException;

    public abstract void writeBytes(int byteAddress, byte[] data) throws STException;

    public abstract byte[] readSysFile() throws STException;

    public abstract int getSysFileLength() throws STException;

    public abstract int getMemSizeInBytes() throws STException;
}
