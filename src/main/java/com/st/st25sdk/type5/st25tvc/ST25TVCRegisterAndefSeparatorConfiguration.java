/*
 * Holds the one ASCII character of the ANDEF separator in a one-byte register, passed to and from
 * the caller as a byte.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * ANDEF separator: 1 ASCII character.
 */
public class ST25TVCRegisterAndefSeparatorConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterAndefSeparatorConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterAndefSeparatorConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterAndefSeparatorConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_ANDEF, ST25TVCTag.ST25TVC_PID_REGISTER_ANDEF_SEPARATOR,
                "AndefSeparatorConfiguration", "ANDEF separator", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public byte getAndefSeparator() throws STException {
        // The cast keeps the low 8 bits of the unsigned value that was read.
        return (byte) getRegisterValue();
    }

    public void setAndefSeparator(byte value) throws STException {
        // Masking turns a negative byte into 0 to 255, so (byte) 0xFF is stored as 255, the same
        // value a read builds.
        setRegisterValue(value & 0xFF);
    }
}
