/*
 * Reads the tag's system information once, through an ISO 15693 extended get system info request,
 * and answers later calls from the kept copy. read fills mSysFile and clears mCacheInvalidated.
 * getNumberOfBlocks and getBlockSizeInBytes decode fixed offsets of that copy. invalidateCache or
 * updateCache makes the next read go to the tag, and deactivateCache makes every read go to the
 * tag.
 */
package com.st.st25sdk.type5;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693Command;

import java.util.Arrays;

/**
 * System file of a Type 5 tag, from its extended get system info answer: info flags, UID, DSFID,
 * AFI, number of blocks - 1 (2 bytes, least significant first), block size - 1, IC reference.
 * Read once, then kept until the cache is invalidated.
 */
public class SysFileType5Extended implements CacheInterface {

    private final Iso15693Command mIso15693Command;
    private byte[] mSysFile;
    private boolean mCacheInvalidated = true;
    private boolean mCacheActivated = true;

    public SysFileType5Extended(Iso15693Command iso15693Command) {
        mIso15693Command = iso15693Command;
    }

    /**
     * @return the answer without its response flags
     */
    public byte[] read() throws STException {
        // With the cache deactivated, the tag is read on every call, whatever the valid flag says.
        if (mCacheInvalidated || !mCacheActivated) {
            byte[] response = mIso15693Command.extendedGetSystemInfo();
            // Byte 0 of the response is dropped, so offset 11 below is byte 12 of the raw answer.
            mSysFile = Arrays.copyOfRange(response, 1, response.length);
            mCacheInvalidated = false;
        }
        return mSysFile;
    }

    public int getNumberOfBlocks() throws STException {
        byte[] sysFile = read();
        // Two bytes, low byte first, plus one: bytes 0x3F, 0x00 give 63 + 1 = 64 blocks.
        return ((sysFile[11] & 0xFF) | ((sysFile[12] & 0xFF) << 8)) + 1;
    }

    public int getBlockSizeInBytes() throws STException {
        // Only the low five bits count: 0x03 gives 4-byte blocks.
        return (read()[13] & 0x1F) + 1;
    }

    @Override
    public void invalidateCache() {
        mCacheInvalidated = true;
    }

    @Override
    public void validateCache() {
        // Marks the copy valid without reading the tag, so read then returns whatever mSysFile
        // already holds.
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
