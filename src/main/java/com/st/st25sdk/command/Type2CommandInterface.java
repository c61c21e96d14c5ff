/*
 * Declares the raw Type 2 frames, each returning the tag's answer bytes. Unlike
 * Type2Command.write, write here takes no flag for OTP blocks.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * NFC Forum Type 2 tag commands.
 */
public interface Type2CommandInterface {

    /**
     * READ: 16 bytes, the 4 blocks from addr.
     */
    byte[] read(byte addr) throws STException;

    /**
     * WRITE of one 4-byte block.
     */
    byte[] write(byte addr, byte[] data) throws STException;

    /**
     * First SECTOR SELECT packet; sectorSelect sends it before packet 2.
     */
    byte[] sectorSelectCmdPacket1() throws STException;

    /**
     * Second packet, carrying the sector number.
     */
    byte[] sectorSelectCmdPacket2(byte sector) throws STException;

    /**
     * Both packets of SECTOR SELECT.
     */
    byte[] sectorSelect(byte sector) throws STException;
}
