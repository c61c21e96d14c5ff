/*
 * Builds Type 2 command frames, sends them through the reader's transceive and checks the answers.
 * read and write are the single frames; readBlocks, writeBlocks, readBytes and writeBytes build on
 * them to reach any block or byte range. Byte writes read the blocks first, so untouched bytes
 * keep their value. The OTP list set by setOtpBlocksList guards every write, including those made
 * by writeBlocks and writeBytes. SECTOR SELECT takes two packets sent in order.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;
import static com.st.st25sdk.STException.STExceptionCode.RFREADER_NO_RESPONSE;

/**
 * NFC Forum Type 2 tag frames: READ, WRITE and SECTOR SELECT, on 4-byte blocks. A READ returns
 * 16 bytes, a WRITE takes 4. A write into a block of the OTP list is refused unless the caller
 * allows OTP writes.
 */
public class Type2Command {

    private static final byte TYPE2_READ_CMD = (byte) 0x30;
    private static final byte TYPE2_WRITE_CMD = (byte) 0xA2;
    private static final byte TYPE2_SECTOR_SELECT_CMD = (byte) 0xC2;

    /**
     * The 4-bit ACK; any other one-byte answer is a NAK.
     */
    private static final byte TYPE2_ACK = (byte) 0x0A;

    private static final int BLOCK_SIZE = 4;
    private static final int READ_DATA_SIZE = 16;

    protected RFReaderInterface mReaderInterface;

    /**
     * Block numbers that write refuses unless told otherwise. It is empty until setOtpBlocksList,
     * which stores the list it is given.
     */
    private List<Integer> mOtpBlocksList = new ArrayList<>();

