/*
 * Holds the single character of the tamper open message in a one-byte register and hands it to
 * callers as a byte.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Tamper open message, shown while the tamper loop is open: 1 ASCII character.
 */
public class ST25TVCRegisterTamperDetectOpenMsgConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterTamperDetectOpenMsgConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterTamperDetectOpenMsgConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterTamperDetectOpenMsgConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, ST25TVCTag.ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_OPEN_MSG,
                "TamperDetectOpenMsgConfiguration", "Tamper open message", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public byte getTdOpenMsg() throws STException {
        // The cast turns values 128 to 255 back into negative bytes.
        return (byte) getRegisterValue();
    }

    public void setTdOpenMsg(byte value) throws STException {
        // Masking keeps the stored value in 0 to 255, matching what readTagRegisterValue gives
        // back.
        setRegisterValue(value & 0xFF);
    }
}
