package com.st.st25sdk.type2;

import com.st.st25sdk.CCFileInterface;
import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.STLog;
import com.st.st25sdk.TagCache;
import com.st.st25sdk.command.NdefCommandInterface;
import com.st.st25sdk.command.NdefType2Command;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.command.Type2CommandInterface;
import com.st.st25sdk.command.Type2CustomCommand;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Specific class for Type2 tags.
 *
 */
public class Type2Tag extends NFCTag implements CCFileInterface, NdefCommandInterface, Type2CommandInterface, CacheInterface {

	/**
	 * All Type 2 Tag has a Header of 16 bytes
	 */
	public final static int T2T_MEMORY_HEADER_NUMBER_OF_BYTES = 16;

	/**
	 * Address of block containing Static-Lock-Bytes (SLB)
	 */
	public final static int TYPE2_STATLOCK_BLOCK_ADDRESS = 2;

	/**
	 * Address of block containing Capability-Container (CC)
	 */
	public final static int TYPE2_CCFILE_BLOCK_ADDRESS = 3;

	/**
	 * Byte location of beginning of T2T area (block 4)
	 */
	public static final byte T2T_AREA_FIRST_BYTE_ADDRESS = T2T_MEMORY_HEADER_NUMBER_OF_BYTES;

	/**
	 * File System heterogeneous list
	 */
	public enum Type2FileType {
		NDEF_FILE
	}

	/**
	 * Low-level Type2 Tag Software command
	 */
	protected Type2CustomCommand mType2Cmd;
	
	/**
	 * NDEF Command Object
	 */
	protected NdefType2Command mNdefCmd;
	
	/**
	 * Capability Container File
	 */
	protected CCFileType2 mCCFile;
	
	/**
	 * T2T area offset : address of the first byte of Type2 tag data area
	 */
	protected int mT2TAreaOffsetInBytes;

	/**
	 * T2T area size set during initialisation
	 */
	protected int mT2TAreaSizeInBytes;

	/**
	 * TLVs area size in bytes computed during initialisation excluding Lock Control TLVs and reserved areas included into, and excluding Dynamic Lock area
	 */
	protected int mTlvsAreaSizeInBytes;
	
	/**
	 * Tag Cache Object
	 */
	protected TagCache mCache;

	/**
	 * Dynamic Lock Area block offset
	 */
	protected int mDynamicLockAreaBlockOffset;

	protected boolean mErrorDuringTlvParsing = false;
	
	protected List<Integer> mOtpBlocksList;

	/**
	 * Constructor for Type2 Tag initialisation with an RFreader
	 *
	 * @param rfReaderInterface: RFReaderInterface
	 *            An implementation of RFReaderInterface interface
	 * @param newUid
	 *            byte[] Tag UID
	 * @throws STException
	 *             STException
	 */
	public Type2Tag(RFReaderInterface rfReaderInterface, byte[] newUid) throws STException {
		super(rfReaderInterface);
		mName = "NFC type2 tag";
		mDescription = "NFC type2 - ISO/IEC 14443A";

		mType2Cmd = new Type2CustomCommand(rfReaderInterface);

		// The UID is copied, so later changes to the caller's array do not reach this tag.
		mUid = Arrays.copyOf(newUid, newUid.length);

		//////////////////////////////////////////////////
		// Cache Initialization
		//////////////////////////////////////////////////
		mCCFile = new CCFileType2(mType2Cmd);

		// Compute T2T_area offset:
		mT2TAreaOffsetInBytes = T2T_AREA_FIRST_BYTE_ADDRESS;

		// Compute T2T Area Size
		computeT2TAreaSizeInBytes();
		
		// Init cache
		mCache = new TagCache();
		// The CC file is the only cache entry at this point; the NDEF message is added once it has
		// been read or written.
		mCache.add(mCCFile);

		mNdefCmd = new NdefType2Command(rfReaderInterface);

		try {
			// The Dynamic Lock Area offset must be known before the OTP block list below is built.
			computeDynamicLockAreaLocation();
			computeTlvsAreaSizeInBytes();
		} catch (STException exception) {
			exception.printStackTrace();
			mErrorDuringTlvParsing = true;
			
			// No NDEF Application or unable to get the Dynamic Lock Area block offset
			mDynamicLockAreaBlockOffset = (mT2TAreaOffsetInBytes + mT2TAreaSizeInBytes)/getBlockSizeInBytes();
			// With no usable TLVs, the whole T2T area counts as TLV space.
			mTlvsAreaSizeInBytes = mT2TAreaSizeInBytes;
		}

		mOtpBlocksList = new ArrayList<Integer>();
		mOtpBlocksList.add(TYPE2_STATLOCK_BLOCK_ADDRESS);
		mOtpBlocksList.add(TYPE2_CCFILE_BLOCK_ADDRESS);
		// Blocks 2, 3 and the Dynamic Lock Area block are one-time programmable; plain writes to
		// them pass false for OTP.
		mOtpBlocksList.add(mDynamicLockAreaBlockOffset);
		mType2Cmd.setOtpBlocksList(mOtpBlocksList);
		mNdefCmd.setT2TAreaEndAddress(mT2TAreaOffsetInBytes + mT2TAreaSizeInBytes);
	}
	
