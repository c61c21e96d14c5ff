/*
 * Reads and sets bit 0 of the one-byte AFI protection register, changing only that bit through the
 * read, modify and write shared in ST25TVCRegister. Instances come only from newInstance, which
 * fixes the feature and parameter ids.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * AFI protection: bit 0, the AFI is written only with the password.
 */
public class ST25TVCRegisterAfiProtection extends ST25TVCRegister {

    public static ST25TVCRegisterAfiProtection newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterAfiProtection(iso15693CustomCommand);
    }

    private ST25TVCRegisterAfiProtection(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_AFI, ST25TVCTag.ST25TVC_PID_REGISTER_AFI_PROT,
                "AfiProtection", "AFI protection", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public boolean isAfiProtected() throws STException {
        // True when bit 0 is set, whatever the other bits hold.
        return isBitSet(0x01);
    }

    public void setAfiProtected(boolean afiProtected) throws STException {
        setBit(0x01, afiProtected);
    }
}
