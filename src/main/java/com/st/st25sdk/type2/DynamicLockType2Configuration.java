/*
 * Works out from a Lock Control TLV value where the dynamic lock bits start and how many bytes
 * they fill.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.ControlTlv;

/**
 * Dynamic Lock Area given by a Lock Control TLV. Its 3-byte value: the page address (high nibble)
 * and byte offset (low nibble), the number of lock bits (0 meaning 256), and log2 of the bytes per
 * page (high nibble of the third byte).
 */
public class DynamicLockType2Configuration {

	private int mDlaFirstByteAddress;
	private int mDlaNbrBits;

	public DynamicLockType2Configuration(ControlTlv lockControlTlv) {
		byte[] value = lockControlTlv.getValue();
		int pageAddress = (value[0] >> 4) & 0x0F;
		int byteOffset = value[0] & 0x0F;
		// E.g. value 48 00 40: 16 bytes per page, page 4, offset 8, so the first byte is 72. 0
		// lock bits means 256, which gives 32 bytes.
		int bytesPerPage = 1 << ((value[2] >> 4) & 0x0F);
		mDlaFirstByteAddress = pageAddress * bytesPerPage + byteOffset;
		mDlaNbrBits = (value[1] == 0) ? 256 : (value[1] & 0xFF);
	}

	public int getDlaFirstByteAddress() {
		return mDlaFirstByteAddress;
	}

	/**
	 * @return the bytes holding the lock bits
	 */
	public int getDlaNbrBytes() {
		// Rounded up: 20 bits take 3 bytes.
		return (mDlaNbrBits + 7) / 8;
	}
}
