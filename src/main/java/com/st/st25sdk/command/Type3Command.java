package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;
import static com.st.st25sdk.STException.STExceptionCode.INVALID_DATA;
import static com.st.st25sdk.STException.STExceptionCode.NFC_TYPE3_ERROR_EXCESSIVE_WRITES;
import static com.st.st25sdk.STException.STExceptionCode.NFC_TYPE3_ERROR_MEMORY_ERROR;
import static com.st.st25sdk.STException.STExceptionCode.NFC_TYPE3_ERROR_OUT_OF_SCOPE;
import static com.st.st25sdk.STException.STExceptionCode.NFC_TYPE3_ERROR_PROPRIETARY_ERROR_CONDITIONS;
import static com.st.st25sdk.STException.STExceptionCode.NFC_TYPE3_ERROR_RFU;

/**
 * Provides methods to use or manipulate ISO18092 Type3 tags.
 *
 */
@SuppressWarnings("unused")
public class Type3Command implements Type3CommandInterface {
    /**
     * By default the Tag Type3 Tool Kit available in the SDK use 16 bytes blocks
     */
    public static final int T3T_DEFAULT_NBR_OF_BYTES_PER_BLOCK = 16;

    /**
     * Command frame sent for type3 sensF
     */
    public static final byte TYPE3_SENSF_REQUEST_CMD = (byte) 0x00;

    /**
     * Command frame sent for type3 check
     */
    public static final byte TYPE3_CHECK_REQUEST_CMD = (byte) 0x06;

    /**
     * Command frame sent for type3 update
     */
    public static final byte TYPE3_UPDATE_REQUEST_CMD = (byte) 0x08;

    /**
     * Frame code received in response to a Type3 sensF command
     */
    public static final byte TYPE3_SENSF_RESPONSE_CODE = (byte) 0x01;

    /**
     * Frame code received in response to a Type3 check command
     */
    public static final byte TYPE3_CHECK_RESPONSE_CODE = (byte) 0x07;

    /**
     * Frame code received in response to a Type3 update command
     */
    public static final byte TYPE3_UPDATE_RESPONSE_CODE = (byte) 0x09;

    /**
     * Type3 check response frame header length
     */
    public static final int TYPE3_CHECK_RESPONSE_FRAME_HEADER_LENGTH = 12;

    /**
     * A checked response starts with the response code at byte 0 and the 8 identifier bytes at 1
     * to 8. Status flag 1 sits at byte 9 and flag 2 at byte 10, so block data begins at byte 12.
     */
    private static final int TYPE3_CHECK_RESPONSE_FLAG1_BYTE_NUMBER = 9;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int TYPE3_CHECK_RESPONSE_FLAG2_BYTE_NUMBER = 10;

    private int mBlockSizeInBytes = 16;

    private RFReaderInterface mReaderInterface;

    protected RFReaderInterface.TransceiveMode transceiveMode;

    /**
     * Create a Type3Command provider
     *
     * @param reader to communicate with the tag
     */
    public Type3Command(RFReaderInterface reader) {
        mReaderInterface = reader;
        mBlockSizeInBytes = T3T_DEFAULT_NBR_OF_BYTES_PER_BLOCK;
    }

    /**
     * @return Type3 tag User data block size, in byte
     */
    public int getBlockSize() {
        return mBlockSizeInBytes;
    }

    /**
     * Executes the ISO18092 Type3 "SENSF" command on the current tag
     *
     * @param systemCode        byte[2] System Code parameter value
     * @param requestCode       byte System RequestCode parameter value
     * @param timeSlotNumber    byte System TimeSlotNumber parameter value (0, 1, 3, 7 or 0xF)
     * @return frame content sent back by the tag after the command execution. <br>
     * <b>NOTE</b> : Frame header is included.
     */
    @Override
    public byte[] sensF(byte[] systemCode, byte requestCode, byte timeSlotNumber) throws STException {

        final String commandName = "type3_sensF";

        //timeSlotNumber value shall be 0, 1, 3, 7 or 0xF
        if (timeSlotNumber != 0 && timeSlotNumber != 1 && timeSlotNumber != 3 && timeSlotNumber != 7 && timeSlotNumber != 0x0F) {
            throw new STException(BAD_PARAMETER);
        }

        if (systemCode == null) {
            throw new STException(BAD_PARAMETER);
        }

        // Response code, system code, request code and time slot; with a 2-byte system code the
        // frame is 5 bytes.
        byte[] commandFrame = new byte[(1 + systemCode.length + 1 + 1)];

        int offset = 0;

        commandFrame[offset++] = TYPE3_SENSF_REQUEST_CMD;

        System.arraycopy(systemCode, 0, commandFrame, offset, systemCode.length);
        offset += systemCode.length;

        commandFrame[offset++] = requestCode;

        commandFrame[offset] = timeSlotNumber;

        // This bypasses the local transceive, so the SENSF response gets no status-flag check and
        // reader exceptions reach the caller unchanged.
        return mReaderInterface.transceive(null, commandName, commandFrame);
    }

