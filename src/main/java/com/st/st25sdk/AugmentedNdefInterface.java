/*
 * Declares what a tag offers for its augmented NDEF string. Callers can switch the feature and its
 * UID and separator parts on or off, choose the separator text and the byte address where the
 * string starts, write the URI record that carries it, and read back the string the tag shows. Any
 * call can fail with STException.
 */
package com.st.st25sdk;

import com.st.st25sdk.ndef.UriRecord;

/**
 * A tag that shows an augmented NDEF (ANDEF) string, made of its UID, a custom message, a tap code
 * and its tamper status, at a place of its NDEF message.
 */
public interface AugmentedNdefInterface {

    void writeAndefUri(UriRecord uriRecord) throws STException;

    String getAndefString() throws STException;

    void setAndefSeparator(String andefSeparator) throws STException;

    String getAndefSeparator() throws STException;

    boolean isAndefUidEnabled() throws STException;

    void enableAndefUid(boolean enable) throws STException;

    boolean isAndefSeparatorEnabled() throws STException;

    void enableAndefSeparator(boolean enable) throws STException;

    void setAndefStartAddressInBytes(int andefStartAddressInBytes) throws STException;

    int getAndefStartAddressInBytes() throws STException;

    boolean isAndefEnabled() throws STException;

    void enableAndef(boolean enable) throws STException;
}
