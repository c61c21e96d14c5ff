/*
 * Tracks a validity flag for each object read from a tag and passes cache orders on to objects
 * that implement CacheInterface. Invalidate, validate and update change both the flags and those
 * objects. Activate and deactivate only record the state and forward it to the objects, leaving
 * the flags unchanged.
 */
package com.st.st25sdk;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Cache of a tag: the objects read from it (CC file, system file, registers, NDEF message) with
 * whether each is still valid. Objects that keep their own cache follow its orders.
 */
public class TagCache {

    /**
     * Keys are compared by reference, so two equal but distinct objects are separate entries.
     */
    private final Map<Object, Boolean> mValidity = new IdentityHashMap<>();
    private boolean mCacheActivated = true;

    /**
     * Adds an object, valid.
     */
    public void add(Object obj) {
        if (obj != null) {
            // Adding an object again resets it to valid. Null is never stored.
            mValidity.put(obj, true);
        }
    }

    /**
     * Removes an object; null or an unknown object is ignored.
     */
    public void remove(Object obj) {
        mValidity.remove(obj);
    }

    /**
     * @return true when obj is in the cache and valid; false for null
     */
    public boolean isCacheValid(Object obj) {
        // get returns null for an unknown object, and that null counts as not valid.
        return Boolean.TRUE.equals(mValidity.get(obj));
    }

    public boolean isCacheValid() {
        // An empty cache counts as valid.
        return !mValidity.containsValue(false);
    }

    public boolean isCacheActivated() {
        return mCacheActivated;
    }

    public void invalidateCache() {
        // Changing values with setValue during iteration is allowed, because it does not change
        // the map's structure.
        for (Map.Entry<Object, Boolean> entry : mValidity.entrySet()) {
            entry.setValue(false);
            if (entry.getKey() instanceof CacheInterface) {
                ((CacheInterface) entry.getKey()).invalidateCache();
            }
        }
    }

    public void validateCache() {
        for (Map.Entry<Object, Boolean> entry : mValidity.entrySet()) {
            entry.setValue(true);
            if (entry.getKey() instanceof CacheInterface) {
                ((CacheInterface) entry.getKey()).validateCache();
            }
        }
    }

    public void activateCache() {
        mCacheActivated = true;
        for (Object obj : mValidity.keySet()) {
            if (obj instanceof CacheInterface) {
                ((CacheInterface) obj).activateCache();
            }
        }
    }

    public void deactivateCache() {
        mCacheActivated = false;
        for (Object obj : mValidity.keySet()) {
            if (obj instanceof CacheInterface) {
                ((CacheInterface) obj).deactivateCache();
            }
        }
    }

    /**
     * Reads again from the tag every object that keeps its own cache; the others are made invalid,
     * to be read from the tag when next asked for.
     */
    public void updateCache() throws STException {
        // If one object's updateCache throws, the loop stops. Entries already visited keep their
        // new flags and the rest keep their old ones. mCacheActivated is not checked.
        for (Map.Entry<Object, Boolean> entry : mValidity.entrySet()) {
            if (entry.getKey() instanceof CacheInterface) {
                ((CacheInterface) entry.getKey()).updateCache();
                entry.setValue(true);
            } else {
                entry.setValue(false);
            }
        }
    }
}
