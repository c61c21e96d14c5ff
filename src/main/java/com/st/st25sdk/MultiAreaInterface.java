/*
 * Declares access to a memory split into areas numbered from 1. Callers can get or set the number
 * of areas and read each area's size and offset in blocks or bytes. They can find the area holding
 * a byte address and manage each area's password number and read/write rights.
 * setReadWriteProtection with a password presents the configuration password before changing
 * rights.
 */
package com.st.st25sdk;

import java.util.List;

/**
 * A tag whose memory is split in areas, numbered from 1, each with its rights and password.
 */
public interface MultiAreaInterface {

    int getMaxNumberOfAreas();

    int getNumberOfAreas() throws STException;

    void setNumberOfAreas(int nbOfAreas) throws STException;

    int getAreaSizeInBytes(int area) throws STException;

    int getAreaOffsetInBlocks(int area) throws STException;

    int getAreaOffsetInBytes(int area) throws STException;

    int getAreaFromByteAddress(int address) throws STException;

    int getAreaPasswordLength(int area) throws STException;

    int getPasswordNumber(int area) throws STException;

    void setPasswordNumber(int area, int passwordNumber) throws STException;

    /**
     * Returns the rights values that the given area accepts.
     */
    List<TagHelper.ReadWriteProtection> getPossibleReadWriteProtection(int area) throws STException;

    TagHelper.ReadWriteProtection getReadWriteProtection(int area) throws STException;

    void setReadWriteProtection(int area, TagHelper.ReadWriteProtection protection) throws STException;

    /**
     * Presents the configuration password, then changes the rights.
     */
    void setReadWriteProtection(int area, TagHelper.ReadWriteProtection protection, byte[] password) throws STException;
}
