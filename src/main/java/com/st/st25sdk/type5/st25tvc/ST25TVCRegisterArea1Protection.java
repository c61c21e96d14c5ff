/*
 * Translates the one-byte area 1 rights register to and from TagHelper.ReadWriteProtection by the
 * positions of its constants. Reads mask the value down to an index, and writes store the
 * constant's ordinal.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Rights of area 1 (password 1). Value: the index of the rights in TagHelper.ReadWriteProtection:
 * 0 readable and writable, 1 write protected by password, 2 read and write protected by password,
 * 3 read protected by password and never writable.
 */
public class ST25TVCRegisterArea1Protection extends ST25TVCRegister {

    public static ST25TVCRegisterArea1Protection newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterArea1Protection(iso15693CustomCommand);
    }

    private ST25TVCRegisterArea1Protection(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_RW_PROTECTION_A1, ST25TVCTag.ST25TVC_PID_REGISTER_RW_PROTECTION_A1_CONFIGURATION,
                "Area1Protection", "Read and write rights of area 1", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public TagHelper.ReadWriteProtection getArea1ReadWriteProtection() throws STException {
        // Only bits 0 and 1 count, giving an index of 0 to 3, so the enum must list its first four
        // constants in the order of the register values.
        return TagHelper.ReadWriteProtection.values()[getRegisterValue() & 0x03];
    }

    public void setArea1ReadWriteProtection(TagHelper.ReadWriteProtection protection) throws STException {
        // The ordinal replaces the whole register value without reading it first, so bits above
        // bit 1 are written as 0.
        setRegisterValue(protection.ordinal());
    }
}
