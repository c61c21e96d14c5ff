/*
 * Translates the one-byte area 2 rights register to and from TagHelper.ReadWriteProtection, the
 * same way ST25TVCRegisterArea1Protection does for area 1.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Rights of area 2 (password 2), with the values of ST25TVCRegisterArea1Protection.
 */
public class ST25TVCRegisterArea2Protection extends ST25TVCRegister {

    public static ST25TVCRegisterArea2Protection newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterArea2Protection(iso15693CustomCommand);
    }

    private ST25TVCRegisterArea2Protection(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_RW_PROTECTION_A2, ST25TVCTag.ST25TVC_PID_REGISTER_RW_PROTECTION_A2_CONFIGURATION,
                "Area2Protection", "Read and write rights of area 2", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public TagHelper.ReadWriteProtection getArea2ReadWriteProtection() throws STException {
        // The mask keeps bits 0 and 1, so any register value yields an index of 0 to 3 into the
        // enum.
        return TagHelper.ReadWriteProtection.values()[getRegisterValue() & 0x03];
    }

    public void setArea2ReadWriteProtection(TagHelper.ReadWriteProtection protection) throws STException {
        // The ordinal is written as the whole value with no read first, so the other bits end up
        // 0.
        setRegisterValue(protection.ordinal());
    }
}
