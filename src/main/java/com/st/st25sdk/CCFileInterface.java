/*
 * Declares access to a tag's Capability Container. initEmptyCCFile prepares content that the
 * argument-free writeCCFile then writes, while the other writeCCFile writes bytes supplied by the
 * caller. The getters each return one CC field.
 */
package com.st.st25sdk;

/**
 * A tag's Capability Container (CC) file: reading, writing and its fields.
 */
public interface CCFileInterface {

    byte[] readCCFile() throws STException;

    void writeCCFile() throws STException;

    void writeCCFile(byte[] data) throws STException;

    /**
     * Prepares the CC of an empty tag, to be written by {@link #writeCCFile()}.
     */
    void initEmptyCCFile() throws STException;

    int getCCFileLength() throws STException;

    byte getCCMagicNumber() throws STException;

    byte getCCMappingVersion() throws STException;

    /**
     * @return the memory size given by the CC, in bytes
     */
    int getCCMemorySize() throws STException;

    byte getCCReadAccess() throws STException;

    byte getCCWriteAccess() throws STException;
}