	public Type2Command getType2Command() {
		return mType2Cmd;
	}

	public int getBlockSizeInBytes() {
		return mType2Cmd.getBlockSize();
	}

	public List<Integer> getOtpBlocksList(){
		return mOtpBlocksList;
	}
	
	protected void computeT2TAreaSizeInBytes() throws STException {
		mT2TAreaSizeInBytes = mCCFile.getT2TAreaSize();
	}

	protected void computeTlvsAreaSizeInBytes() throws STException {
		List<ControlTlv> listOfTlv = parseMemoryForTlv();
		// We got at least one TLV (Terminator TLV)
		if(listOfTlv != null && !listOfTlv.isEmpty()) {
			mTlvsAreaSizeInBytes = mT2TAreaSizeInBytes;
			List<int[]> areasToSkip = computeLockControlAndReservedArea(listOfTlv);

			for (int[] areaToSkip : areasToSkip) {
				// Each skipped area's size is taken out of the T2T area, e.g. 48 - 8 = 40 for one
				// 8-byte lock area.
				mTlvsAreaSizeInBytes -= areaToSkip[1]; // Substract area size
			}

			// Bad control TLVs can claim more space than the area holds; the size is clamped at 0.
			if(mTlvsAreaSizeInBytes < 0) {
				STLog.e("Invalid TLVs leading to negative TLVs_Area size!");
				mTlvsAreaSizeInBytes = 0;
			}
		} else {
			// No TLVs (no Dynamic Lock Area, no Reserved Area)
			mTlvsAreaSizeInBytes = mT2TAreaSizeInBytes;
		}
	}

	public int getReadDataSizeInBytes() {
		return mType2Cmd.getReadDataSize();
	}

	public int getWriteDataSizeInBytes() {
		return mType2Cmd.getWriteDataSize();
	}
	
	/* TAG CC FILE IMPLEMENTATION */
	@Override
	public byte[] readCCFile() throws STException {
		return mCCFile.read();
	}

	@Override
	public void writeCCFile() throws STException {
		mCCFile.write();
	}

	@Override
	public void writeCCFile(byte[] data) throws STException {
		mCCFile.write(data);
	}

	@Override
	public void initEmptyCCFile() throws STException {
		int memSize = getMemSizeInBytes();

		mCCFile.initEmptyCCFile(memSize);
	}

	@Override
	public int getCCFileLength() throws STException {
		return mCCFile.getCCLength();
	}

	@Override
	public byte getCCMagicNumber() throws STException {
		return mCCFile.getMagicNumber();
	}

