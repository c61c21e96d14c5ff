/*
 * Provides static conversions used across the library: between ints and big-endian byte groups,
 * between bytes and uppercase hex text, and between ASCII text and ints packed with the first
 * character in the lowest byte. It also provides byte-array reversal, concatenation, sub-array
 * search and reading one byte from a stream with an error on end of stream. None of the methods
 * keeps state.
 */
package com.st.st25sdk;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static com.st.st25sdk.STException.STExceptionCode.INVALID_DATA;

/**
 * Conversions of bytes, integers and strings used across the library.
 */
public class Helper {

    public static int convertByteToUnsignedInt(byte value) {
        // Masking gives 0 to 255, so byte -1 becomes 255 instead of -1.
        return value & 0xFF;
    }

    /**
     * @return a reversed copy of data, or null for null
     */
    public static byte[] reverseByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        // Builds a new array and leaves data untouched.
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    /**
     * @return the value on 4 bytes, most significant first
     */
    public static byte[] convertIntTo4BytesHexaFormat(int value) {
        // Each cast keeps the low 8 bits of the shifted value. For example, 0x12345678 gives 12 34
        // 56 78.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * @return the value on 3 bytes, most significant first
     */
    public static byte[] convertIntTo3BytesHexaFormat(int value) {
        // Bits above the third byte are dropped. For example, 0x01234567 gives 23 45 67.
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * @return the value on 2 bytes, most significant first
     */
    public static byte[] convertIntTo2BytesHexaFormat(int value) {
        // Only the low 16 bits are kept. For example, 0x123456 gives 34 56.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * @param data 4 bytes, most significant first
     */
    public static int convert4BytesHexaFormatToInt(byte[] data) {
        // Masking each byte before shifting prevents sign extension from corrupting the upper
        // bytes. Only the first 4 bytes are read, so data must hold at least 4.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static int divisionRoundedUp(int dividend, int divisor) {
        // For a positive divisor, 10 divided by 4 gives (10 + 3) / 4 = 3. dividend + divisor - 1
        // must fit in an int.
        return (dividend + divisor - 1) / divisor;
    }

    public static byte[] concatenateByteArrays(byte[] first, byte[] second) {
        // Neither array may be null. The first array's bytes come first.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * @return the bytes as hexadecimal text, e.g. "0A1B"; "null" for null
     */
    public static String convertByteArrayToHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (byte value : data) {
            text.append(convertByteToHexString(value));
        }
        return text.toString();
    }

    /**
     * Hexadecimal text of the bytes, for logs.
     */
    public static String convertHexByteArrayToString(byte[] data) {
        return convertByteArrayToHexString(data);
    }

    public static String convertByteToHexString(byte value) {
        // Masking to 0..255 gives exactly two uppercase digits for every byte. For example, -1
        // gives FF.
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Reads one byte of the stream.
     *
     * @throws STException INVALID_DATA when the stream is empty
     */
    public static byte readNextByteOfByteArrayInputStream(ByteArrayInputStream stream) throws STException {
        // read returns -1 at the end of the stream, and that value is turned into INVALID_DATA.
        int value = stream.read();
        if (value < 0) {
            throw new STException(INVALID_DATA);
        }
        return (byte) value;
    }

    /**
     * @return index of the first occurrence of subArray in array, or -1
     */
    public static int findSubArrayPosition(byte[] array, byte[] subArray) {
        // The loop stops once fewer bytes remain than subArray holds. An empty subArray matches at
        // 0.
        for (int i = 0; i + subArray.length <= array.length; i++) {
            int j = 0;
            while (j < subArray.length && array[i + j] == subArray[j]) {
                j++;
            }
            if (j == subArray.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Packs up to 4 ASCII characters in an int, the first character in the least significant byte.
     */
    public static int convertAsciiStringToReversedHexValue(String text) {
        // Characters are taken from last to first, so the first character ends in the low byte.
        // For example, "AB" gives 0x4241. Beyond 4 characters, only the first 4 survive the
        // shifts.
        byte[] chars = text.getBytes(StandardCharsets.US_ASCII);
        int value = 0;
        for (int i = chars.length - 1; i >= 0; i--) {
            value = (value << 8) | (chars[i] & 0xFF);
        }
        return value;
    }

    /**
     * Inverse of {@link #convertAsciiStringToReversedHexValue(String)}.
     *
     * @param nbrOfChars number of characters to take, from the least significant byte
     */
    public static String convertHexValueToReversedAsciiString(int value, int nbrOfChars) {
        byte[] chars = new byte[nbrOfChars];
        for (int i = 0; i < nbrOfChars; i++) {
            // Byte i comes from bits 8i to 8i+7. For example, 0x4241 with 2 characters gives "AB".
            chars[i] = (byte) (value >> (8 * i));
        }
        return convertHexByteArrayToAsciiString(chars);
    }

    public static String convertHexByteToAsciiString(byte value) {
        return convertHexByteArrayToAsciiString(new byte[]{value});
    }

    public static String convertHexByteArrayToAsciiString(byte[] data) {
        // Bytes above 0x7F do not map to ASCII and decode as the replacement character.
        return new String(data, StandardCharsets.US_ASCII);
    }
}