    /**
     * Execute the ISO18092 Type3 "CHECK" command on the current tag
     *
     * @param nfcId2          Byte[8]. Manufacturer Code and Unique Identifier
     * @param serviceCodeList Int[]. Service Code List to be included in the ISO18092 Type3 Command Check Request
     * @param blockList       Int[].
     * @return frame contents sent back by the tag after the command execution. <br>
     * Note : Frame header is included.
     */
    @Override
    public byte[] check(byte[] nfcId2, int[] serviceCodeList, int[] blockList) throws STException {

        final String commandName = "type3_check";

        if (nfcId2 == null || serviceCodeList == null || blockList == null) {
            throw new STException(BAD_PARAMETER);
        }

        // With one service code and one block on an 8-byte nfcId2 this is 1 + 8 + 1 + 2 + 1 + 2 =
        // 15 bytes.
        byte[] commandFrame = new byte[(1 + nfcId2.length + 1 + (2 * serviceCodeList.length) + 1 + (2 * blockList.length))];

        int offset = 0;

        commandFrame[offset++] = TYPE3_CHECK_REQUEST_CMD;

        System.arraycopy(nfcId2, 0, commandFrame, offset, nfcId2.length);
        offset += nfcId2.length;

        // The count is sent as a single byte, so a list longer than 255 entries wraps its count
        // while all entries are still sent.
        commandFrame[offset++] = (byte) serviceCodeList.length;

        for (int aServiceCodeList : serviceCodeList) {
            byte[] tabServiceCode = Helper.convertIntTo2BytesHexaFormat(aServiceCodeList);

            System.arraycopy(tabServiceCode, 0, commandFrame, offset, tabServiceCode.length);
            offset += tabServiceCode.length;
        }

        commandFrame[offset++] = (byte) blockList.length;

        for (int aBlockList : blockList) {
            byte[] tabBlockListEl = Helper.convertIntTo2BytesHexaFormat(aBlockList);

            System.arraycopy(tabBlockListEl, 0, commandFrame, offset, tabBlockListEl.length);
            offset += tabBlockListEl.length;
        }

        return transceive(commandName, commandFrame);
    }

    /**
     * Execute the ISO18092 Type3 "UPDATE" command on the current tag
     *
     * @param nfcId2          Byte[8]. Manufacturer Code and Unique Identifier
     * @param serviceCodeList Int[]. Service Code List to be included in the ISO18092 Type3 Command Update Request
     * @param blockList       Int[]. Block List to be updated
     * @param blockData       Byte[].
     * @return frame contents sent back by the tag after the command execution. <br>
     * Note : Frame header is included.
     */
    @Override
    public byte[] update(byte[] nfcId2, int[] serviceCodeList, int[] blockList,
                         byte[] blockData) throws STException {

        final String commandName = "type3_update";

        if (nfcId2 == null || serviceCodeList == null || blockList == null
                || blockData == null) {
            throw new STException(BAD_PARAMETER);
        }

        // Same layout as check with the block data appended; one 16-byte block gives 15 + 16 = 31
        // bytes.
        byte[] commandFrame = new byte[(1 + nfcId2.length + 1 + (2 * serviceCodeList.length) + 1 + (2 * blockList.length) + blockData.length)];

        int offset = 0;

        commandFrame[offset++] = TYPE3_UPDATE_REQUEST_CMD;

        System.arraycopy(nfcId2, 0, commandFrame, offset, nfcId2.length);
        offset += nfcId2.length;

        commandFrame[offset++] = (byte) serviceCodeList.length;

        for (int aServiceCodeList : serviceCodeList) {
            byte[] tabServiceCode = Helper.convertIntTo2BytesHexaFormat(aServiceCodeList);
            System.arraycopy(tabServiceCode, 0, commandFrame, offset, tabServiceCode.length);
            offset += tabServiceCode.length;
        }

        commandFrame[offset++] = (byte) blockList.length;

        for (int aBlockList : blockList) {
            byte[] tabBlockListEl = Helper.convertIntTo2BytesHexaFormat(aBlockList);
            System.arraycopy(tabBlockListEl, 0, commandFrame, offset, tabBlockListEl.length);
            offset += tabBlockListEl.length;
        }

        // blockData is appended as is after the block list, so its length decides how many data
        // bytes the tag receives.
        System.arraycopy(blockData, 0, commandFrame, offset, blockData.length);

        return transceive(commandName, commandFrame);
    }