	@Override
	public byte getCCMappingVersion() throws STException {
		return mCCFile.getCCMappingVersion();
	}

	@Override
	public int getMemSizeInBytes() throws STException {
		// Block 0 to 3 memory + CCFile
		return getCCMemorySize() + T2T_MEMORY_HEADER_NUMBER_OF_BYTES;
	}

	@Override
	public int getCCMemorySize() throws STException  {
		return mCCFile.getT2TAreaSize();
	}

	@Override
	public byte getCCReadAccess() throws STException {
		return mCCFile.getCCReadAccess();
	}

	@Override
	public byte getCCWriteAccess() throws STException {
		return mCCFile.getCCWriteAccess();
	}

	// ////////////////////////////////////
	// Type2 Cmds
	// ////////////////////////////////////
	/**
	 * Type2 Cmd: READ BLOCK cmd
	 *
	 * @param addr
	 *            The Block Number
	 * @return the data read from the tag
	 * @throws STException
	 *             STException
	 */
	@Override
	public byte[] read(byte addr) throws STException {
		return mType2Cmd.read(addr);
	}

	/**
	 * Type2 Cmd: WRITE ONE BLOCK cmd
	 *
	 * OTP blocks are not written by this method.
	 *
	 * @param addr
	 *            The block number
	 * @param data
	 *            The data to be written
	 * @return the response of the tag
	 * @throws STException
	 *             STException
	 */
	@Override
	public byte[] write(byte addr, byte[] data) throws STException {
		// This form never writes a one-time programmable block.
		return write(addr, data, false);
	}

	public byte[] write(byte addr, byte[] data, boolean writeOneTimeProgrammableAddress) throws STException {
		return mType2Cmd.write(addr, data, writeOneTimeProgrammableAddress);
	}

	/**
	 * Type2 Cmd: Sector Select cmd packet 1
	 *
	 * @return the response of the tag
	 * @throws STException
	 *             STException
	 */
	@Override
	public byte[] sectorSelectCmdPacket1() throws STException {
		return mType2Cmd.sectorSelectCmdPacket1();
	}

	/**
	 * Type2 Cmd: Sector Select cmd packet 2
	 *
	 * @param addr
	 *            number of the selected sector (0, 1, 2.....)
	 * @return the response of the tag
	 * @throws STException
	 *             STException
	 */
	@Override
	public byte[] sectorSelectCmdPacket2(byte addr) throws STException {
		return mType2Cmd.sectorSelectCmdPacket2(addr);
	}

	/**
	 * Type2 Cmd: Sector Select cmd
	 * 
	 * Utility for a full SectorSelect command with both packet1 and packet2.
	 * 
	 * @param sector Sector number to select
	 * @return the response of the tag
	 * @throws STException
	 *             STException
	 */
	@Override
	public byte[] sectorSelect(byte sector) throws STException {
		return mType2Cmd.sectorSelect(sector);
	}
	
	@Override
	public void invalidateCache() {
		mCache.invalidateCache();
	}

	@Override
	public void validateCache() {
		mCache.validateCache();
	}

	@Override
	public void activateCache() {
		mCache.activateCache();
	}

	@Override
	public void deactivateCache() {
		mCache.deactivateCache();
	}

	@Override
	public void updateCache() throws STException {
		mCache.updateCache();
	}


	@Override
	public boolean isCacheValid() {
		return mCache.isCacheValid();
	}

	@Override
	public boolean isCacheActivated() {
		return mCache.isCacheActivated();
	}
	

	public byte[] readBlocks(int firstBlockNumber, int numberOfBlocksToRead) throws STException {

		return mType2Cmd.readBlocks(firstBlockNumber, numberOfBlocksToRead);
	}

	public void writeBlocks(int firstBlockNumber, byte[] buffer) throws STException {
		writeBlocks(firstBlockNumber, buffer, false);
	}

