/*
 * Reads and sets the lock bits of the 16-bit configuration lock register, one bit per feature at
 * the position equal to that feature's id in ST25TVCTag. Each check calls isBitSet with 1 << fid,
 * and each lock calls setBit with true. Because setBit reads the register first, locks that are
 * already set are written back along with the new one. No method here clears a bit.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Configuration lock, 16 bits: bit fid locks the configuration of feature fid for good (bit 8, the
 * AFI, needs the second byte).
 */
public class ST25TVCRegisterLockConfiguration extends ST25TVCRegister {

    public static ST25TVCRegisterLockConfiguration newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterLockConfiguration(iso15693CustomCommand);
    }

    private ST25TVCRegisterLockConfiguration(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_LOCK, ST25TVCTag.ST25TVC_PID_REGISTER_LOCK_CONFIG,
                "LockConfiguration", "Configuration lock", RegisterAccessRights.REGISTER_READ_WRITE, 2);
    }

    public boolean isAfiProtectionConfLocked() throws STException {
        return isBitSet(1 << ST25TVCTag.ST25TVC_FID_REGISTER_AFI);
    }

    public void lockAfiProtectionConf() throws STException {
        // The whole 16-bit value is written back with this bit added, so the other locks are kept.
        setBit(1 << ST25TVCTag.ST25TVC_FID_REGISTER_AFI, true);
    }

    public boolean isPrivConfLocked() throws STException {
        return isBitSet(1 << ST25TVCTag.ST25TVC_FID_REGISTER_PRIVACY);
    }

    public void lockPrivConf() throws STException {
        setBit(1 << ST25TVCTag.ST25TVC_FID_REGISTER_PRIVACY, true);
    }

    public boolean isAndefConfLocked() throws STException {
        return isBitSet(1 << ST25TVCTag.ST25TVC_FID_REGISTER_ANDEF);
    }

    public void lockAndefConf() throws STException {
        setBit(1 << ST25TVCTag.ST25TVC_FID_REGISTER_ANDEF, true);
    }

    public boolean isTdConfLocked() throws STException {
        return isBitSet(1 << ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT);
    }

    public void lockTdConf() throws STException {
        setBit(1 << ST25TVCTag.ST25TVC_FID_REGISTER_TAMPER_DETECT, true);
    }

    public boolean isUniqueTapCodeConfLocked() throws STException {
        return isBitSet(1 << ST25TVCTag.ST25TVC_FID_REGISTER_UNIQUE_TAP_CODE);
    }

    public void lockUniqueTapCodeConf() throws STException {
        setBit(1 << ST25TVCTag.ST25TVC_FID_REGISTER_UNIQUE_TAP_CODE, true);
    }

    public boolean isArea2ConfLocked() throws STException {
        return isBitSet(1 << ST25TVCTag.ST25TVC_FID_REGISTER_RW_PROTECTION_A2);
    }

    public void lockArea2Conf() throws STException {
        setBit(1 << ST25TVCTag.ST25TVC_FID_REGISTER_RW_PROTECTION_A2, true);
    }

    public boolean isArea1ConfLocked() throws STException {
        return isBitSet(1 << ST25TVCTag.ST25TVC_FID_REGISTER_RW_PROTECTION_A1);
    }

    public void lockArea1Conf() throws STException {
        setBit(1 << ST25TVCTag.ST25TVC_FID_REGISTER_RW_PROTECTION_A1, true);
    }
}
