/*
 * Turns the unique tap code on or off through bit 0 of a one-byte read-write register under the
 * unique tap code feature ID, which it shares with the read-only tap code value register.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Unique tap code enable: bit 0.
 */
public class ST25TVCRegisterUniqueTapCodeEnable extends ST25TVCRegister {

    public static ST25TVCRegisterUniqueTapCodeEnable newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterUniqueTapCodeEnable(iso15693CustomCommand);
    }

    private ST25TVCRegisterUniqueTapCodeEnable(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_UNIQUE_TAP_CODE, ST25TVCTag.ST25TVC_PID_REGISTER_UNIQUE_TAP_CODE_ENABLE,
                "UniqueTapCodeEnable", "Unique tap code enable", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public boolean isUniqueTapCodeEnabled() throws STException {
        return isBitSet(0x01);
    }

    /**
     * Uses the same 0x01 mask as the getter.
     */
    public void enableUniqueTapCode(boolean enable) throws STException {
        setBit(0x01, enable);
    }
}