	public void writeBlocks(int firstBlockNumber, byte[] buffer, boolean writeOneTimeProgrammableAddress) throws STException {
		mType2Cmd.writeBlocks(firstBlockNumber, buffer, writeOneTimeProgrammableAddress);
	}

	@Override
	public byte[] readBytes(int firstByteAddress, int numberOfBytesToRead) throws STException {
		return mType2Cmd.readBytes(firstByteAddress, numberOfBytesToRead);
	}

	@Override
	public void writeBytes(int firstByteAddress, byte[] buffer) throws STException {
		writeBytes(firstByteAddress, buffer, false);
	}

	public void writeBytes(int firstByteAddress, byte[] buffer, boolean writeOneTimeProgrammableAddress) throws STException {
		mType2Cmd.writeBytes(firstByteAddress, buffer, writeOneTimeProgrammableAddress);
	}


	// ////////////////////////////////////
	// SysFile Management
	// ////////////////////////////////////
	@Override
	public byte[] readSysFile() throws STException {
		// Not applicable for Type 2 Tags
		throw new STException(STExceptionCode.NOT_SUPPORTED);
	}

	@Override
	public int getSysFileLength() throws STException {
		// Not applicable for Type 2 Tags
		throw new STException(STExceptionCode.NOT_SUPPORTED);
	}

	// ////////////////////////////////////
	// NDEF Management
	// ////////////////////////////////////
	@Override
	public void writeNdefMessage(NDEFMsg ndefMsg) throws STException {
		if (ndefMsg == null) {
			throw new STException(STExceptionCode.INVALID_DATA_PARAM);
		}

		// Invalidate current NdefMsg cache
		mCache.remove(mNdefMsg);

		// Find out where the NDEF Message should be written
		int ndefStartAddress;
		List<ControlTlv> memoryTlvs = parseMemoryForTlv();
		ndefStartAddress = findNdefMsgStartAddress(memoryTlvs);

		// Compute reserved area
		List<int[]> areasToSkip = computeMemoryAreasToSkip();
		
		// Write NDEF message
		mNdefCmd.writeNdefMessage(ndefStartAddress, ndefMsg, areasToSkip);

		// Update cache
		mNdefMsg = ndefMsg.copy();
		mCache.add(mNdefMsg);
	}

	@Override
	public NDEFMsg readNdefMessage() throws STException {
		
		// Cache Management
		if (mCache.isCacheActivated() && mCache.isCacheValid(mNdefMsg)) {
			// Return cached value
			return mNdefMsg.copy();
		} 
		else {
			// Cache is invalid: Invalidate current NdefMsg cache
			mCache.remove(mNdefMsg);
		}
		
		// Find out where the NDEF Message should be read
		int ndefStartAddress;
		List<ControlTlv> memoryTlvs = parseMemoryForTlv();
		ndefStartAddress = findNdefMsgStartAddress(memoryTlvs);

		// Read NDEF message  until buffer is filled or Terminator TLV is found
		List<int[]> areasToSkip = computeMemoryAreasToSkip(); 
		mNdefMsg = mNdefCmd.readNdefMessage(ndefStartAddress, areasToSkip);

		// No NDEF message found: null is returned and nothing is cached.
		if (mNdefMsg != null) {
			// Update cache
			mCache.add(mNdefMsg);
			return mNdefMsg.copy();
		}

		return null;
	}