    /**
     * Simple Method to check if there is a ISO18092 Type3 Tag in the field
     *
     * @return Byte[8] Manufacture Code and Unique Identifier
     */
    public byte[] checkType3TagPresence() throws STException {

        byte[] manufactureId = new byte[8];
        byte[] systemCode = new byte[]{(byte) 0xFF, (byte) 0xFF};
        byte requestCode = 0x01; // system code request
        // Must stay one of the values sensF accepts (0, 1, 3, 7 or 0xF), or sensF throws
        // BAD_PARAMETER.
        byte timeSlotNumber = 3;

        byte[] receivedData = sensF(systemCode, requestCode, timeSlotNumber);

        /* The 8 identifier bytes follow the response code byte */
        if (receivedData.length < 1 + 8) {
            throw new STException(INVALID_DATA);
        }

        System.arraycopy(receivedData, 1, manufactureId, 0, 8);

        return manufactureId;
    }

    /**
     * Read full content of a block
     *
     * @param blockNumber index of the block to read
     * @return byte[] response frame sent by the tag without the header
     */
    public byte[] readBlock(byte[] nfcId2, int blockNumber) throws STException {
        int[] serviceCodeList = new int[1];
        // Every block read and write in this class goes through this single service code.
        serviceCodeList[0] = 0x0900;
        int[] blockList = new int[1];
        // Block 5 becomes 0x8005. A block number above 0xFF also changes the upper byte.
        blockList[0] = 0x8000 + blockNumber;

        byte[] response = check(nfcId2, serviceCodeList, blockList);

        byte[] data = new byte[T3T_DEFAULT_NBR_OF_BYTES_PER_BLOCK];
        // This skips the 12-byte header and always takes 16 bytes, whatever mBlockSizeInBytes
        // holds. A response shorter than 28 bytes makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(response, TYPE3_CHECK_RESPONSE_FRAME_HEADER_LENGTH, data, 0, data.length);

        return data;
    }

    /**
     * Read full content of several blocks
     *
     * @param nbrOfBlocksToRead number of blocks to read
     * @return byte[] contents of the blocks read
     */
    public byte[] readBlocks(byte[] nfcId2, int firstBlockAddress, int nbrOfBlocksToRead) throws STException {
        // A negative count throws NegativeArraySizeException here. A count of zero skips the loop
        // and ends in CMD_FAILED below.
        byte[] blocksData = new byte[nbrOfBlocksToRead * mBlockSizeInBytes];
        Arrays.fill(blocksData, (byte) 0xFF);

        int nbrOfBlocksRead = 0;

        int blockAddress = firstBlockAddress;

        while (nbrOfBlocksRead < nbrOfBlocksToRead) {

            /* Read one block */
            byte[] data = readBlock(nfcId2, (blockAddress + nbrOfBlocksRead));
            if (data == null) {
                throw new STException(CMD_FAILED);
            }
            // readBlock always returns 16 bytes, so this passes only while the block size is 16.
            if (data.length != mBlockSizeInBytes) {
                // One failing block aborts the whole read, and blocks already read are discarded.
                throw new STException(CMD_FAILED, data);
            }
            /* Append data returned to blocksData */
            System.arraycopy(data, 0, blocksData, (nbrOfBlocksRead * mBlockSizeInBytes), mBlockSizeInBytes);
            nbrOfBlocksRead++;
        }

        if (nbrOfBlocksRead == 0) {
            throw new STException(CMD_FAILED);
        }

        return blocksData;
    }

