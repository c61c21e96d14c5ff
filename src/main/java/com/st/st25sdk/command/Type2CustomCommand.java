/*
 * Adds no commands of its own; it only passes the reader to Type2Command, so it behaves exactly as
 * that class.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;

/**
 * Type 2 commands of a tag, the standard ones and those its maker adds; none is added here.
 */
public class Type2CustomCommand extends Type2Command {

    public Type2CustomCommand(RFReaderInterface readerInterface) {
        super(readerInterface);
    }
}