	/**
	 * Returns null when memory holds no TLVs; callers must accept a null list.
	 */
	protected List<int[]> computeMemoryAreasToSkip() throws STException {
		List<int[]> areasToSkip;
		int offsetInBytes;
		int sizeInBytes;
		int nbOfBytesToSkip = 0;

		List<ControlTlv> memoryTlvs = parseMemoryForTlv();
		if (memoryTlvs != null && !memoryTlvs.isEmpty()) {
			
			// Compute Dynamic Lock and Reserved Area sizes
			areasToSkip = computeLockControlAndReservedArea(memoryTlvs);

			// Count the number of bytes used for TLVs Area 
			for (ControlTlv myelement : memoryTlvs) { // TLV found
				byte myType = myelement.getType();
				int tlvSize = myelement.getTlvSize();
				// Skip Control TLVs (Lock type 1, Reserved type 2) and Null TLVs (type 0)
				if ((myType == 1) || (myType == 2) || (myType == 0)) {
					nbOfBytesToSkip += tlvSize;
				}
				// Stop at the NDEF TLV (type 3)
				if (myType == 3) {
					break;
				}
			}
			
			// Memory Area to skip = Header + All TLVs
			offsetInBytes = T2T_AREA_FIRST_BYTE_ADDRESS;
			sizeInBytes = nbOfBytesToSkip;
			addAreaToSkip(areasToSkip,offsetInBytes,sizeInBytes);
		} else {
			areasToSkip = null;
		}

		return areasToSkip;
	}
	
	public List<int[]> computeLockControlAndReservedArea(List<ControlTlv> memoryTlvs) throws STException {
		int index = 0;
		int offsetInBytes;
		int sizeInBytes;
		List<int[]> myList = new ArrayList<int[]>();

		if (memoryTlvs == null ) {	
			// A null list gives null rather than an empty list.
			return null;
		}

		// Compute Dynamic Lock and Reserved Area sizes
		while (index < memoryTlvs.size()) {
			if (memoryTlvs.get(index).getType() == 1) { // found a Lock Control TLV

				DynamicLockType2Configuration dlaConf = new DynamicLockType2Configuration(memoryTlvs.get(index));
				// Dynamic Lock Area config:
				offsetInBytes = dlaConf.getDlaFirstByteAddress();
				// The Dynamic Lock Area size is rounded up to whole 4-byte blocks, e.g. 6 bytes
				// become 8.
				sizeInBytes = Helper.divisionRoundedUp(dlaConf.getDlaNbrBytes(), 4) * 4;						

				addAreaToSkip(myList,offsetInBytes,sizeInBytes);
			}
			else if(memoryTlvs.get(index).getType() == 2) { // found a Reserved Memory Control TLV
				// Reserved Area Conf:
				ReservedAreaType2Configuration raConf = new ReservedAreaType2Configuration(memoryTlvs.get(index));

				offsetInBytes = raConf.getRaFirstByteAddress();
				sizeInBytes = raConf.getRaSize();

				addAreaToSkip(myList, offsetInBytes, sizeInBytes);
			}

			index++;
		}

		return myList;
	}

	/**
	 * Keeps areas sorted by offset with no overlaps; each entry is {offset, size} in bytes.
	 */
	private void addAreaToSkip(List<int[]> areas, int offsetInBytes, int sizeInBytes) {
		int i = 0;
		int[] areaConfig;
		areaConfig = new int[2];

		// Memory Area to skip config definition
		areaConfig[0] = offsetInBytes;
		areaConfig[1] = sizeInBytes;

		// Insert the last discovered Memory Area to skip into ordered list
		while (((i < areas.size()) && (offsetInBytes > areas.get(i)[0]))) {
			i++;
		}
		areas.add(i, areaConfig);

		// Check we're not adding a Memory area to skip over an other one
		i = 0;
		// After a removal i is not advanced, so the kept area is checked again against its new
		// neighbour.
		while (i + 1 < areas.size()) {
			int address1 = areas.get(i)[0];
			int size1 = areas.get(i)[1];
			int address2 = areas.get(i + 1)[0];
			int size2 = areas.get(i + 1)[1];

			// if following fully included into 
			// delete following Memory Area to skip
			if (address1 + size1 - 1 >= address2 + size2 - 1) {
				areas.remove(i + 1);
			} else if (address1 + size1 - 1 >= address2) {
				// if Memory Area to skip is overlapping
				// Merge Memory Area to skip
				areas.get(i)[1] = address2 + size2 - address1;

				// delete following Memory Area to skip
				areas.remove(i + 1);
			} else {
				i++;
			}
		}
	}

