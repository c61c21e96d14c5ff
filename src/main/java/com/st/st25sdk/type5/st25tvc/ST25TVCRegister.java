/*
 * Maps one configuration register onto the readConfig and writeConfig custom commands, with the
 * feature and parameter ids picking the register. The STRegister base calls readTagRegisterValue
 * and writeRegisterValue, which turn the answer bytes into an int and back, least significant byte
 * first. Subclasses each name one register and build on isBitSet and setBit, which read the whole
 * value before changing any bit.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * A configuration register of the ST25TVC, read with readConfig and written with writeConfig at
 * its feature and parameter id. Its address is (feature id << 8) + parameter id; its value is the
 * configuration bytes, the first one least significant.
 */
public class ST25TVCRegister extends STRegister {

    protected Iso15693CustomCommand mIso15693CustomCommand;
    protected int mFeatureId;
    protected int mParameterId;

    /**
     * @param nbrOfBytes width of the value, 1 to 4 bytes
     */
    protected ST25TVCRegister(Iso15693CustomCommand iso15693CustomCommand, int featureId, int parameterId,
                              String registerName, String registerDescription,
                              RegisterAccessRights registerAccessRights, int nbrOfBytes) {
        // The width is picked by position in RegisterDataSize, so index 0 must mean one byte,
        // matching ordinal() + 1 in writeRegisterValue; feature 3 with parameter 1 gives address
        // 0x0301.
        super((featureId << 8) + parameterId, registerName, registerDescription, registerAccessRights,
                RegisterDataSize.values()[nbrOfBytes - 1]);
        mIso15693CustomCommand = iso15693CustomCommand;
        mFeatureId = featureId;
        mParameterId = parameterId;
    }

    @Override
    protected int readTagRegisterValue() throws STException {
        byte[] response = mIso15693CustomCommand.readConfig((byte) mFeatureId, (byte) mParameterId);
        int value = 0;
        // Index 0 of the answer is skipped, and the loop runs from the last byte down so the last
        // byte ends up most significant: answer 00 34 12 gives 0x1234.
        for (int i = response.length - 1; i >= 1; i--) {
            value = (value << 8) | (response[i] & 0xFF);
        }
        return value;
    }

    @Override
    protected void writeRegisterValue(int value) throws STException {
        int nbrOfBytes = mRegisterDataSize.ordinal() + 1;
        // A one-byte register goes through the single-byte form of writeConfig.
        if (nbrOfBytes == 1) {
            mIso15693CustomCommand.writeConfig((byte) mFeatureId, (byte) mParameterId, (byte) value);
        } else {
            byte[] values = new byte[nbrOfBytes];
            for (int i = 0; i < nbrOfBytes; i++) {
                // Byte i holds bits 8i to 8i+7 of value, so 0x1234 in two bytes is sent as 34 12.
                values[i] = (byte) (value >> (8 * i));
            }
            mIso15693CustomCommand.writeConfig((byte) mFeatureId, (byte) mParameterId, values);
        }
    }

    protected boolean isBitSet(int mask) throws STException {
        return (getRegisterValue() & mask) != 0;
    }

    protected void setBit(int mask, boolean set) throws STException {
        int value = getRegisterValue();
        // The whole value is read and written back, so every bit outside mask keeps what the
        // register held.
        setRegisterValue(set ? (value | mask) : (value & ~mask));
    }
}
