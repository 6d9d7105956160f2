/*
 * Flashes a bootloader and application software to a target block by block, each public method
 * looping over the blocks of a FlashDataSet until the last one or a negative response. Per block,
 * the inherited request download, transfer data, transfer exit and check memory requests run in
 * order, each only when the previous response was not negative, and the application path erases
 * memory first. The tester present task runs around erase and check memory and is stopped
 * afterwards.
 */
package com.valsato.diagserver.bosch;

import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;

public class ClassicPlusBmsFlashJob extends AbstractFlashJob {
	

	public ClassicPlusBmsFlashJob(ComCtrl comController) {
		super(comController);
	}
	

	/**
	 * Programs the bootloader block by block
	 */
	public byte[] programBootloader(FlashDataSet fdsBoot) {
		byte[] pduRX = null;
		
		int n = 0;
		while (!Helper.isNegativeResponse(pduRX) && (n < fdsBoot.getNumberOfBlocks())) {
			// Every block is checked with the same data set checksum.
			pduRX = programBootloaderBlock(fdsBoot.getAddress(n), fdsBoot.getData(n), fdsBoot.getChecksum());
			n++;
		}
		return pduRX;
	}

	/**
	 * Loads a bootloader-block to the target
	 * 
	 * @param memoryAddressSWIL - memory start address of the block
	 * @param data - the data of the block
	 * @param checksum - the checksum for the check memory routine
	 */
	private byte[] programBootloaderBlock(byte[] memoryAddressSWIL, byte[] data, byte[] checksum) {
		
		// The size announced is one less than the data length, e.g. 256 bytes are requested as
		// 255.
		byte[] pduRX = requestDownload(memoryAddressSWIL, ByteArrayConverterUtil.integerToByteArray(data.length-1), (byte)0);
		
		if (!Helper.isNegativeResponse(pduRX)) {	
			// Reduced by two, matching the service byte and sequence counter that
			// transferDatablock prepends to each chunk.
			int iBlockLength = getBlockLengthFromRequestDownloadResponse(pduRX, true);	
			
			// Progress moves from 0 to 2 over the chunks, and transferData sends its own
			// functional tester present per chunk.
			pduRX = transferData(data, iBlockLength, 0, 0, 2, true);
			comCtrl.setProgress(2);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = transferExit();
			comCtrl.setProgress(4);
		}
		comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = checkMemory(checksum); 
			comCtrl.setProgress(6);
		}
		comCtrl.stopTesterPresentTask();
		return pduRX;
	}


	
	/**
	 * Application-Jobs (BMS, DU)
	 */
	public byte[] programApplicationSoftware(FlashDataSet fdsApp) {
		byte[] pduRX = null;
		
		int n = 0;
		while (!Helper.isNegativeResponse(pduRX) && (n < fdsApp.getNumberOfBlocks())) {
			// Calls the private three-argument overload, not this method recursively.
			pduRX = programApplicationSoftware(fdsApp.getAddress(n), fdsApp.getData(n), fdsApp.getChecksum());	
			n++;
		}
		return pduRX;
	}
	
	private byte[] programApplicationSoftware(byte[] memoryAddressAppSW, byte[] data, byte[] checksum) {
		byte[] pduRX;
		comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
		{
			pduRX = eraseMemory(memoryAddressAppSW);
			comCtrl.setProgress(8);
			// Stopped before download because transferData sends tester present itself.
			comCtrl.stopTesterPresentTask();
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = requestDownload(memoryAddressAppSW, ByteArrayConverterUtil.integerToByteArray(data.length-1), (byte)0);
			comCtrl.setProgress(10);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			int iBlockLength = getBlockLengthFromRequestDownloadResponse(pduRX, true);
			pduRX = transferData(data, iBlockLength, 0, 10, 86, true);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = transferExit();
			comCtrl.setProgress(98);
		}
		comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = checkMemory(checksum);
			comCtrl.setProgress(100);
		}
		comCtrl.stopTesterPresentTask();
		return pduRX;
	}

}