    /**
     * Read an amount of bytes from the tag
     *
     * @param byteOffset   offset of where start the reading
     * @param nbrOfBytesToRead number of bytes to read
     * @return byte[] bytes read
     */
    public byte[] readBytes(byte[] nfcId2, int byteOffset, int nbrOfBytesToRead) throws STException {
        int blockAddress;
        int endBlockAddress;

        int blockSizeInBytes = mBlockSizeInBytes;
        /* Check if address and length to read are good */
        if ((byteOffset < 0) || (nbrOfBytesToRead <= 0)) {
            throw new STException(BAD_PARAMETER);
        }

        /* Compute the block address of the 1st block to read */
        blockAddress = byteOffset / blockSizeInBytes;

        /* Compute the number of bytes to skip in the 1st block read */
        int nbrOfSkippedBytesInFirstBlock = byteOffset % blockSizeInBytes;

        /* Compute the block address of the last block to read */
        endBlockAddress = (byteOffset + nbrOfBytesToRead - 1) / blockSizeInBytes;

        /* Compute the number of blocks to read */
        int nbrOfBlocksToRead = endBlockAddress - blockAddress + 1;

        byte[] data = readBlocks(nfcId2, blockAddress, nbrOfBlocksToRead);
        if (data == null) {
            throw new STException(CMD_FAILED);
        }
        if (data.length != nbrOfBlocksToRead * blockSizeInBytes) {
            throw new STException(CMD_FAILED, data);
        }
        byte[] outData = new byte[nbrOfBytesToRead];

        // The skip plus the requested length always fits in the blocks read, because the last
        // block covers byte byteOffset + nbrOfBytesToRead - 1.
        System.arraycopy(data, nbrOfSkippedBytesInFirstBlock, outData, 0, outData.length);
        return outData;
    }

    /**
     * Write the full content of a block
     *
     * @param blockData byte[] Data to be written in the block
     * @return byte[] with the frame content sent by the tag
     */
    public byte[] writeBlock(byte[] nfcId2, int blockNumber, byte[] blockData) throws STException {
        int[] serviceCodeList = new int[1];
        serviceCodeList[0] = 0x0900;
        int[] blockList = new int[1];
        blockList[0] = (0x8000 + blockNumber);

        return update(nfcId2, serviceCodeList, blockList, blockData);
    }

    /**
     * Write the full content of several blocks
     *
     * @param blocksData byte[] data to be written in the several blocks
     */
    public void writeBlocks(byte[] nfcId2, int firstBlockNumber, byte[] blocksData) throws STException {
        int nbrOfBlocksWritten = 0;

        int blockSizeInBytes = mBlockSizeInBytes;
        int blockAddress = firstBlockNumber;
        //number of blocks needed, counting a partially filled last block
        int nbrOfBlocksToWrite = Helper.divisionRoundedUp(blocksData.length,  blockSizeInBytes);

        byte[] dataToWrite = new byte[nbrOfBlocksToWrite * blockSizeInBytes];
        Arrays.fill(dataToWrite, (byte) 0xFF);

        /* Unused bytes of the last block stay at 0xFF */
        System.arraycopy(blocksData, 0, dataToWrite, 0, blocksData.length);

        // Each block is sent as its own UPDATE. If one fails, the blocks before it stay written.
        while (nbrOfBlocksWritten < nbrOfBlocksToWrite) {
            byte[] data;
            /* Extract one block */
            data = new byte[blockSizeInBytes];
            System.arraycopy(dataToWrite, (nbrOfBlocksWritten * blockSizeInBytes), data, 0, blockSizeInBytes);

            writeBlock(nfcId2, blockAddress + nbrOfBlocksWritten, data);
            nbrOfBlocksWritten++;
        }
    }

