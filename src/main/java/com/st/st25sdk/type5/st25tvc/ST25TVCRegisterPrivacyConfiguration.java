/*
 * Reads and sets the three bits of the one-byte privacy register, each through isBitSet or setBit,
 * so the other two bits are kept. Bit 1 is presented as an
 * UntraceableModeInterface.UntraceableModeDefaultSettings value rather than a boolean.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.UntraceableModeInterface;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Privacy configuration. Bit 0: untraceable inventory disabled (silent mode); bit 1: untraceable at
 * power on; bit 2: kill disabled.
 */
public class ST25TVCRegisterPrivacyConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterPrivacyConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterPrivacyConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterPrivacyConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_PRIVACY, ST25TVCTag.ST25TVC_PID_REGISTER_PRIVACY_CONFIGURATION,
                "PrivacyConfiguration", "Privacy configuration", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    public boolean isUntraceableInventoryDisabled() throws STException {
        return isBitSet(0x01);
    }

    public void disableUntraceableInventory(boolean disable) throws STException {
        // True sets bit 0 and false clears it.
        setBit(0x01, disable);
    }

    public UntraceableModeInterface.UntraceableModeDefaultSettings getUntraceableModeDefaultSetting() throws STException {
        // Bit 1 set maps to UNTRACEABLE_AT_POWER_ON, and bit 1 clear maps to
        // TRACEABLE_AT_POWER_ON.
        return isBitSet(0x02) ? UntraceableModeInterface.UntraceableModeDefaultSettings.UNTRACEABLE_AT_POWER_ON
                : UntraceableModeInterface.UntraceableModeDefaultSettings.TRACEABLE_AT_POWER_ON;
    }

    public void setUntraceableModeDefaultSetting(UntraceableModeInterface.UntraceableModeDefaultSettings setting) throws STException {
        // Any setting other than UNTRACEABLE_AT_POWER_ON clears bit 1.
        setBit(0x02, setting == UntraceableModeInterface.UntraceableModeDefaultSettings.UNTRACEABLE_AT_POWER_ON);
    }

    public boolean isKillDisabled() throws STException {
        return isBitSet(0x04);
    }

    public void disableKill(boolean disable) throws STException {
        setBit(0x04, disable);
    }
}
