/*
 * Reads and sets bit 0 of the one-byte ANDEF enable register. setBit reads the register first, so
 * the other bits are written back unchanged. Instances come only from newInstance.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * ANDEF enable: bit 0.
 */
public class ST25TVCRegisterAndefEnable extends ST25TVCRegister {

    public static ST25TVCRegisterAndefEnable newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterAndefEnable(iso15693CustomCommand);
    }

    private ST25TVCRegisterAndefEnable(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_ANDEF, ST25TVCTag.ST25TVC_PID_REGISTER_ANDEF_ENABLE,
                "AndefEnable", "ANDEF enable", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public boolean isAndefEnabled() throws STException {
        // True when bit 0 is set.
        return isBitSet(0x01);
    }

    public void enableAndef(boolean enable) throws STException {
        setBit(0x01, enable);
    }
}
