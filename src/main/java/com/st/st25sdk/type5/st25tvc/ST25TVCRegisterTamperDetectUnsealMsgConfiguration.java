/*
 * Exposes the two-character tamper unseal message as a read-write register under the tamper detect
 * feature ID. The value passes through as an int, with no packing or range check in this class.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Tamper unseal message: 2 ASCII characters, the first in the least significant byte.
 */
public class ST25TVCRegisterTamperDetectUnsealMsgConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterTamperDetectUnsealMsgConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterTamperDetectUnsealMsgConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterTamperDetectUnsealMsgConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, ST25TVCTag.ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_UNSEAL_MSG,
                "TamperDetectUnsealMsgConfiguration", "Tamper unseal message", RegisterAccessRights.REGISTER_READ_WRITE, 2);
    }

    public int getTdUnsealMsg() throws STException {
        return getRegisterValue();
    }

    /**
     * Takes the packed value with the first character in the low byte, so "UN" becomes 0x4E55.
     */
    public void setTdUnsealMsg(int value) throws STException {
        setRegisterValue(value);
    }
}
