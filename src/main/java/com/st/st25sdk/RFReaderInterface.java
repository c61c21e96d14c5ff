/*
 * Declares the reader the library sends frames through. Iso15693Command builds each frame, calls
 * transceive with null for obj, and treats a null or empty answer as no response. The other
 * methods report the reader's transmit limit and tell it the answer length to expect.
 */
package com.st.st25sdk;

/**
 * Reader through which the library talks to a tag. The caller of the library implements it.
 */
public interface RFReaderInterface {

    /**
     * Ways a reader may exchange frames with a tag.
     */
    enum TransceiveMode {
        NORMAL
    }

    /**
     * Sends a frame to the tag and returns its answer.
     *
     * @param obj         reserved, may be null
     * @param commandName name of the command, for logs
     * @param frame       command frame
     * @return the tag's answer frame
     * @throws STException RFREADER_NO_RESPONSE when the tag does not answer
     */
    byte[] transceive(Object obj, String commandName, byte[] frame) throws STException;

    /**
     * @return the longest frame, in bytes, the reader can send
     */
    int getMaxTransmitLengthInBytes();

    /**
     * Tells the reader the length of the next expected answer.
     *
     * @param length answer length in bytes
     */
    void setTagResponseLengthInBytes(int length);
}
