/*
 * Gives access to the two-character tamper seal message. It is stored in a read-write register
 * that shares the tamper detect feature ID with the other tamper registers and is picked out by
 * its own parameter ID.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Tamper seal message: 2 ASCII characters, the first in the least significant byte.
 */
public class ST25TVCRegisterTamperDetectSealMsgConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterTamperDetectSealMsgConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterTamperDetectSealMsgConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterTamperDetectSealMsgConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, ST25TVCTag.ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_SEAL_MSG,
                "TamperDetectSealMsgConfiguration", "Tamper seal message", RegisterAccessRights.REGISTER_READ_WRITE, 2);
    }

    public int getTdSealMsg() throws STException {
        return getRegisterValue();
    }

    /**
     * The caller packs the characters itself: to store "SE", pass 0x4553, with 'S' (0x53) in the
     * low byte.
     */
    public void setTdSealMsg(int value) throws STException {
        setRegisterValue(value);
    }
}
