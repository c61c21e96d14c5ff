package com.st.st25sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * CRC of the data exchanged through a tag's mailbox.
 */
public class Crc {

    /**
     * @return the CRC-32 of data on 4 bytes, most significant first
     * @throws IOException when the CRC cannot be written out
     */
    public static byte[] computeCrc(byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        new DataOutputStream(outputStream).writeInt((int) crc.getValue());
        return outputStream.toByteArray();
    }
}
