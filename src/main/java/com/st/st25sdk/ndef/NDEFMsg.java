/*
 * Holds an ordered list of NDEF records and converts it to and from bytes. Parsing walks the
 * buffer record by record, decodes each header's flags and lengths, and hands type, id and payload
 * to NdefRecordFactory. serialize asks each record for its bytes, with the begin and end flags set
 * by its position. copy goes through these bytes, so the copy holds records rebuilt by the
 * factory.
 */
package com.st.st25sdk.ndef;

import com.st.st25sdk.STException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.st.st25sdk.STException.STExceptionCode.INVALID_NDEF_DATA;

/**
 * An NDEF message: a list of records.
 */
public class NDEFMsg {

    private final List<NDEFRecord> mNDEFRecordList = new ArrayList<>();

    public NDEFMsg() {
    }

    /**
     * Builds a message from its bytes, up to the record that ends it.
     *
     * @throws STException INVALID_NDEF_DATA when a record does not fit in the buffer
     */
    public NDEFMsg(byte[] buffer) throws STException {
        try {
            int offset = 0;
            // An empty buffer gives a message with no records.
            boolean messageEnd = buffer.length == 0;
            while (!messageEnd) {
                int header = buffer[offset++] & 0xFF;
                // Header bit 0x40 (ME) ends the loop after this record; any bytes after it are
                // ignored.
                messageEnd = (header & 0x40) != 0 || offset == buffer.length;
                int typeLength = buffer[offset++] & 0xFF;
                int payloadLength;
                // Bit 0x10 (SR) means a one-byte payload length; otherwise the length takes four
                // bytes, high first.
                if ((header & 0x10) != 0) {
                    payloadLength = buffer[offset++] & 0xFF;
                } else {
                    payloadLength = ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                            | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
                    offset += 4;
                }
                // Bit 0x08 (IL) means an id length byte follows; without it the id is empty.
                int idLength = ((header & 0x08) != 0) ? buffer[offset++] & 0xFF : 0;
                // A four-byte length with its top bit set turns negative and is rejected here, as
                // is a record reaching past the buffer.
                if (payloadLength < 0 || offset + typeLength + idLength + payloadLength > buffer.length) {
                    throw new STException(INVALID_NDEF_DATA);
                }
                byte[] type = Arrays.copyOfRange(buffer, offset, offset + typeLength);
                offset += typeLength;
                byte[] id = Arrays.copyOfRange(buffer, offset, offset + idLength);
                offset += idLength;
                byte[] payload = Arrays.copyOfRange(buffer, offset, offset + payloadLength);
                offset += payloadLength;
                // The low three header bits are the TNF.
                mNDEFRecordList.add(NdefRecordFactory.getNdefRecord((byte) (header & 0x07), type, id, payload));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new STException(INVALID_NDEF_DATA);
        }
    }

    public void addRecord(NDEFRecord record) {
        mNDEFRecordList.add(record);
    }

    public NDEFRecord getNDEFRecord(int index) {
        return mNDEFRecordList.get(index);
    }

    public byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < mNDEFRecordList.size(); i++) {
            // The first record gets MB and the last gets ME, so a single record gets both. With no
            // records the result is empty.
            byte[] record = mNDEFRecordList.get(i).serialize(i == 0, i == mNDEFRecordList.size() - 1);
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    /**
     * @return the length of the serialized message
     */
    public int getLength() {
        // Serializes the whole message on every call.
        return serialize().length;
    }

    /**
     * @return a deep copy of this message
     */
    public NDEFMsg copy() throws STException {
        return new NDEFMsg(serialize());
    }
}
