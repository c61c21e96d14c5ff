/*
 * Base for multi-area Type 5 tags: it reads and writes memory by byte address over ISO 15693 block
 * commands and handles the 4-byte CC file at byte 0. Memory geometry comes from mSysFile, which a
 * subclass must set before any size, read or write call. Byte reads group blocks into
 * read-multiple-blocks commands. Byte writes read the touched blocks, merge the data in and write
 * each block back. The CC file methods share mCCFile, so writeCCFile writes whatever readCCFile or
 * initEmptyCCFile stored last.
 */
package com.st.st25sdk.type5;

import com.st.st25sdk.Helper;
import com.st.st25sdk.MultiAreaInterface;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagCache;
import com.st.st25sdk.command.Iso15693Command;
import com.st.st25sdk.command.Iso15693CustomCommand;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Type 5 tag whose memory is split in areas: its commands, cache, system file, memory and
 * CC file (4 bytes, E1 40 size/8 00, in block 0).
 */
public abstract class STType5MultiAreaTag extends NFCTag implements MultiAreaInterface {

    protected Iso15693CustomCommand mIso15693CustomCommand;
    /**
     * The same object as mIso15693CustomCommand.
     */
    protected Iso15693Command mIso15693Cmd;
    protected TagCache mCache;
    /**
     * Set by the subclass.
     */
    protected SysFileType5Extended mSysFile;
    /**
     * Offset and size in bytes of each area, from area 1.
     */
    protected List<int[]> mAreaList;
    /**
     * Must be at least 1, because readBytes steps its loop by this value.
     */
    private int mMaxReadMultipleBlocksReturned = 1;
    /**
     * Set by readCCFile and initEmptyCCFile; read by writeCCFile.
     */
    private byte[] mCCFile;

    public STType5MultiAreaTag(RFReaderInterface readerInterface, byte[] uid) {
        super(readerInterface);
        // The uid is copied, so later changes to the caller's array do not reach the commands.
        mUid = Arrays.copyOf(uid, uid.length);
        mIso15693CustomCommand = new Iso15693CustomCommand(readerInterface, mUid);
        mIso15693Cmd = mIso15693CustomCommand;
        mCache = new TagCache();
    }

    /**
     * Builds the area list again from the areas' offsets and sizes.
     */
    protected void initAreaList() throws STException {
        // A new list is built and then swapped in, so mAreaList never holds a half-built list.
        // Areas are counted from 1.
        List<int[]> areaList = new ArrayList<>();
        for (int area = 1; area <= getNumberOfAreas(); area++) {
            areaList.add(new int[]{getAreaOffsetInBytes(area), getAreaSizeInBytes(area)});
        }
        mAreaList = areaList;
    }

    public boolean isAreaNumberValid(int area) {
        return area >= 1 && area <= getMaxNumberOfAreas();
    }

    public int getNumberOfBlocks() throws STException {
        return mSysFile.getNumberOfBlocks();
    }

    public int getBlockSizeInBytes() throws STException {
        return mSysFile.getBlockSizeInBytes();
    }

    @Override
    public int getMemSizeInBytes() throws STException {
        return getNumberOfBlocks() * getBlockSizeInBytes();
    }

    /**
     * Sets how many blocks one read-multiple-blocks command may ask for (1 until set).
     */
    public void setMaxReadMultipleBlocksReturned(int nbrOfBlocks) {
        mMaxReadMultipleBlocksReturned = nbrOfBlocks;
    }

    @Override
    public byte[] readSysFile() throws STException {
        return mSysFile.read();
    }

    @Override
    public int getSysFileLength() throws STException {
        return mSysFile.read().length;
    }

    @Override
    public byte[] readBytes(int byteAddress, int sizeInBytes) throws STException {
        int blockSize = getBlockSizeInBytes();
        int firstBlock = byteAddress / blockSize;
        int lastBlock = (byteAddress + sizeInBytes - 1) / blockSize;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // E.g. 4-byte blocks, byte 6, 10 bytes, at most 2 blocks per command: blocks 1 to 3 are
        // needed, read as blocks 1 to 2, then block 3.
        for (int block = firstBlock; block <= lastBlock; block += mMaxReadMultipleBlocksReturned) {
            int nbrOfBlocks = Math.min(mMaxReadMultipleBlocksReturned, lastBlock - block + 1);
            byte[] response = mIso15693Cmd.readMultipleBlocks(block, nbrOfBlocks);
            // The first answer byte is the ISO 15693 response flags byte, so it is dropped.
            data.write(response, 1, response.length - 1);
        }
        // offset is the position of byteAddress inside the first block. In the example it is 2, so
        // bytes 2 to 11 of the 12 read are returned.
        int offset = byteAddress % blockSize;
        return Arrays.copyOfRange(data.toByteArray(), offset, offset + sizeInBytes);
    }

    /**
     * Reads the blocks the data falls in, puts the data in them and writes them back.
     */
    @Override
    public void writeBytes(int byteAddress, byte[] data) throws STException {
        int blockSize = getBlockSizeInBytes();
        int firstBlock = byteAddress / blockSize;
        int offset = byteAddress % blockSize;
        // E.g. 5 bytes at offset 2 of 4-byte blocks span 7 bytes, so 2 blocks are read, changed
        // and rewritten.
        int nbrOfBlocks = Helper.divisionRoundedUp(offset + data.length, blockSize);
        byte[] blocks = readBytes(firstBlock * blockSize, nbrOfBlocks * blockSize);
        System.arraycopy(data, 0, blocks, offset, data.length);
        for (int i = 0; i < nbrOfBlocks; i++) {
            byte[] block = Arrays.copyOfRange(blocks, i * blockSize, (i + 1) * blockSize);
            // Each block is sent with the command's current flag and this tag's uid. A failure
            // stops the loop with the earlier blocks already written.
            mIso15693Cmd.writeSingleBlock(firstBlock + i, block, mIso15693Cmd.getFlag(), mUid);
        }
    }

    /**
     * @return the CC file that fits this tag: E1 40 (memory size / 8) 00
     */
    public byte[] getExpectedCCFileData() throws STException {
        // The size byte is the memory size divided by 8; e.g. 512 bytes give 0x40.
        return new byte[]{(byte) 0xE1, 0x40, (byte) (getMemSizeInBytes() / 8), 0x00};
    }

    private byte[] readCCFile() throws STException {
        // Reads the tag on every call and keeps the result, so a later writeCCFile writes it back.
        mCCFile = readBytes(0, 4);
        return mCCFile;
    }

    /**
     * @return true when block 0 starts with the NDEF magic number E1
     */
    public boolean isCCFileValid() throws STException {
        // Reads the tag, so it also replaces the held CC bytes.
        return readCCFile()[0] == (byte) 0xE1;
    }

    /**
     * Prepares the expected CC file; writeCCFile writes it.
     */
    public void initEmptyCCFile() throws STException {
        mCCFile = getExpectedCCFileData();
    }

    /**
     * Writes the CC file last read or prepared.
     */
    public void writeCCFile() throws STException {
        writeBytes(0, mCCFile);
    }

    /**
     * @return 4, or 0 when the tag holds no valid CC file
     */
    public int getCCFileLength() throws STException {
        // Reads the tag on every call.
        return isCCFileValid() ? 4 : 0;
    }

    /**
     * @return the memory size in bytes that the tag's CC file gives
     */
    public int getCCMemorySize() throws STException {
        // E.g. a size byte of 0x40 gives 512.
        return (readCCFile()[2] & 0xFF) * 8;
    }
}
