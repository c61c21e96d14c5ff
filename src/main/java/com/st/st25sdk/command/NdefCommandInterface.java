/*
 * Declares writing an NDEFMsg to a tag and reading one back; both fail with STException.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

/**
 * Reading and writing a tag's NDEF message.
 */
public interface NdefCommandInterface {

    void writeNdefMessage(NDEFMsg msg) throws STException;

    NDEFMsg readNdefMessage() throws STException;
}
