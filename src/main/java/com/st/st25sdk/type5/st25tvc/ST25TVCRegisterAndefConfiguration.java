/*
 * Reads and changes the fields of the 16-bit ANDEF configuration register. The five enable bits go
 * through isBitSet and setBit, and the byte offset and block address go through masks over the
 * whole value. Every setter reads the register, changes its field and writes all 16 bits back.
 * getStartAddressInBytes and setStartAddressInBytes join both fields into one byte address counted
 * in 4-byte blocks.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * ANDEF configuration, 16 bits. Parts of the ANDEF string: bit 0 UID, bit 1 custom message, bit 2
 * unique tap code, bit 3 tamper status, bit 4 separators. Bits 5 and 6: byte offset of the ANDEF
 * string inside its block; bits 8 to 15: its block address (4-byte blocks).
 */
public class ST25TVCRegisterAndefConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterAndefConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterAndefConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterAndefConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_ANDEF, ST25TVCTag.ST25TVC_PID_REGISTER_ANDEF_CONFIG,
                "AndefConfiguration", "ANDEF configuration", RegisterAccessRights.REGISTER_READ_WRITE, 2);
    }

    public boolean isUidEnabled() throws STException {
        return isBitSet(0x01);
    }

    public void enableUid(boolean enable) throws STException {
        setBit(0x01, enable);
    }

    public boolean isCustomMsgEnabled() throws STException {
        return isBitSet(0x02);
    }

    public void enableCustomMsg(boolean enable) throws STException {
        setBit(0x02, enable);
    }

    public boolean isUniqueTapCodeEnabled() throws STException {
        return isBitSet(0x04);
    }

    public void enableUniqueTapCode(boolean enable) throws STException {
        setBit(0x04, enable);
    }

    public boolean isTamperDetectMsgEnabled() throws STException {
        return isBitSet(0x08);
    }

    public void enableTamperDetection(boolean enable) throws STException {
        setBit(0x08, enable);
    }

    public boolean isSeparatorEnabled() throws STException {
        return isBitSet(0x10);
    }

    public void enableSeparator(boolean enable) throws STException {
        setBit(0x10, enable);
    }

    public byte getBlockAddress() throws STException {
        // The high byte of the 16-bit value.
        return (byte) (getRegisterValue() >> 8);
    }

    public void setBlockAddress(byte blockAddress) throws STException {
        // Keeps the low byte, which holds the offset and enable bits, and replaces bits 8 to 15.
        setRegisterValue((getRegisterValue() & 0x00FF) | ((blockAddress & 0xFF) << 8));
    }

    public byte getByteOffset() throws STException {
        // Bits 5 and 6, giving 0 to 3.
        return (byte) ((getRegisterValue() >> 5) & 0x03);
    }

    public void setByteOffset(byte byteOffset) throws STException {
        // Clears bits 5 and 6 and puts the low two bits of byteOffset there; every other bit is
        // kept.
        setRegisterValue((getRegisterValue() & ~0x60) | ((byteOffset & 0x03) << 5));
    }

    /**
     * @return block address x 4 + byte offset
     */
    public int getStartAddressInBytes() throws STException {
        // Block 10 with offset 2 gives 10 x 4 + 2 = 42.
        return (getBlockAddress() & 0xFF) * 4 + getByteOffset();
    }

    public void setStartAddressInBytes(int startAddressInBytes) throws STException {
        // 42 gives block 10 and offset 2; only the low 8 bits of the block are kept, so start
        // addresses 0 to 1023 fit.
        int blockAddress = (startAddressInBytes / 4) & 0xFF;
        int byteOffset = startAddressInBytes % 4;
        // Only bits 0 to 4 of the old value are kept; bits 5 to 15 come from the new address
        // alone.
        setRegisterValue((getRegisterValue() & 0x1F) | (byteOffset << 5) | (blockAddress << 8));
    }
}
