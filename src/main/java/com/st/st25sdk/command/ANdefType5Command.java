/*
 * Writes an NDEF message to a Type 5 tag with 4-byte blocks, wrapped in an NDEF TLV and followed
 * by a Terminator TLV. The TLV bytes are built in memory and then handed to writeBlocks from the
 * start block.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

import java.io.ByteArrayOutputStream;

/**
 * Writes the NDEF message of a Type 5 tag that shows an ANDEF string within it (4-byte blocks).
 */
public class ANdefType5Command extends Type5MemoryCommand {

    public ANdefType5Command(RFReaderInterface readerInterface, byte[] uid) {
        // 4 is the block size in bytes given to Type5MemoryCommand.
        super(readerInterface, uid, 4);
    }

    /**
     * Writes the NDEF TLV, the message and a Terminator TLV from startBlock. The place of the ANDEF
     * string, andefOffsetInBytes from startBlock and andefSizeInBytes long, is part of the message
     * and written with it; the tag shows its ANDEF string there.
     */
    public void writeAndefMessage(int startBlock, NDEFMsg msg, int andefOffsetInBytes, int andefSizeInBytes,
                                  byte flag, byte[] uid) throws STException {
        byte[] ndef = msg.serialize();
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        // 0x03 is the NDEF TLV type, the value ControlTlv reads back as getType.
        tlv.write(0x03);
        // From 255 bytes on, the length takes the long form. For example, 300 bytes gives 03 FF 01
        // 2C. write(int) keeps the low 8 bits of each value.
        if (ndef.length >= 255) {
            tlv.write(0xFF);
            tlv.write(ndef.length >> 8);
        }
        tlv.write(ndef.length);
        tlv.write(ndef, 0, ndef.length);
        // The Terminator TLV is a single byte with no length.
        tlv.write(0xFE);
        writeBlocks(startBlock, tlv.toByteArray(), flag, uid);
    }
}
