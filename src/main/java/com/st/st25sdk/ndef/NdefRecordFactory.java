/*
 * Turns parsed record parts into records: a well-known record of type "U" becomes a UriRecord,
 * anything else a plain NDEFRecord. copyRecord rebuilds through the same path.
 */
package com.st.st25sdk.ndef;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Makes records of the right class.
 */
public class NdefRecordFactory {

    /**
     * @return a UriRecord for a well known "U" record, else a plain record
     */
    public static NDEFRecord getNdefRecord(byte tnf, byte[] type, byte[] id, byte[] payload) {
        if (tnf == NDEFRecord.TNF_WELLKNOWN && Arrays.equals(type, UriRecord.RTD_URI) && payload.length > 0) {
            // The first payload byte is the identifier code and the rest is decoded as UTF-8. An
            // empty payload has no code byte, so it stays a plain record.
            String content = new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
            return new UriRecord(payload[0], content);
        }
        return new NDEFRecord(tnf, type, id, payload);
    }

    /**
     * @return a copy of the record, independent of it
     */
    public static NDEFRecord copyRecord(NDEFRecord record) {
        // The arrays are cloned, so the copy shares none of them with the source.
        return getNdefRecord(record.mTnf, record.mType.clone(), record.mId.clone(), record.getPayload().clone());
    }
}
