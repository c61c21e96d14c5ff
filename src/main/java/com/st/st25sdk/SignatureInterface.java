/*
 * Declares access to a tag's signature, its key id, whether it checks out, and the decoded
 * certificate.
 */
package com.st.st25sdk;

/**
 * A tag that carries a signature of its UID.
 */
public interface SignatureInterface {

    byte getKeyIdNDA() throws STException;

    boolean isSignatureOkNDA() throws STException;

    byte[] readSignatureNDA() throws STException;

    String getDecodedCertificateNDA() throws STException;
}
