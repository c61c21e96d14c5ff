/*
 * Reads and sets bit 0 of the one-byte tamper event update enable register. It goes through
 * isBitSet and setBit, so a change keeps the register's other bits. Instances come only from
 * newInstance.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Tamper event update enable: bit 0.
 */
public class ST25TVCRegisterTamperDetectEventUpdateEnable extends ST25TVCRegister {

    public static ST25TVCRegisterTamperDetectEventUpdateEnable newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterTamperDetectEventUpdateEnable(iso15693CustomCommand);
    }

    private ST25TVCRegisterTamperDetectEventUpdateEnable(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, ST25TVCTag.ST25TVC_PID_REGISTER_TAMPER_DETECT_EVENT_UPDATE_ENABLE,
                "TamperDetectEventUpdateEnable", "Tamper event update enable", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public boolean isTamperEventUpdateEnabled() throws STException {
        return isBitSet(0x01);
    }

    public void enableTamperEventUpdate(boolean enable) throws STException {
        // True sets bit 0 and false clears it; the register is read before it is written.
        setBit(0x01, enable);
    }
}
