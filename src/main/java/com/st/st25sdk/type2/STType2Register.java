/*
 * Maps one 32-bit register onto a single tag block. Reads fetch that block through the Type 2
 * command object and assemble the value with byte 0 as least significant. Writes send the value's
 * reversed four-byte form back to the same block. Any data size other than 32 bits raises
 * NOT_SUPPORTED.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Type2Command;

/**
 * Base Type2 Register object.
 * 
 */
public class STType2Register extends STRegister {
	protected Type2Command mType2Command;
	protected int mBlockNumber;
	
	public STType2Register(Type2Command type2Command, int blockNumber, String registerName, String registerDescription, RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
		super(blockNumber, registerName, registerDescription, registerAccessRights, registerDataSize);
		
		this.mType2Command = type2Command;
		this.mBlockNumber = blockNumber;
	}
	
	@Override
	protected int readTagRegisterValue() throws STException {
		byte[] response = mType2Command.readBlocks(mBlockNumber, 1);
				
		switch (this.mRegisterDataSize) {
		case REGISTER_DATA_ON_32_BITS:
			// A one-block read must return exactly four bytes; any other length is reported as a
			// failed command carrying the response.
			if(response.length != 4)
				throw new STException(STExceptionCode.CMD_FAILED, response);
			
			// Example: a response of {0x01,0x02,0x03,0x04} gives 0x04030201.
			mRegisterValue = (Helper.convertByteToUnsignedInt(response[3]) << 24) + (Helper.convertByteToUnsignedInt(response[2]) << 16) + (Helper.convertByteToUnsignedInt(response[1]) << 8) + Helper.convertByteToUnsignedInt(response[0]);
			mCacheInvalidated = false;
			
			return mRegisterValue;

		default:
			throw new STException(STExceptionCode.NOT_SUPPORTED);
		}
	}

	@Override
	protected void writeRegisterValue(int value) throws STException {
		boolean allowWriteOfOtpBlocks;
				
		switch (this.mRegisterDataSize) {
		case REGISTER_DATA_ON_32_BITS:
			// The four-byte form is reversed before writing, so the block's byte order pairs with
			// the read side.
			byte registerValue[] = Helper.reverseByteArray(Helper.convertIntTo4BytesHexaFormat(value));
			// Only registers declared REGISTER_READ_WRITE_OTP let writeBlocks touch
			// one-time-programmable blocks; every other register passes false.
			if (mRegisterAccessRights == RegisterAccessRights.REGISTER_READ_WRITE_OTP)
				allowWriteOfOtpBlocks = true;
			else
				allowWriteOfOtpBlocks = false;
			mType2Command.writeBlocks(mBlockNumber, registerValue, allowWriteOfOtpBlocks);
			break;

		default:
			throw new STException(STExceptionCode.NOT_SUPPORTED);
		}
	}
}
