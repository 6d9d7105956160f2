package com.valsato.diagserver.bosch;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds flash blocks as three parallel lists sharing one index, plus one checksum and one
 * fingerprint for the whole set. Encryption is false unless set.
 */
public class FlashDataSet {

	private final List<byte[]> address, data;
	private final List<Integer> size;
	private byte[] checksum, fingerprint;
	private boolean bEncrypted; 

	
	/* *****************************************************************************************************
	 * CONSTRUCTOR
	 */
	public FlashDataSet() {
		address = new ArrayList<byte[]>();
		size = new ArrayList<Integer>();
		data = new ArrayList<byte[]>();
		checksum = null;
		fingerprint = null;
	}
	
	public FlashDataSet(boolean isCrypted) {
		this();
		bEncrypted = isCrypted;
	}
	

	
	/* *****************************************************************************************************
	 * PUBLIC METHODS
	 */

	/** Adds a flash datatablock to the flash dataset.
	 * @param pAddress - the address for flashing (memory start add of the flash block)
	 * @param pData - the data to be flashed. must be added due to the number of bytes it has.
	 */
	public void addBlock(byte[] pAddress, byte[] pData) {
		// pData must not be null. Its length becomes the block's size.
		address.add(pAddress);
		data.add(pData);
		size.add(Integer.valueOf(pData.length));
	}


	/** Adds a flash datatablock to the flash dataset.
	 * @param pAddress - the address for flashing (memory start add of the flash block)
	 * @param iSize - the length of the data to be flashed (can differ from the length of the data array) 
	 * @param pData - the data to be flashed. must be added due to the number of bytes it has.
	 */
	public void addBlock(byte[] pAddress, int iSize, byte[] pData) {
		// VictorFlashJob announces iSize as the download size, while the data array is what
		// actually gets transferred.
		address.add(pAddress);
		data.add(pData);
		size.add(Integer.valueOf(iSize));
	}

	/**
	 * Return the number of added flash data blocks.
	 * @return Anzahl von Blöcken, die geflasht werden sollen
	 */
	public int getNumberOfBlocks() {
		// The block count comes from the address list. The add methods keep all three lists the
		// same length, and the set methods replace entries without changing it.
		return address.size();
	}

	/**
	 * @return the bEncrypted
	 */
	public boolean getEncryption() {
		return bEncrypted;
	}

	/**
	 * @param isEncrypted the bEncrypted to set
	 */
	public void setEncryption(boolean isEncrypted) {
		bEncrypted = isEncrypted;
	}

	/**
	 * @return the address
	 */
	public byte[] getAddress(int index) {
		// An index outside 0..getNumberOfBlocks()-1 throws IndexOutOfBoundsException, as it does
		// in the other indexed accessors.
		return address.get(index);
	}
	
	/**
	 * @param pAddress the address to set
	 */
	public void setAddress(int index, byte[] pAddress) {
		this.address.set(index, pAddress);
	}

	/**
	 * @return the size
	 */
	public int getSize(int index) {
		return size.get(index).intValue();
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int index, int size) {
		this.size.set(index, size);
	}

	/**
	 * @return the data
	 */
	public byte[] getData(int index) {
		return data.get(index);
	}
	
	/**
	 * @param pData the data to set
	 */
	public void setData(int index, byte[] pData) {
		this.data.set(index, pData);
	}

	/**
	 * @return the checksum
	 */
	public byte[] getChecksum() {
		return checksum;
	}

	/**
	 * @param pChecksum the checksum to set
	 */
	public void setChecksum(byte[] pChecksum) {
		this.checksum = pChecksum;
	}

	/**
	 * @return the fingerprint
	 */
	public byte[] getFingerprint() {
		return fingerprint;
	}


	/**
	 * @param pFingerprint the fingerprint to set
	 */
	public void setFingerprint(byte[] pFingerprint) {
		this.fingerprint = pFingerprint;
	}

	
	/** Returns the total length of the data of all blocks. */
	public int getDataSize() {
		// Sums the array lengths, not the sizes given to addBlock(byte[], int, byte[]).
		int dataSize = 0;
		for (byte[] segment : data) dataSize += segment.length;
		return dataSize;
	}
}