    public Type2Command(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    public int getReadDataSize() {
        return READ_DATA_SIZE;
    }

    public int getWriteDataSize() {
        return BLOCK_SIZE;
    }

    public void setOtpBlocksList(List<Integer> otpBlocksList) {
        mOtpBlocksList = otpBlocksList;
    }

    /**
     * @return the 16 bytes of the 4 blocks from addr
     * @throws STException CMD_FAILED on a NAK
     */
    public byte[] read(byte addr) throws STException {
        byte[] response = mReaderInterface.transceive(null, "read", new byte[]{TYPE2_READ_CMD, addr});
        // Any answer length other than 16 counts as failure, which is how a one-byte NAK shows up.
        // The answer is carried in the exception.
        if (response.length != READ_DATA_SIZE) {
            throw new STException(CMD_FAILED, response);
        }
        return response;
    }

    /**
     * Writes one 4-byte block.
     *
     * @throws STException BAD_PARAMETER for a block of the OTP list when OTP writes are not
     *                     allowed; CMD_FAILED on a NAK
     */
    public byte[] write(byte addr, byte[] data, boolean writeOneTimeProgrammableAddress) throws STException {
        // addr & 0xFF turns the signed byte into 0 to 255 before boxing, so block 200, sent as
        // -56, still matches a list entry of 200.
        if (!writeOneTimeProgrammableAddress && mOtpBlocksList.contains(addr & 0xFF)) {
            throw new STException(BAD_PARAMETER);
        }
        byte[] frame = new byte[2 + data.length];
        frame[0] = TYPE2_WRITE_CMD;
        frame[1] = addr;
        System.arraycopy(data, 0, frame, 2, data.length);
        return checkAck(mReaderInterface.transceive(null, "write", frame));
    }

    private static byte[] checkAck(byte[] response) throws STException {
        // Only a single byte equal to the ACK passes. A longer answer or any other byte throws
        // CMD_FAILED carrying the answer.
        if (response.length != 1 || response[0] != TYPE2_ACK) {
            throw new STException(CMD_FAILED, response);
        }
        return response;
    }

    /**
     * First SECTOR SELECT packet: the command and 0xFF. It must be ACKed before packet 2 is sent.
     */
    public byte[] sectorSelectCmdPacket1() throws STException {
        return checkAck(mReaderInterface.transceive(null, "sectorSelectCmdPacket1",
                new byte[]{TYPE2_SECTOR_SELECT_CMD, (byte) 0xFF}));
    }

    /**
     * The tag acknowledges this packet by not answering.
     *
     * @return an empty answer
     * @throws STException CMD_FAILED when the tag answers, as it does for a sector it lacks
     */
    public byte[] sectorSelectCmdPacket2(byte sector) throws STException {
        byte[] response;
        try {
            // The sector number followed by three zero bytes.
            response = mReaderInterface.transceive(null, "sectorSelectCmdPacket2", new byte[]{sector, 0, 0, 0});
        } catch (STException e) {
            // Silence from the tag arrives as RFREADER_NO_RESPONSE and is the success case, turned
            // into an empty array. Every other reader error is passed on.
            if (e.getError() == RFREADER_NO_RESPONSE) {
                return new byte[0];
            }
            throw e;
        }
        // Reaching here means the tag answered, which counts as failure.
        throw new STException(CMD_FAILED, response);
    }

    public byte[] sectorSelect(byte sector) throws STException {
        // Packet 1 throws on a NAK, so packet 2 is sent only after an ACK.
        sectorSelectCmdPacket1();
        return sectorSelectCmdPacket2(sector);
    }

    public byte[] readBlocks(int firstBlockNumber, int numberOfBlocks) throws STException {
        byte[] data = new byte[numberOfBlocks * BLOCK_SIZE];
        // Each READ gives 16 bytes, i.e. 4 blocks, so the loop reads every fourth block and copies
        // only what still fits. E.g. 5 blocks from block 8: it reads block 8 (16 bytes), then
        // block 12, keeping only 4 bytes of the second answer.
        for (int offset = 0; offset < data.length; offset += READ_DATA_SIZE) {
            // The cast keeps the low 8 bits of the block number.
            byte[] response = read((byte) (firstBlockNumber + offset / BLOCK_SIZE));
            System.arraycopy(response, 0, data, offset, Math.min(READ_DATA_SIZE, data.length - offset));
        }
        return data;
    }

    /**
     * Writes buffer block after block from firstBlockNumber; a last partial block is padded with
     * zeros.
     */
    public void writeBlocks(int firstBlockNumber, byte[] buffer, boolean writeOneTimeProgrammableAddress) throws STException {
        // Each block goes through write, so the OTP check applies block by block; blocks before a
        // refused one are already written.
        for (int offset = 0; offset < buffer.length; offset += BLOCK_SIZE) {
            // copyOfRange pads past the end of buffer with zeros, so a 6-byte buffer writes 2
            // blocks, the second ending in 2 zeros.
            byte[] block = Arrays.copyOfRange(buffer, offset, offset + BLOCK_SIZE);
            write((byte) (firstBlockNumber + offset / BLOCK_SIZE), block, writeOneTimeProgrammableAddress);
        }
    }

    public byte[] readBytes(int firstByteAddress, int numberOfBytes) throws STException {
        // E.g. address 6, 5 bytes: blocks 1 to 2 (bytes 4 to 11) are read, start is 2, and bytes 2
        // to 6 of that buffer are returned.
        int firstBlock = firstByteAddress / BLOCK_SIZE;
        int lastBlock = (firstByteAddress + numberOfBytes - 1) / BLOCK_SIZE;
        byte[] data = readBlocks(firstBlock, lastBlock - firstBlock + 1);
        int start = firstByteAddress - firstBlock * BLOCK_SIZE;
        return Arrays.copyOfRange(data, start, start + numberOfBytes);
    }

    /**
     * Writes buffer from firstByteAddress, keeping the other bytes of the blocks it touches.
     */
    public void writeBytes(int firstByteAddress, byte[] buffer, boolean writeOneTimeProgrammableAddress) throws STException {
        int firstBlock = firstByteAddress / BLOCK_SIZE;
        int lastBlock = (firstByteAddress + buffer.length - 1) / BLOCK_SIZE;
        // Reads the touched blocks first, so bytes outside buffer are written back unchanged. E.g.
        // 3 bytes at address 5: block 1 is read, its bytes 1 to 3 are replaced and it is
        // rewritten.
        byte[] blocks = readBlocks(firstBlock, lastBlock - firstBlock + 1);
        System.arraycopy(buffer, 0, blocks, firstByteAddress - firstBlock * BLOCK_SIZE, buffer.length);
        // blocks holds a whole number of blocks, so writeBlocks adds no padding here.
        writeBlocks(firstBlock, blocks, writeOneTimeProgrammableAddress);
    }
}