    /**
     * Write an amount of data into the tag
     *
     * @param byteOffset of where start the write frame
     * @param data      byte[] contents to be written
     */
    public void writeBytes(byte[] nfcId2, int byteOffset, byte[] data)  throws STException {
        int blockSizeInBytes = mBlockSizeInBytes;
        int nbrOfBytesToWrite = data.length;

        int blockAddress;
        int endBlockAddress;

        /* Check if address to write is good */
        if (byteOffset < 0) {
            throw new STException(BAD_PARAMETER);
        }

        /* Compute the block address of the 1st block to write */
        blockAddress = byteOffset / blockSizeInBytes;

        /* Compute the number of bytes to skip in the 1st block write */
        int nbrOfSkippedBytesInFirstBlock = byteOffset % blockSizeInBytes;

        /* Compute the number of new bytes falling in the last block write */
        int nbOfBytesToKeepInLastBlock = (byteOffset + nbrOfBytesToWrite - 1) % blockSizeInBytes + 1;

        /* Compute the block address of the last block to write */
        endBlockAddress = (byteOffset + nbrOfBytesToWrite - 1) / blockSizeInBytes;

        /* Compute the number of blocks to write */
        int nbrOfBlocksToWrite = endBlockAddress - blockAddress + 1;

        byte[] dataToWrite = new byte[nbrOfBlocksToWrite * blockSizeInBytes];
        Arrays.fill(dataToWrite, (byte) 0xFF);

        /* Complete first and last block if necessary*/
        if (nbrOfSkippedBytesInFirstBlock != 0) {
            byte[] firstBlockData = readBlocks(nfcId2, blockAddress, 1);
            System.arraycopy(firstBlockData, 0, dataToWrite, 0, blockSizeInBytes);
        }

        // When first and last block are the same block, it is read twice. The second copy lands on
        // the same bytes, so the result is unchanged.
        if (nbOfBytesToKeepInLastBlock != blockSizeInBytes) {
            byte[] lastBlockData = readBlocks(nfcId2, endBlockAddress, 1);
            System.arraycopy(lastBlockData, 0, dataToWrite,
                    (dataToWrite.length - blockSizeInBytes), blockSizeInBytes);
        }

        /* Place new data in between */
        System.arraycopy(data, 0, dataToWrite, nbrOfSkippedBytesInFirstBlock, data.length);

        // writeBlocks sees a length that is a whole number of blocks, so it adds no 0xFF padding
        // here.
        writeBlocks(nfcId2, blockAddress, dataToWrite);
    }

    /**
     * Transceive a frame.
     * Any error, including errors reported in the response frame, is raised as a CMD_FAILED exception.
     *
     * @param commandCode       the name of the command to be transmitted.
     * @param commandParameter  the command frame to be transmitted.
     * @return frame contents sent back by the tag after the command execution. <br>
     * <b>NOTE</b> : Frame header is included.
     */
    public byte[] transceive(String commandCode, byte[] commandParameter)
            throws STException {

        try {

            byte[] response = mReaderInterface.transceive(null, commandCode, commandParameter);
            checkIso18092Type3Response(response);
            return response;
        } catch (Exception e) {
            // The specific Type3 error code from the response check ends up only in this stack
            // trace. Callers always receive CMD_FAILED.
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
    }

    /**
     * Check if there is an error in the returned response of type3 commands and
     * raise the corresponding STException if relevant.
     *
     * @param response byte[] The frame received from the reader.
     */
    protected void checkIso18092Type3Response(byte[] response) throws STException {

        // A null response passes without error and is returned to the caller as null.
        if (response != null) {
            int responseLength = response.length;

            /* Response must be long enough to contain the status flags */
            if (responseLength < 11) {
                throw new STException(CMD_FAILED, response);
            }

            generateCmdException(response);
        }

    }

    /**
     * In case of a ISO18092 Type3 Error detected in the frame sent by the Tag,
     * report it by throwing a STException with the proper error code.
     *
     * @param response Tag frame containing a Type3 Error Information.
     */
    protected void generateCmdException(byte[] response) throws STException {

        // Only a nonzero flag 1 marks an error. Flag 2 then gives the code, and a zero flag 1
        // passes the frame whatever flag 2 holds.
        if (response[TYPE3_CHECK_RESPONSE_FLAG1_BYTE_NUMBER] != 0) {
            /* An error has been reported in frame process */
            /* Analyzing error code */
            byte errorCode = response[TYPE3_CHECK_RESPONSE_FLAG2_BYTE_NUMBER];

            if (errorCode == (byte) 0x01 || errorCode == (byte) 0x02) {
                throw new STException(NFC_TYPE3_ERROR_OUT_OF_SCOPE, response);
            } else if (errorCode == (byte) 0x70) {
                throw new STException(NFC_TYPE3_ERROR_MEMORY_ERROR, response);
            } else if (errorCode == (byte) 0x71) {
                throw new STException(NFC_TYPE3_ERROR_EXCESSIVE_WRITES, response);
            } else if ((errorCode & 0xFF) >= 0x80) {
                throw new STException(NFC_TYPE3_ERROR_PROPRIETARY_ERROR_CONDITIONS, response);
            } else {
                throw new STException(NFC_TYPE3_ERROR_RFU, response);
            }
        }

    }
}
