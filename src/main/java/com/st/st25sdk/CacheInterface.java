/*
 * Declares the cache controls that STRegister and TagCache both implement: marking cached values
 * valid or invalid, switching caching on or off, and rereading.
 */
package com.st.st25sdk;

/**
 * An object that keeps values read from the tag.
 */
public interface CacheInterface {

    void invalidateCache();

    void validateCache();

    void activateCache();

    void deactivateCache();

    /**
     * Reads the cached values again from the tag.
     */
    void updateCache() throws STException;

    boolean isCacheValid();

    boolean isCacheActivated();
}