	/**
	 * Walks the TLVs directly on the tag. Returns the first NDEF TLV, or a Null TLV on a 4-byte
	 * boundary; otherwise returns the offset just past the last TLV decoded.
	 */
	public int findNdefMsgStartAddress() throws STException {
		int ndefOffset = T2T_AREA_FIRST_BYTE_ADDRESS;
		int tlvSize;

		do {
			ControlTlv myTlv;

			myTlv = decodeTlvFromTag(ndefOffset);
			tlvSize = myTlv.getTlvSize();

			if (tlvSize > 0) {
				// we discovered a valid Type2 TLV
				byte type = myTlv.getType();

				// TLV of type 0 aligned on 4 Bytes
				if ((type == 0) && ((ndefOffset == T2T_AREA_FIRST_BYTE_ADDRESS) || (ndefOffset % 4 == 0))) {
					return ndefOffset;
				}

				// The type is checked again with a one-byte read taken straight from the tag.
				byte[] data = readBytes(ndefOffset,1);
				if (data[0] == 3) { // NDEF TLV
					return ndefOffset;
				}
			}

			// A size of 0 ends the loop, so the offset stops where decoding failed.
			ndefOffset += tlvSize;

		} while (tlvSize > 0);

		// NDEF Message not found
		return ndefOffset;
	}


	/**
	 * memoryTlvs must not be null. An empty list means memory has no TLV structure yet, so the
	 * NDEF message starts at byte 16.
	 */
	public int findNdefMsgStartAddress(List<ControlTlv> memoryTlvs) throws STException {
		int ndefOffset = T2T_AREA_FIRST_BYTE_ADDRESS;
		int index = 0;

		// Check if Tag Memory is already initialised, if not, no TLV Structure.
		if(memoryTlvs.isEmpty() == true) {
			return ndefOffset;
		}

		int tlvSize;
		do {
			ControlTlv myTlv = memoryTlvs.get(index);
			tlvSize = myTlv.getTlvSize();
			byte type = myTlv.getType();

			// Terminator TLV
			if (type == -2) {
				return ndefOffset;
			}

			// NDEF TLV
			if (type == 3) {
				return ndefOffset;
			}

			ndefOffset += tlvSize; // Move offset to the next address to read to
			index ++;
		} while ((index < memoryTlvs.size()) && (tlvSize > 0));

		// NDEF Message not found
		return ndefOffset;
	}


	/**
	 * Decode Tag Memory Area at byteAddress as TLV
	 * 
	 * @param byteAddress Tag Memory address where TLV will be decoded
	 * @return Decoded TLV
	 * @throws STException STException
	 */
	public ControlTlv decodeTlvFromTag(int byteAddress) throws STException {
		byte[] myBuffer;
		int maxSizeToRead = 5;  // Read 5 bytes, in order to read the TLV-header + BL from an empty Tag Memory

		myBuffer = readBytes(byteAddress, maxSizeToRead);

		return new ControlTlv(myBuffer);
	}

	/**
	 * Discover TLV length in number of bytes.
	 * 
	 * @param startOffset Tag Memory address where TLV to detect is.
	 * @return TLV Length in number of bytes
	 * @throws STException TLV retrieved from tag is created from a buffer too small
	 */
	public int computeTlvSize(int startOffset) throws STException {
		byte[] myBuffer;
		int maxSizeToRead = 5;  // Read 5 bytes, in order to read the TLV-header + BL from an empty Tag Memory
	
		myBuffer = readBytes(startOffset, maxSizeToRead);

		ControlTlv discoveredTlv = new ControlTlv(myBuffer);
		
		return (discoveredTlv.getTlvSize());
	}

