/*
 * Holds four characters of the ANDEF custom message in one 4-byte register. newInstance takes the
 * parameter id, so one class serves both halves of the message. getAndefCustMsg and
 * setAndefCustMsg pass the whole int through unchanged.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * ANDEF custom message, 4 ASCII characters, the first in the least significant byte: characters 0
 * to 3 at parameter id 3 (LSB), 4 to 7 at parameter id 4 (MSB).
 */
public class ST25TVCRegisterAndefCustom extends ST25TVCRegister {

    public static ST25TVCRegisterAndefCustom newInstance(Iso15693CustomCommand iso15693CustomCommand, int parameterId) {
        return new ST25TVCRegisterAndefCustom(iso15693CustomCommand, parameterId);
    }

    private ST25TVCRegisterAndefCustom(Iso15693CustomCommand iso15693CustomCommand, int parameterId) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_ANDEF, parameterId,
                "AndefCustom", "ANDEF custom message", RegisterAccessRights.REGISTER_READ_WRITE, 4);
    }

    public int getAndefCustMsg() throws STException {
        // The first character is the least significant byte, so the characters ABCD read as
        // 0x44434241.
        return getRegisterValue();
    }

    public void setAndefCustMsg(int value) throws STException {
        setRegisterValue(value);
    }
}
