/*
 * Works out from a Memory Control TLV value where a reserved area starts and how many bytes it
 * holds.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.ControlTlv;

/**
 * Reserved area given by a Memory Control TLV. Its 3-byte value: the page address (high nibble)
 * and byte offset (low nibble), the size in bytes, and log2 of the bytes per page (high nibble of
 * the third byte).
 */
public class ReservedAreaType2Configuration {

	private int mRaFirstByteAddress;
	private int mRaSize;

	public ReservedAreaType2Configuration(ControlTlv memoryControlTlv) {
		byte[] value = memoryControlTlv.getValue();
		int pageAddress = (value[0] >> 4) & 0x0F;
		int byteOffset = value[0] & 0x0F;
		// E.g. value 23 08 20: 4 bytes per page, page 2, offset 3, so the area starts at byte 11
		// and holds 8 bytes. A size byte of 0 stays 0.
		int bytesPerPage = 1 << ((value[2] >> 4) & 0x0F);
		mRaFirstByteAddress = pageAddress * bytesPerPage + byteOffset;
		mRaSize = value[1] & 0xFF;
	}

	public int getRaFirstByteAddress() {
		return mRaFirstByteAddress;
	}

	public int getRaSize() {
		return mRaSize;
	}
}
