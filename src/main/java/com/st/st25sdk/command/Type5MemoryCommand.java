/*
 * Splits a byte array into blocks of mBlockSizeInBytes and sends each with the inherited
 * writeSingleBlock, passing the caller's flag and uid unchanged.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

/**
 * Writes the memory of a Type 5 tag in whole blocks.
 */
public class Type5MemoryCommand extends Iso15693Command {

    protected int mBlockSizeInBytes;

    public Type5MemoryCommand(RFReaderInterface readerInterface, byte[] uid, int blockSizeInBytes) {
        super(readerInterface, uid);
        mBlockSizeInBytes = blockSizeInBytes;
    }

    /**
     * Writes data from firstBlock on, one block after the other; the last block is padded with
     * zeros.
     */
    public void writeBlocks(int firstBlock, byte[] data, byte flag, byte[] uid) throws STException {
        // E.g. 10 bytes with 4-byte blocks give 3 blocks; copyOf pads the data to 12 bytes with
        // zeros.
        int nbrOfBlocks = Helper.divisionRoundedUp(data.length, mBlockSizeInBytes);
        byte[] blocks = Arrays.copyOf(data, nbrOfBlocks * mBlockSizeInBytes);
        for (int i = 0; i < nbrOfBlocks; i++) {
            byte[] block = Arrays.copyOfRange(blocks, i * mBlockSizeInBytes, (i + 1) * mBlockSizeInBytes);
            // Blocks are written in order. An error stops the loop with the earlier blocks already
            // written.
            writeSingleBlock(firstBlock + i, block, flag, uid);
        }
    }
}
