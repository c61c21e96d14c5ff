/*
 * Holds the one-character tamper short message in a one-byte read-write register under the tamper
 * detect feature ID, converting between a Java byte and the int register value.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Tamper short message, shown while the tamper loop is closed: 1 ASCII character.
 */
public class ST25TVCRegisterTamperDetectShortMsgConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterTamperDetectShortMsgConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterTamperDetectShortMsgConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterTamperDetectShortMsgConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, ST25TVCTag.ST25TVC_PID_REGISTER_TAMPER_DETECT_TD_SHORT_MSG,
                "TamperDetectShortMsgConfiguration", "Tamper short message", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    /**
     * The cast keeps only the low eight bits of the register value.
     */
    public byte getTdShortMsg() throws STException {
        return (byte) getRegisterValue();
    }

    /**
     * Masking with 0xFF stops sign extension: (byte) 0xC1 is -63 as an int, but -63 & 0xFF is 193,
     * so the register gets 0xC1.
     */
    public void setTdShortMsg(byte value) throws STException {
        setRegisterValue(value & 0xFF);
    }
}