	/**
	 * Discover TLVs in the given buffer starting from offset address 0
	 * 
	 * @param buffer Buffer to parse
	 * @return List of available TLVs found in buffer
	 * @throws STException  Discovered TLV created from an invalid buffer
	 */
	public List<ControlTlv> parseBufferForTlvList(byte[] buffer) throws STException {
		return parseBufferForTlvList(buffer, 0);
	}
	
	/**
	 * Discover TLVs in the given buffer starting from the startOffset parameter 
	 * 
	 * @param buffer Buffer to parse
	 * @param startOffset Offset of the first TLV in the buffer
	 * @return List of available TLVs found in buffer
	 * @throws STException  Discovered TLV created from an invalid buffer
	 */
	public List<ControlTlv> parseBufferForTlvList(byte[] buffer, int startOffset) throws STException {
		List<ControlTlv> tlvList = new ArrayList<ControlTlv>();
		int currentOffset = startOffset;
		while(buffer.length > currentOffset) {
			// Decode TLV from buffer
			ControlTlv discoveredTlv = new ControlTlv(buffer, currentOffset); // can throw STException
			int tlvSize = discoveredTlv.getTlvSize();
			
			// A size of 0 ends parsing, and what was found so far is returned.
			if(tlvSize == 0) { // reading beyond buffer limits
				return tlvList;
			}
			
			// Add discovered TLV to the list of available TLVs
			tlvList.add(discoveredTlv);

			// Move offset cursor to start of next TLV
			currentOffset += tlvSize;
		}
		
		return tlvList;
	}

	/**
	 * Discover TLVs available in the Tag Memory
	 * 
	 * @return List of available TLVs
	 * @throws STException  Discovered TLV created from an invalid buffer
	 */
	public List<ControlTlv> parseMemoryForTlv() throws STException {
		// Parsing starts right after the 16-byte header.
		int currentOffset = T2T_AREA_FIRST_BYTE_ADDRESS;
		List<ControlTlv> tlvList = new ArrayList<ControlTlv>(); // List of TLVs discovered
		int tlvSize;

		do {
			// Decode TLV from Tag
			ControlTlv discoveredTlv = decodeTlvFromTag(currentOffset); // can throw STException

			tlvSize = discoveredTlv.getTlvSize();
			byte tlvType = discoveredTlv.getType();
			
			if(tlvSize > 0) { // discovered TLV is valid
				
				// We reached a Terminator TLV
				if(tlvType == -2) {
					// Add discovered TLV to the list of available TLVs
					tlvList.add(discoveredTlv);
					// The Terminator TLV is kept in the list, so a non-empty result always has at
					// least one entry.
					return tlvList;
				}

				// First TLV of type 0: return an empty list
				if(tlvType == 0 && tlvList.isEmpty()) {
					// A leading Null TLV is treated as memory with no TLV structure; callers see
					// an empty list.
					return tlvList;
				}

				// Add discovered TLV to the list of available TLVs
				tlvList.add(discoveredTlv);
			}

			// Move offset cursor to start of next TLV
			currentOffset += tlvSize; 
			// An NDEF TLV's length leaves out the lock and reserved bytes it holds: step over them too.
			if (tlvType == 3) {
				int ndefTlvStart = currentOffset - tlvSize;
				for (int[] area : computeLockControlAndReservedArea(tlvList)) {
					if (area[0] >= ndefTlvStart && area[0] < currentOffset) {
						currentOffset += area[1];
					}
				}
			}

		// Retry to discover TLVs while we didn't reach a Terminator TLV and the end of the Tag Memory
		} while(tlvSize > 0 && currentOffset < mT2TAreaOffsetInBytes + mT2TAreaSizeInBytes);

		return tlvList;
	}

