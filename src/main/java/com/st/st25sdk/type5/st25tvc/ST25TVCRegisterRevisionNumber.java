/*
 * Reads the read-only one-byte revision number register and returns it as an int.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Revision number of the IC.
 */
public class ST25TVCRegisterRevisionNumber extends ST25TVCRegister {

    public static ST25TVCRegisterRevisionNumber newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterRevisionNumber(iso15693CustomCommand);
    }

    private ST25TVCRegisterRevisionNumber(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_REV_NUMBER, ST25TVCTag.ST25TVC_PID_REGISTER_REV_NUMBER_CONFIGURATION,
                "RevisionNumber", "Revision number", RegisterAccessRights.REGISTER_READ_ONLY, 1);
    }

    public int getRevisionNumber() throws STException {
        // The value comes out unsigned, 0 to 255, since readTagRegisterValue masks each byte with
        // 0xFF.
        return getRegisterValue();
    }
}
