/*
 * Caches a tag register's value and leaves the real tag access to subclasses through
 * readTagRegisterValue and writeRegisterValue. Two flags control reads. mCacheInvalidated forces
 * the next get to read the tag, and clearing mCacheActivated makes every get read it. A set writes
 * first, then caches the written value and notifies listeners in the order they were added.
 * TagCache can drive these flags through CacheInterface.
 */
package com.st.st25sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A register of a tag. Its value is cached: getRegisterValue reads the tag only while the cache is
 * invalid or deactivated; setRegisterValue writes the tag, keeps the value and tells the listeners.
 */
public abstract class STRegister implements CacheInterface {

    public enum RegisterAccessRights {
        REGISTER_READ_ONLY,
        REGISTER_READ_WRITE,
        REGISTER_READ_WRITE_OTP
    }

    public enum RegisterDataSize {
        REGISTER_DATA_ON_8_BITS,
        REGISTER_DATA_ON_16_BITS,
        REGISTER_DATA_ON_24_BITS,
        REGISTER_DATA_ON_32_BITS
    }

    /**
     * Told after each write of the register.
     */
    public interface RegisterListener {
        void registerChange() throws STException;
    }

    protected int mRegisterAddress;
    protected String mRegisterName;
    protected String mRegisterDescription;
    protected RegisterAccessRights mRegisterAccessRights;
    protected RegisterDataSize mRegisterDataSize;
    protected int mRegisterValue;
    /**
     * Starts invalidated, so the first getRegisterValue always reads the tag.
     */
    protected boolean mCacheInvalidated = true;
    protected boolean mCacheActivated = true;
    private final List<RegisterListener> mListeners = new ArrayList<>();

    public STRegister(int registerAddress, String registerName, String registerDescription,
                      RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        mRegisterAddress = registerAddress;
        mRegisterName = registerName;
        mRegisterDescription = registerDescription;
        mRegisterAccessRights = registerAccessRights;
        mRegisterDataSize = registerDataSize;
    }

    /**
     * Reads the register from the tag.
     */
    protected abstract int readTagRegisterValue() throws STException;

    /**
     * Writes the register on the tag.
     */
    protected abstract void writeRegisterValue(int value) throws STException;

    public int getRegisterValue() throws STException {
        // While caching is deactivated, every call reads the tag and still marks the value valid.
        // Reactivating caching then serves that last read.
        if (mCacheInvalidated || !mCacheActivated) {
            mRegisterValue = readTagRegisterValue();
            mCacheInvalidated = false;
        }
        return mRegisterValue;
    }

    public void setRegisterValue(int value) throws STException {
        // The tag is written first, so if the write throws, the cached value, the flag and the
        // listeners are left unchanged.
        writeRegisterValue(value);
        // The value is cached as written, without reading the tag back.
        mRegisterValue = value;
        mCacheInvalidated = false;
        // If a listener throws, the exception propagates and later listeners are skipped, although
        // the tag was already written.
        for (RegisterListener listener : mListeners) {
            listener.registerChange();
        }
    }

    public void addRegisterListener(RegisterListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void invalidateCache() {
        mCacheInvalidated = true;
    }

    @Override
    public void validateCache() {
        // Marks the value valid without reading the tag. Before any read or write, that value is
        // 0.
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
        // Invalidating first forces a tag read even when the cache is valid.
        invalidateCache();
        getRegisterValue();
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
