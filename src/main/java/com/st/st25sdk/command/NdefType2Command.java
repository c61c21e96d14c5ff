/*
 * Lays an NDEF message out as TLV bytes on a Type 2 tag and reads it back. writeNdefMessage builds
 * the TLV, checks it against mT2TAreaEndAddress, then hands it to writeBytesInTlvsArea.
 * readNdefMessage reads the header, then the whole TLV, through readBytesFromTlvsArea. Both paths
 * go through segments, which cuts a byte range into pieces around the areas to skip. Each piece is
 * then read or written with the byte-level calls of Type2Command.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.st.st25sdk.STException.STExceptionCode.NDEF_MESSAGE_TOO_BIG;

/**
 * Writes and reads the NDEF TLV of a Type 2 tag: the NDEF message in an NDEF TLV, then a
 * Terminator TLV where it falls inside the T2T area. Bytes are laid from a byte address on,
 * stepping over the areas to skip, each {offset, size} in bytes, sorted by offset; the list may
 * be null.
 */
public class NdefType2Command extends Type2Command {

    private static final byte NDEF_TLV = 0x03;
    private static final byte TERMINATOR_TLV = (byte) 0xFE;

    /**
     * Stays at Integer.MAX_VALUE, so no size check can fail, until setT2TAreaEndAddress is called.
     * The value is exclusive.
     */
    private int mT2TAreaEndAddress = Integer.MAX_VALUE;

    public NdefType2Command(RFReaderInterface readerInterface) {
        super(readerInterface);
    }

    /**
     * @param t2tAreaEndAddress address of the first byte after the T2T area, from the CC
     */
    public void setT2TAreaEndAddress(int t2tAreaEndAddress) {
        mT2TAreaEndAddress = t2tAreaEndAddress;
    }

    public void writeNdefMessage(int startAddress, NDEFMsg msg, List<int[]> areasToSkip) throws STException {
        byte[] message = msg.serialize();
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(NDEF_TLV);
        // Lengths up to 254 take one byte. From 255 on, 0xFF is followed by the length in two
        // bytes, high first, since write keeps only the low 8 bits; e.g. 300 gives FF 01 2C.
        if (message.length < 0xFF) {
            tlv.write(message.length);
        } else {
            tlv.write(0xFF);
            tlv.write(message.length >> 8);
            tlv.write(message.length);
        }
        tlv.write(message, 0, message.length);
        // Compares the true end, after any skipped areas are stepped over, with the exclusive end
        // of the T2T area. Only the TLV without a Terminator has to fit.
        if (endAddress(startAddress, tlv.size(), areasToSkip) > mT2TAreaEndAddress) {
            throw new STException(NDEF_MESSAGE_TOO_BIG);
        }
        // E.g. area end 64, start 16, nothing skipped: a 48-byte TLV ends at 64 and fits, but the
        // Terminator would end at 65, so it is left out. A 47-byte TLV gets it.
        if (endAddress(startAddress, tlv.size() + 1, areasToSkip) <= mT2TAreaEndAddress) {
            tlv.write(TERMINATOR_TLV);
        }
        // The TLV is written with OTP writes refused, so a piece landing in a block of the OTP
        // list throws BAD_PARAMETER.
        writeBytesInTlvsArea(startAddress, tlv.toByteArray(), areasToSkip);
    }

    /**
     * @return the message of the NDEF TLV at startAddress, or null when no NDEF TLV is there
     */
    public NDEFMsg readNdefMessage(int startAddress, List<int[]> areasToSkip) throws STException {
        // Four bytes cover both length forms. If the first byte is not the NDEF TLV tag, the
        // method returns null without reading further.
        byte[] header = readBytesFromTlvsArea(startAddress, 4, areasToSkip);
        if (header[0] != NDEF_TLV) {
            return null;
        }
        int headerSize = 2;
        int length = header[1] & 0xFF;
        // 0xFF marks the three-byte length form, with the length in the next two bytes, high
        // first.
        if (length == 0xFF) {
            headerSize = 4;
            length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        }
        // Reads the whole TLV again from the start, header included, so skipped areas are stepped
        // over the same way; then only the value is kept.
        byte[] tlv = readBytesFromTlvsArea(startAddress, headerSize + length, areasToSkip);
        return new NDEFMsg(Arrays.copyOfRange(tlv, headerSize, tlv.length));
    }

    public void writeBytesInTlvsArea(int address, byte[] data, List<int[]> areasToSkip) throws STException {
        int offset = 0;
        for (int[] segment : segments(address, data.length, areasToSkip)) {
            // Each piece goes through writeBytes, which reads and rewrites the whole blocks it
            // touches. offset walks data in step with the pieces.
            writeBytes(segment[0], Arrays.copyOfRange(data, offset, offset + segment[1]), false);
            offset += segment[1];
        }
    }

    public byte[] readBytesFromTlvsArea(int address, int numberOfBytes, List<int[]> areasToSkip) throws STException {
        byte[] data = new byte[0];
        for (int[] segment : segments(address, numberOfBytes, areasToSkip)) {
            // The pieces are joined in order, so the result has exactly numberOfBytes bytes with
            // the skipped areas left out.
            data = Helper.concatenateByteArrays(data, readBytes(segment[0], segment[1]));
        }
        return data;
    }

    /**
     * @return the address after the last of numberOfBytes laid from address
     */
    private static int endAddress(int address, int numberOfBytes, List<int[]> areasToSkip) {
        // Every TLV here has at least two bytes, so the list is not empty. The end is the last
        // piece's address plus its size.
        List<int[]> segments = segments(address, numberOfBytes, areasToSkip);
        int[] last = segments.get(segments.size() - 1);
        return last[0] + last[1];
    }

    /**
     * Splits numberOfBytes from address into the {address, size} pieces between the areas to skip.
     */
    private static List<int[]> segments(int address, int numberOfBytes, List<int[]> areasToSkip) {
        // E.g. address 10, 20 bytes, one area {16, 4}: the area lies ahead, so the first piece is
        // {10, 6}. Address becomes 16, inside the area, so it jumps to 20; with no later area, the
        // last piece is {20, 14}.
        List<int[]> segments = new ArrayList<>();
        while (numberOfBytes > 0) {
            int limit = Integer.MAX_VALUE;
            if (areasToSkip != null) {
                for (int[] area : areasToSkip) {
                    // An address inside an area moves to that area's end and the scan goes on, so
                    // later, sorted areas are checked from the new address. The first area
                    // starting beyond it bounds the piece.
                    if (address >= area[0] && address < area[0] + area[1]) {
                        address = area[0] + area[1];
                    } else if (area[0] > address) {
                        limit = area[0];
                        break;
                    }
                }
            }
            // With no area ahead, limit stays Integer.MAX_VALUE and the piece takes all remaining
            // bytes.
            int size = Math.min(numberOfBytes, limit - address);
            segments.add(new int[]{address, size});
            numberOfBytes -= size;
            address += size;
        }
        return segments;
    }
}
