/*
 * Declares access to a tag's STRegister objects: all of them, the dynamic ones, or one by address.
 */
package com.st.st25sdk;

import java.util.List;

/**
 * A tag with registers.
 */
public interface RegisterInterface {

    List<STRegister> getRegisterList();

    List<STRegister> getDynamicRegisterList();

    STRegister getRegister(int registerAddress);
}
