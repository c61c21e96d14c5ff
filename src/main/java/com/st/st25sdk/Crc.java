/*
 * Computes the java.util.zip CRC-32 of the data and returns it as 4 bytes, most significant first,
 * through Helper. The int cast keeps all 32 bits of the long value.
 */
package com.st.st25sdk;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * CRC of the data exchanged through a tag's mailbox.
 */
public class Crc {

    /**
     * @return the CRC-32 of data on 4 bytes, most significant first
     * @throws IOException declared for the callers that handle a CRC failure
     */
    public static byte[] computeCrc(byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Helper.convertIntTo4BytesHexaFormat((int) crc.getValue());
    }
}
