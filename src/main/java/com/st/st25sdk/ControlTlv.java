/*
 * Parses one TLV from a byte buffer at an offset and can serialize it back. The constructor fills
 * the type, the declared length, the total size and the value bytes actually present. It stops
 * early, leaving the size at 0, when the header runs past the buffer. rebuildBufferFromTlv uses
 * size minus length to tell the short header from the long one.
 */
package com.st.st25sdk;

import java.util.Arrays;

/**
 * One TLV (type, length, value) decoded from a buffer. The length is one byte, or 0xFF and two
 * bytes for 255 and more; the Null (0x00) and Terminator (0xFE) TLVs are a type byte alone.
 * The value holds the bytes of it that the buffer has.
 */
public class ControlTlv {

    private static final byte NULL_TLV = 0x00;
    private static final byte TERMINATOR_TLV = (byte) 0xFE;

    private byte mType;
    private int mLength;
    private int mTlvSize;
    /**
     * Starts empty so that getValue never returns null, even when the constructor returns before
     * reaching the value.
     */
    private byte[] mValue = new byte[0];

    public ControlTlv(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Decodes the TLV at offset. Where the buffer does not hold its type and length, the TLV has
     * a size of 0.
     */
    public ControlTlv(byte[] buffer, int offset) {
        if (offset >= buffer.length) {
            return;
        }
        mType = buffer[offset];
        if (mType == NULL_TLV || mType == TERMINATOR_TLV) {
            mTlvSize = 1;
            return;
        }
        int headerSize = 2;
        // The type is kept but the size stays 0 when the length byte is missing.
        if (offset + 1 >= buffer.length) {
            return;
        }
        mLength = buffer[offset + 1] & 0xFF;
        // 0xFF announces the long form, where the next two bytes give the length, most significant
        // first. For example, 03 FF 01 2C gives length 300, header 4 and size 304.
        if (mLength == 0xFF) {
            headerSize = 4;
            if (offset + 3 >= buffer.length) {
                return;
            }
            mLength = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
        }
        mTlvSize = headerSize + mLength;
        int valueStart = offset + headerSize;
        // The value is cut at the buffer's end while mTlvSize keeps the declared size. For
        // example, the buffer 03 05 D1 01 02 gives size 7 but a 3-byte value.
        mValue = Arrays.copyOfRange(buffer, valueStart, Math.min(valueStart + mLength, buffer.length));
    }

    public byte getType() {
        return mType;
    }

    /**
     * @return the bytes of the whole TLV, 0 when the buffer holds none
     */
    public int getTlvSize() {
        return mTlvSize;
    }

    public byte[] getValue() {
        return mValue;
    }

    /**
     * @return the TLV's bytes: type, length and the value held
     */
    public byte[] rebuildBufferFromTlv() {
        // Size 0 gives an empty array and size 1 gives the type byte alone.
        if (mTlvSize <= 1) {
            return Arrays.copyOf(new byte[]{mType}, mTlvSize);
        }
        byte[] header = (mTlvSize - mLength == 4)
                ? new byte[]{mType, (byte) 0xFF, (byte) (mLength >> 8), (byte) mLength}
                : new byte[]{mType, (byte) mLength};
        return Helper.concatenateByteArrays(header, mValue);
    }
}
