/*
 * Reads the three-byte tamper status register, which is read-only and so has no setter, and splits
 * its value into the loop status byte and the two-byte event status.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Tamper status. Byte 0: the loop status, the open or the short message; bytes 1 and 2: the event
 * status, the seal, unseal or reseal message.
 */
public class ST25TVCRegisterTamperDetectStatus extends ST25TVCRegister {

    public static ST25TVCRegisterTamperDetectStatus newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterTamperDetectStatus(iso15693CustomCommand);
    }

    private ST25TVCRegisterTamperDetectStatus(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, ST25TVCTag.ST25TVC_PID_REGISTER_TAMPER_DETECT_STATUS,
                "TamperDetectStatus", "Tamper status", RegisterAccessRights.REGISTER_READ_ONLY, 3);
    }

    public byte getTamperDetectLoopStatus() throws STException {
        return (byte) getRegisterValue();
    }

    public int getTamperDetectEventStatus() throws STException {
        // Shifting right by 8 drops the loop byte: a value of 0x123456 yields 0x1234 here, while
        // the loop getter returns 0x56.
        return getRegisterValue() >> 8;
    }
}
