/*
 * Reads and writes the two-character tamper reseal message in a read-write register under the
 * tamper detect feature ID. The seal, unseal, short and status registers share that feature ID and
 * are told apart by their parameter IDs.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Tamper reseal message: 2 ASCII characters, the first in the least significant byte.
 */
public class ST25TVCRegisterTamperDetectResealMsgConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterTamperDetectResealMsgConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterTamperDetectResealMsgConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterTamperDetectResealMsgConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, ST25TVCTag.ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_RESEAL_MSG,
                "TamperDetectResealMsgConfiguration", "Tamper reseal message", RegisterAccessRights.REGISTER_READ_WRITE, 2);
    }

    /**
     * Returns the whole packed value, so "AB" comes back as 0x4241, with 'A' in the low byte.
     */
    public int getTdResealMsg() throws STException {
        return getRegisterValue();
    }

    public void setTdResealMsg(int value) throws STException {
        setRegisterValue(value);
    }
}
