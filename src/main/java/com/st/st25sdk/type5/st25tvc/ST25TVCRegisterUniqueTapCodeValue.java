/*
 * Reads the three-character unique tap code from a register under the unique tap code feature ID.
 * The register is declared read-only, so the class has no setter.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Unique tap code: 3 ASCII characters, the first in the least significant byte.
 */
public class ST25TVCRegisterUniqueTapCodeValue extends ST25TVCRegister {

    public static ST25TVCRegisterUniqueTapCodeValue newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterUniqueTapCodeValue(iso15693CustomCommand);
    }

    private ST25TVCRegisterUniqueTapCodeValue(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_UNIQUE_TAP_CODE, ST25TVCTag.ST25TVC_PID_REGISTER_UNIQUE_TAP_CODE_VALUE,
                "UniqueTapCodeValue", "Unique tap code", RegisterAccessRights.REGISTER_READ_ONLY, 3);
    }

    /**
     * The three characters come packed in one int, first character in the low byte, as in 0x434241
     * for "ABC".
     */
    public int getUniqueTapCodeValue() throws STException {
        return getRegisterValue();
    }
}
