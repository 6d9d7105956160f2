package com.valsato.diagserver.bosch;

import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;

import java.util.Arrays;

/**
 * Shared request builders for the flash sequences. Each method sends one request through comCtrl
 * and returns the raw response, so the caller must check it for success.
 */
public abstract class AbstractFlashJob {

	/** number of retries if data block cannot be transferred */
	public static final int MAX_RETRY_TRANSFER_DATABLOCK = 3;
	
	/** reference to com controller for communication */
	protected final ComCtrl comCtrl;


	/* *****************************************************************************************************
	 * CONSTRUCTOR
	 */

	public AbstractFlashJob(ComCtrl comController) {
		comCtrl = comController;
	}


	public byte[] writeFingerprint(byte[] fpData) {
		// Request SID and sub-function byte (here: write flash fingerprint)
		byte[] fpService = new byte[] {0x2E, (byte)0xF1, 0x5A};
		// default fingerprint if none is provided
		if (fpData == null) fpData = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
		byte[] pduTX = Helper.concatByteArrays(fpService, fpData);
		return comCtrl.transmitRequest(pduTX);
	}

	protected byte[] eraseMemory(byte[] memoryAddress) {
		return eraseMemory(memoryAddress, null);
	}

	protected byte[] eraseMemory(byte[] memoryAddress, byte[] memorySize) {			  
		// Request SID, sub-function byte (L=add+size) and routine id (here 0x04 (linked) 0xFF00)
		byte[] reqTX = new byte[] { 0x31, 0x01, (byte)0xFF, 0x00, 0x44 };				
		byte[] pduTX = Helper.concatByteArrays(reqTX, memoryAddress);
		if (memorySize != null) pduTX = Helper.concatByteArrays(pduTX, memorySize);
		return comCtrl.transmitRequest(pduTX);  
	}
	
	protected byte[] requestDownload(byte[] memoryAddress, byte[] memorySize, byte encrypted) {
		// Request SID, Compression method and encrypting method	
		byte[] pduTX = new byte[] { 0x34, encrypted, 0x44 };
		// concatenate request and add the memory address and memory size
		int reqLength = pduTX.length;
		// The request is SID, encrypted flag, 0x44, then address bytes and size bytes in that
		// order. 0x44 announces four-byte size and four-byte address fields.
		pduTX = Arrays.copyOf(pduTX, pduTX.length + memoryAddress.length + memorySize.length);
		System.arraycopy(memoryAddress, 0, pduTX, reqLength, memoryAddress.length);
		System.arraycopy(memorySize, 0, pduTX, reqLength + memoryAddress.length, memorySize.length);
		return comCtrl.transmitRequest(pduTX);
	}

	/**
	 * Skips the response SID and the length format byte and reads the rest as the maximum block
	 * length. With reduceResultByTwo the result leaves room for the SID and counter that
	 * transferDatablock puts before each block, e.g. 258 becomes 256 data bytes.
	 */
	protected int getBlockLengthFromRequestDownloadResponse(byte[] pduRX, boolean reduceResultByTwo) {
		// block length = data length minus name of service minus length format identifier
		byte[] bBlockLength = new byte[pduRX.length - 2];
		System.arraycopy(pduRX, 2, bBlockLength, 0, pduRX.length - 2);
		int result = ByteArrayConverterUtil.byteArrayToInteger(bBlockLength);
		if (reduceResultByTwo) result -= 2;
		return result;
	}

	protected byte[] transferData(byte[] data, int blockLength, int counterReset, 
								double stepStart, double stepSize, boolean sendTesterPresent) {
		
		byte[] pduRX = null;
		
		int numberOfIterations;
		// Ceiling division: 1000 bytes at block length 256 give 4 blocks. A block length of zero
		// throws ArithmeticException. Empty data sends nothing and returns null.
		if ((data.length % blockLength) == 0) {
			numberOfIterations = data.length / blockLength;
		} else {
			numberOfIterations = (data.length / blockLength) + 1;
		}
		
		int counter = 0;
		double stepWidth  = stepSize / numberOfIterations;
		for (int i = 0; i < numberOfIterations ; i++) {
			if (sendTesterPresent) comCtrl.sendFunctionalTesterPresent();
			// Progress rises linearly and is truncated to int. Start 10, size 86 and 4 blocks
			// report 10, 31, 53, 74.
			comCtrl.setProgress((int)(stepStart + i*stepWidth));
			counter++;
			// The first block gets counter 1. After 255 the counter restarts at counterReset,
			// which callers pass as 0 or 1.
			if (counter > 255) counter = counterReset; 	// sequence counter ranges from 0x01..0xFF (Victor)
			byte[] datablock = ByteArrayConverterUtil.partOfByteArray(data, i*blockLength, blockLength);
			pduRX = transferDatablock((byte)counter, datablock);
			if (Helper.isNegativeResponse(pduRX)) break;    // break at negative response
		}
		return pduRX;
	}
	
	/** Transfers a single data block with the given block sequence counter. */
	private byte[] transferDatablock(byte blockSequenceCounter, byte[] data) {
		byte[] dataSegment = Helper.concatByteArrays(blockSequenceCounter, data);
		byte[] pduTx = Helper.concatByteArrays((byte)0x36, dataSegment);
		byte[] pduRx = null;
		// retry transmission several times if negative response is received or time out
		for (int n = 0; n < MAX_RETRY_TRANSFER_DATABLOCK; n++) {
			pduRx = comCtrl.transmitRequest(pduTx);
			if (Helper.isPositiveResponse(pduTx, pduRx)) 
				break;
		}
		return pduRx;
	}

	protected byte[] transferExit() {
		byte[] pduTX = new byte[] {0x37};								// Request SID byte (here 0x37)
		return comCtrl.transmitRequest(pduTX);
	}

	protected byte[] checkMemory(byte[] checksum) {
		// Request SID, Sub-function byte (here 0x01) and routine id (here 0x0202)
		byte[] reqTX = new byte[] {0x31, 0x01, 0x02, 0x02 };
		// concatenate request and add the checksum
		byte[] pduTX = Helper.concatByteArrays(reqTX, checksum); 
		byte[] pduRX = comCtrl.transmitRequest(pduTX);
		// A five-byte response whose result byte is 1 becomes a negative response. The first byte
		// of the array returned by transmitRequest is set to 0x7F.
		if (pduRX.length == 5 && pduRX[4] == 1)
			pduRX[0] = 0x7F;		// change response to Neg Response
		return pduRX;
	}
	
	public byte[] checkProgrammingDependencies() {
		byte[] pduTX = new byte[] { 0x31, 0x01, (byte)0xFF, 0x01};
		return comCtrl.transmitRequest(pduTX);
	}


}
