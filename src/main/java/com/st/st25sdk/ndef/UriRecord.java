/*
 * Keeps a URI as a one-byte identifier code plus content, and rebuilds the full URI or the payload
 * from them on demand. The string constructor picks the code by matching URI_PREFIXES. getPayload
 * writes the code, then the content in UTF-8, and NDEFRecord.serialize uses that payload.
 * NdefRecordFactory reverses it when parsing.
 */
package com.st.st25sdk.ndef;

import java.nio.charset.StandardCharsets;

/**
 * NDEF URI record: an identifier code that stands for the URI's prefix, and the rest of the URI
 * as its content.
 */
public class UriRecord extends NDEFRecord {

    public static final byte[] RTD_URI = {'U'};

    /**
     * Prefix of each identifier code, from the NFC Forum URI record type definition.
     */
    private static final String[] URI_PREFIXES = {
            "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
            "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
            "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
            "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
            "urn:nfc:"};

    private byte mUriID;
    private String mContent;

    /**
     * @param uri the full URI; its longest known prefix becomes the identifier code
     */
    public UriRecord(String uri) {
        this((byte) 0, uri);
        for (int code = 1; code < URI_PREFIXES.length; code++) {
            if (uri.startsWith(URI_PREFIXES[code]) && URI_PREFIXES[code].length() > URI_PREFIXES[mUriID].length()) {
                mUriID = (byte) code;
            }
        }
        // The content is what follows the chosen prefix.
        mContent = uri.substring(URI_PREFIXES[mUriID].length());
    }

    /**
     * @param uriID   identifier code
     * @param content the URI without the prefix of its code
     */
    public UriRecord(byte uriID, String content) {
        // The inherited payload field is left null; getPayload builds the payload from the code
        // and content instead.
        super(TNF_WELLKNOWN, RTD_URI, new byte[0], null);
        mUriID = uriID;
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    /**
     * @return the full URI
     */
    public String getUri() {
        int code = mUriID & 0xFF;
        // The code is read unsigned; a code past the table adds no prefix.
        return (code < URI_PREFIXES.length ? URI_PREFIXES[code] : "") + mContent;
    }

    @Override
    public byte[] getPayload() {
        // Built fresh on each call, so setContent changes what the next serialize writes.
        byte[] content = mContent.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + content.length];
        payload[0] = mUriID;
        System.arraycopy(content, 0, payload, 1, content.length);
        return payload;
    }
}
