/*
 * Declares control of a tag's untraceable mode. Callers can enter it with a password, toggle it
 * with a password and a request flag, and get or set two settings. The policy sets whether an
 * untraceable tag answers inventories, and the default settings set whether it wakes up traceable.
 * Iso15693CustomCommand offers a toggleUntraceableMode command taking a password and a flag.
 */
package com.st.st25sdk;

/**
 * A tag that can hide itself: in untraceable mode it answers only as its policy allows.
 */
public interface UntraceableModeInterface {

    /**
     * Whether a tag in untraceable mode answers inventories.
     */
    enum UntraceableModePolicy {
        SILENT_MODE,
        RESPONSIVE_MODE
    }

    /**
     * Mode in which the tag wakes up.
     */
    enum UntraceableModeDefaultSettings {
        TRACEABLE_AT_POWER_ON,
        UNTRACEABLE_AT_POWER_ON
    }

    void enableUntraceableMode(byte[] password) throws STException;

    void toggleUntraceableMode(byte[] password, byte flag) throws STException;

    UntraceableModePolicy getUntraceableModePolicy() throws STException;

    void setUntraceableModePolicy(UntraceableModePolicy mode) throws STException;

    UntraceableModeDefaultSettings getUntraceableModeDefaultSettings() throws STException;

    void setUntraceableModeDefaultSettings(UntraceableModeDefaultSettings mode) throws STException;
}
