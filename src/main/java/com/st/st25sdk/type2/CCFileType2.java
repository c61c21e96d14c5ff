/*
 * Keeps a cached copy of the Type 2 Capability Container and decodes its fields. Every getter goes
 * through read, which fetches the CC block via Type2Command only when the cache is invalid or
 * switched off. With the cache on, the tag is read once until invalidateCache or updateCache is
 * called. write and initEmptyCCFile replace the cached bytes and mark them valid.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;

import java.util.Arrays;

/**
 * Capability Container of a Type 2 tag, in block 3: E1, the mapping version, the data area size
 * divided by 8 and the access byte (read access in the high nibble, write access in the low one).
 * It is read from the tag while its cache is invalid, and written with OTP writes allowed.
 */
public class CCFileType2 implements CacheInterface {

	private static final int CC_LENGTH = 4;
	private static final byte CC_MAGIC_NUMBER = (byte) 0xE1;
	private static final byte CC_MAPPING_VERSION = 0x10;

	private Type2Command mType2Command;
	private byte[] mCCFile;
	/**
	 * Starts invalid, so the first read goes to the tag.
	 */
	private boolean mCacheInvalidated = true;
	/**
	 * When false, every read goes to the tag, whatever the valid flag says.
	 */
	private boolean mCacheActivated = true;

	public CCFileType2(Type2Command type2Command) {
		mType2Command = type2Command;
	}

	/**
	 * @return the CC bytes, from the tag when the cache is invalid or deactivated
	 */
	public byte[] read() throws STException {
		if (mCacheInvalidated || !mCacheActivated) {
			mCCFile = mType2Command.readBlocks(Type2Tag.TYPE2_CCFILE_BLOCK_ADDRESS, 1);
			mCacheInvalidated = false;
		}
		// Callers get a copy, so changing it does not change the cache.
		return Arrays.copyOf(mCCFile, CC_LENGTH);
	}

	/**
	 * Writes the CC held, e.g. the one made by initEmptyCCFile.
	 */
	public void write() throws STException {
		write(mCCFile);
	}

	public void write(byte[] data) throws STException {
		// OTP writes are allowed, so the CC block is written even if it is in the command's OTP
		// list. data is padded to whole blocks with zeros.
		mType2Command.writeBlocks(Type2Tag.TYPE2_CCFILE_BLOCK_ADDRESS, data, true);
		mCCFile = Arrays.copyOf(data, CC_LENGTH);
		mCacheInvalidated = false;
	}

	/**
	 * Makes the CC of an empty tag of memSizeInBytes, header included, with free access.
	 */
	public void initEmptyCCFile(int memSizeInBytes) {
		// E.g. a 48-byte data area gives size byte 6; sizes that are not a multiple of 8 are
		// rounded down. Access byte 0 gives read and write access values of 0.
		int dataAreaSize = memSizeInBytes - Type2Tag.T2T_MEMORY_HEADER_NUMBER_OF_BYTES;
		mCCFile = new byte[]{CC_MAGIC_NUMBER, CC_MAPPING_VERSION, (byte) (dataAreaSize / 8), 0x00};
		mCacheInvalidated = false;
	}

	public int getCCLength() {
		return CC_LENGTH;
	}

	public byte getMagicNumber() throws STException {
		return read()[0];
	}

	public byte getCCMappingVersion() throws STException {
		return read()[1];
	}

	/**
	 * @return the data area size in bytes
	 */
	public int getT2TAreaSize() throws STException {
		return (read()[2] & 0xFF) * 8;
	}

	public byte getCCReadAccess() throws STException {
		// The shift sign-extends the byte, so the mask is needed: 0xF0 gives 0x0F, not a negative
		// value.
		return (byte) ((read()[3] >> 4) & 0x0F);
	}

	public byte getCCWriteAccess() throws STException {
		return (byte) (read()[3] & 0x0F);
	}

	@Override
	public void invalidateCache() {
		mCacheInvalidated = true;
	}

	@Override
	public void validateCache() {
		// Marks the held bytes valid without reading the tag.
		mCacheInvalidated = false;
	}

	@Override
	public void activateCache() {
		mCacheActivated = true;
	}

	@Override
	public void deactivateCache() {
		mCacheActivated = false;
	}

	@Override
	public void updateCache() throws STException {
		// Invalidating first makes read fetch the tag again, even if the cache was valid.
		invalidateCache();
		read();
	}

	@Override
	public boolean isCacheValid() {
		return !mCacheInvalidated;
	}

	@Override
	public boolean isCacheActivated() {
		return mCacheActivated;
	}
}
