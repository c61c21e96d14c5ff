/*
 * Reads the one-byte register that holds the last block of area 1; this class adds no setter of
 * its own.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Last block of area 1 (4-byte blocks); area 2 holds the blocks after it. A value beyond the last
 * block of the memory makes area 1 the whole memory.
 */
public class ST25TVCRegisterArea1EndBlock extends ST25TVCRegister {

    public static ST25TVCRegisterArea1EndBlock newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25TVCRegisterArea1EndBlock(iso15693CustomCommand);
    }

    private ST25TVCRegisterArea1EndBlock(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25TVCTag.ST25TVC_FID_REGISTER_RW_PROTECTION_A1, ST25TVCTag.ST25TVC_PID_REGISTER_RW_PROTECTION_A1_END,
                "Area1EndBlock", "Last block of area 1", RegisterAccessRights.REGISTER_READ_WRITE, 1);
    }

    /**
     * @return the register value, 0 to 255
     */
    public int getEndArea1() throws STException {
        // With value 15, area 2 starts at block 16, which is byte 64; readTagRegisterValue builds
        // the value unsigned, so it is never negative.
        return getRegisterValue();
    }
}
