package com.valsato.diagserver.bosch;

import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;

public class ClassicPlusDuFlashJob extends ClassicPlusBmsFlashJob {

	public ClassicPlusDuFlashJob(ComCtrl comController) {
		super(comController);
	}
	

	/** writes EEP [DisplayMessages]
	 * Splits up the DisplayMessages extracted from the provided FAZ, formats them for the DU 
	 * and sends them to the DU as long as they are accepted.
	 * Methode breaks when a negative response is received.
	 * @param data - FAZ
	 * @return - the response of the last write request
	 */
	public byte[] writeApplicationData(byte[] data) {
		byte[] pduRX = null;
		byte[] pduTX = null;
		// ReadWriteByLocalIdentifier-Service with DisplayMessages local identifier
		byte[] pduReq = new byte[] { 0x2E, (byte)0xF1, 0x38, 0x00};
		// Each entry is an index byte plus 4 data bytes, so a full request carries 32 entries,
		// which is 160 bytes.
		int blockSize = 32;		// maximum 32 block a 4 byte per iteration step
		int blockPos = 0;
		int dataPos = 0;
		byte[] block = null;
		byte[] eepData = Helper.extractEEPData(data);
		// segment the messages and send them one after the other to the du as long as it is accepted
		dataPos = 0;
		while (dataPos < eepData.length) {
			blockPos = 0;
			// reduce block size for last block
			if ((eepData.length - dataPos) < blockSize * 4) blockSize = (eepData.length - dataPos) / 4;
			// compose the block (byte index (1 byte), EEP data (we blocks each 4 byte))
			block = new byte[blockSize*5];
			while (blockPos < block.length && dataPos < eepData.length) {
				// The index counts 4-byte words from the start of the EEP data. It wraps after 256
				// entries because of the byte cast.
				block[blockPos++] = (byte)(dataPos/4);
				System.arraycopy(eepData, dataPos, block, blockPos, 4);
				blockPos += 4;
				dataPos += 4;
			}
			// Formats single block and send request
			// length byte of the block
			pduReq[3] = (byte)block.length;
			// each entry of the block is an index byte followed by 4 bytes of eeprom data
			pduTX = Helper.concatByteArrays(pduReq, block);
			// write DisplayMessages in du
			pduRX = comCtrl.transmitRequest(pduTX);
			// break if negative response
			if (Helper.isNegativeResponse(pduRX)) break;
		}	
		// Null if the EEP data is empty; otherwise the last response.
		return pduRX;
	}
	
}