	/**
	 * Rebuild Tag Memory TLV area using available discovered TLVs
	 * 
	 * @return Buffer rebuilt from the discovered TLVs
	 * @throws STException  Discovered TLV created from an invalid buffer
	 */
	public byte[] getCurrentTlvs() throws STException {
		// With no TLVs the result is an empty array, never null.
		byte[] tagTlvs = new byte[0];
		// Discover currently available TLVs
		List<ControlTlv> tlvList = parseMemoryForTlv();
		
		// Rebuild byte array data from discovered TLVs
		for (ControlTlv tlv : tlvList) {
			tagTlvs = Helper.concatenateByteArrays(tagTlvs, tlv.rebuildBufferFromTlv());
		}
		
		return tagTlvs;
	}

	/**
	 * Write byteArray bytes to the TLV area.
	 * 
	 * Skip Dynamic Lock and Reserved areas.
	 * 
	 * @param addr Address of first byte to write in the Tag Memory
	 * @param bytesToWrite Array of bytes to be written
	 * @throws STException STException
	 */
	public void writeBytesInT2TArea(int addr, byte[] bytesToWrite) throws STException {
		List<int[]> areasToSkip = computeMemoryAreasToSkip();
		mNdefCmd.writeBytesInTlvsArea(addr, bytesToWrite,  areasToSkip);
	}
	
	/**
	 * Read Tag Memory indicated number of bytes from the TLV area.
	 * 
	 * Skip Dynamic Lock and Reserved areas.
	 * 
	 * @param addr Address of first byte to read in the Tag Memory
	 * @param nbOfBytesToRead Number of bytes to read from the Tag Memory
	 * @return Return an array of bytes
	 * @throws STException
	 */
	public byte[] readBytesFromT2TArea(int addr, int nbOfBytesToRead) throws STException {
		List<int[]> areasToSkip = computeMemoryAreasToSkip();
		return mNdefCmd.readBytesFromTlvsArea(addr, nbOfBytesToRead, areasToSkip);
	}
	
	/**
	 * Return T2T Area Size in Bytes
	 * 
	 * @return T2T area size in bytes
	 */
	public int getT2TAreaSizeInBytes() {
		return mT2TAreaSizeInBytes;
	}

	/**
	 * Return the size of all TLVs except: Lock Control TLVs and reserved areas included into
	 *  
	 * @return Size in bytes of Tlvs area (all TLVs except: Lock Control TLVs and reserved areas included into)
	 */
	public int getTlvsAreaSizeInBytes() {
		return mTlvsAreaSizeInBytes;
	}

	private void computeDynamicLockAreaLocation() throws STException {
		List<ControlTlv> memoryTlvs = parseMemoryForTlv();

		// We got at least one TLV (Terminator TLV)
		if(memoryTlvs != null && !memoryTlvs.isEmpty()) {
			
			// Check we have Type 2 configuration Lock control TLVs then save DynamicLockArea config
			for (ControlTlv tlv : memoryTlvs) {
				// Only the first Lock Control TLV sets the offset; any later ones are ignored.
				if (tlv.getType() == 1) {
					DynamicLockType2Configuration dynamicLockConf = new DynamicLockType2Configuration(tlv);
					
					int offsetInBytes = dynamicLockConf.getDlaFirstByteAddress();

					// The byte address is turned into a block number, e.g. byte 160 with 4-byte
					// blocks gives block 40.
					mDynamicLockAreaBlockOffset = (offsetInBytes / getBlockSizeInBytes());
					
					return;
				}
			}
		}

		// No Lock Control TLV: set Dynamic Lock Area Block Offset at the end of T2T Area
		mDynamicLockAreaBlockOffset = (mT2TAreaOffsetInBytes + mT2TAreaSizeInBytes) / getBlockSizeInBytes();
	}

	public int getDynamicLockAreaBlockOffset() {
		return mDynamicLockAreaBlockOffset;
	}

	public boolean errorDuringTlvParsing() {
		return mErrorDuringTlvParsing;
	}
}
