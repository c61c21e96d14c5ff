/*
 * Carries an error code and, when one exists, the tag's response that caused it. Iso15693Command,
 * for example, attaches the whole response whose error flag was set. The exception message is the
 * code's name, so getMessage gives text such as "CMD_FAILED".
 */
package com.st.st25sdk;

/**
 * Exception raised by the library, carrying an error code and, where there is one, the tag's
 * response that caused it.
 */
public class STException extends Exception {

    /**
     * Error codes of the library.
     */
    public enum STExceptionCode {
        BAD_PARAMETER,
        CMD_FAILED,
        INVALID_DATA,
        INVALID_DATA_PARAM,
        INVALID_CCFILE,
        INVALID_NDEF_DATA,
        NDEF_MESSAGE_TOO_BIG,
        NOT_SUPPORTED,
        IMPLEMENTED_IN_NDA_VERSION,
        TAG_NOT_IN_THE_FIELD,
        RFREADER_NO_RESPONSE,
        NFC_TYPE3_ERROR_OUT_OF_SCOPE,
        NFC_TYPE3_ERROR_MEMORY_ERROR,
        NFC_TYPE3_ERROR_EXCESSIVE_WRITES,
        NFC_TYPE3_ERROR_PROPRIETARY_ERROR_CONDITIONS,
        NFC_TYPE3_ERROR_RFU,
        ISO15693_CMD_NOT_SUPPORTED,
        ISO15693_CMD_NOT_RECOGNIZED,
        ISO15693_BLOCK_NOT_AVAILABLE,
        ISO15693_BLOCK_IS_LOCKED,
        ISO15693_BLOCK_WRITE_FAILED,
        ISO15693_BLOCK_PROTECTED
    }

    private final STExceptionCode mError;
    /**
     * Null when the one-argument constructor is used.
     */
    private final byte[] mData;

    public STException(STExceptionCode error) {
        this(error, null);
    }

    /**
     * @param error error code
     * @param data  the tag's response that caused the error
     */
    public STException(STExceptionCode error, byte[] data) {
        super(error.toString());
        mError = error;
        // The array is stored as given, not copied, so later changes to it show through
        // getErrorData.
        mData = data;
    }

    public STExceptionCode getError() {
        return mError;
    }

    /**
     * @return the tag's response carried by this exception, or null
     */
    public byte[] getErrorData() {
        return mData;
    }
}
