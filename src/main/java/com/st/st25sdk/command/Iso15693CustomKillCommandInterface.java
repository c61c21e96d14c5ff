/*
 * Declares three kill operations: killing the tag with a password, writing a new kill password and
 * locking it. Each returns one byte.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * A tag that can be killed.
 */
public interface Iso15693CustomKillCommandInterface {

    byte kill(byte[] killPassword) throws STException;

    byte writeKill(byte[] newKillPassword) throws STException;

    byte lockKill() throws STException;
}
