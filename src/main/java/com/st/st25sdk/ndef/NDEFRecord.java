/*
 * Holds the four parts of a record and writes them in NDEF record layout. serialize goes through
 * getPayload, so a subclass that builds its payload on demand is serialized with that payload.
 */
package com.st.st25sdk.ndef;

import java.io.ByteArrayOutputStream;

/**
 * An NDEF record: TNF, type, id and payload.
 */
public class NDEFRecord {

    public static final byte TNF_WELLKNOWN = 0x01;

    protected byte mTnf;
    protected byte[] mType;
    protected byte[] mId;
    protected byte[] mPayload;

    public NDEFRecord(byte tnf, byte[] type, byte[] id, byte[] payload) {
        mTnf = tnf;
        mType = type;
        mId = id;
        mPayload = payload;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * @return the record bytes, with the MB and ME flags as given
     */
    public byte[] serialize(boolean messageBegin, boolean messageEnd) {
        byte[] payload = getPayload();
        // Payloads under 256 bytes use a one-byte length (SR flag 0x10). Longer ones take four
        // bytes, high first.
        boolean shortRecord = payload.length < 256;
        int header = mTnf & 0x07;
        // E.g. a well-known record that is the only one in its message, with a short payload and
        // no id: 0x01 | 0x80 | 0x40 | 0x10 gives 0xD1.
        header |= messageBegin ? 0x80 : 0;
        header |= messageEnd ? 0x40 : 0;
        header |= shortRecord ? 0x10 : 0;
        header |= mId.length > 0 ? 0x08 : 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        out.write(mType.length);
        if (shortRecord) {
            out.write(payload.length);
        } else {
            out.write(payload.length >> 24);
            out.write(payload.length >> 16);
            out.write(payload.length >> 8);
            out.write(payload.length);
        }
        // The id length byte and flag 0x08 appear only for a non-empty id; an empty id adds
        // nothing.
        if (mId.length > 0) {
            out.write(mId.length);
        }
        out.write(mType, 0, mType.length);
        out.write(mId, 0, mId.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }
}
