/*
 * Exposes the read-only one-byte key id register; its value is read through getRegisterValue
 * inherited from STRegister, since this class adds no accessor.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Id of the key of the UID signature.
 */
public class ST25TVCRegisterKeyId extends ST25TVCRegister {

    public static ST25TVCRegisterKeyId newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterKeyId(iso15693CustomCommand);
    }

    private ST25TVCRegisterKeyId(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_SIGNATURE_KEYID, ST25TVCTag.ST25TVC_PID_REGISTER_KEYID_VALUE,
                "KeyId", "Signature key id", RegisterAccessRights.REGISTER_READ_ONLY, 1);
    }
}
