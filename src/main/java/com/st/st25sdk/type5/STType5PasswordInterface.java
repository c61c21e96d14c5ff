/*
 * Declares what a Type 5 tag with numbered passwords must offer: present a password, replace one,
 * report a password's length, and name the password number that guards the tag's configuration.
 */
package com.st.st25sdk.type5;

import com.st.st25sdk.STException;

/**
 * A Type 5 tag with passwords, numbered from 0.
 */
public interface STType5PasswordInterface {

    void presentPassword(int passwordNumber, byte[] password) throws STException;

    void writePassword(int passwordNumber, byte[] newPassword) throws STException;

    /**
     * @return the password length in bits
     */
    int getPasswordLength(int passwordNumber) throws STException;

    int getConfigurationPasswordNumber();
}
