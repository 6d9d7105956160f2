package com.valsato.diagserver.bosch;

import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;

/**
 * Download sequence where each block gets its own request download and transfer exit, followed by
 * a single check memory for the whole set.
 */
public class VictorFlashJob extends AbstractFlashJob {
	
	public VictorFlashJob(ComCtrl comController) {
		super(comController);
	}

	
	
	/* *****************************************************************************************************
	 * PUBLIC METHODE
	 */
	
	/** Loads the flash driver.<br>
	 * A functional tester present is send to the ecu during flashing of the different flash segments.<br>
	 * Methode without fingerprint handling.<br>
	 * 
	 * @param fdsBoot - flash data set of the boot sw 
	 * @return - the responded pdu of the ecu or null if no answer was received.
	 * */
	public byte[] loadFlashDriver(FlashDataSet fdsBoot) {
		byte[] pduRX = null;

		byte encryption = fdsBoot.getEncryption() ? (byte)1 : (byte)0;
		int n = 0;
		// Each block uses its announced size. Progress starts at 0 with a range of 2 for every
		// block, so it does not build up across blocks.
		while (!Helper.isNegativeResponse(pduRX) && (n < fdsBoot.getNumberOfBlocks())) {
			pduRX = downloadDataSegment(encryption, fdsBoot.getAddress(n), fdsBoot.getData(n), 
										fdsBoot.getSize(n), 0, 2);
			n++;
		}
		// send routine for check memory,
		{
			comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
			if (!Helper.isNegativeResponse(pduRX)) { 
				pduRX = checkMemory(fdsBoot.getChecksum());
				comCtrl.setProgress(5);
			}
			// stop the tester present task again
			comCtrl.stopTesterPresentTask();
		}
		return pduRX;
	}
	
	
	/** Loads the application software.<br>
	 * A function tester present is send to the ecu during flashing of the different flash segments.</br>
	 * Methode without fingerprint handling.<br>
	 * 
	 * @param fdsApp - flash data set of the application data 
	 * @return - the responded pdu of the ecu or null if no answer was received.
	 * */
	public byte[] programApplicationSoftware(FlashDataSet fdsApp) {
		byte[] pduRX = null;
		int numberOfBlocks = fdsApp.getNumberOfBlocks();
		int dataSizeTotal = fdsApp.getDataSize();
		byte encryption = fdsApp.getEncryption() ? (byte)1 : (byte)0;

		// memSize = "add+length(MaxIndex)" - "add(Index0)"
		int startAdd = ByteArrayConverterUtil.byteArrayToInteger(fdsApp.getAddress(0));
		int endAdd = ByteArrayConverterUtil.byteArrayToInteger(fdsApp.getAddress(numberOfBlocks-1)) + 
						fdsApp.getData(numberOfBlocks-1).length;
		int memSize = endAdd - startAdd;
				
		comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
		{
			pduRX = eraseMemory(fdsApp.getAddress(0), ByteArrayConverterUtil.integerToByteArray(memSize));
			comCtrl.setProgress(8);
			// stop reset activity during flash memory erase time
			comCtrl.stopTesterPresentTask();
		}
		
		double stepStart = 8;
		double stepSize;
		int n = 0;
		while (!Helper.isNegativeResponse(pduRX) && (n < fdsApp.getNumberOfBlocks())) {
			// Each block gets its share of 91 progress points by data length. With 1000 bytes in
			// total, a 250-byte block advances 22.75 points, so the loop ends near 99 and 100 is
			// set after the check.
			stepSize = (91.0*fdsApp.getData(n).length)/dataSizeTotal;
			pduRX = downloadDataSegment(encryption, fdsApp.getAddress(n), fdsApp.getData(n), 
										fdsApp.getSize(n), stepStart, stepSize);
			stepStart += stepSize;
			n++;
		}
		// send routine for check memory, start tester present if not already running
		{
			comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
			if (!Helper.isNegativeResponse(pduRX)) { 
				pduRX = checkMemory(fdsApp.getChecksum());
				comCtrl.setProgress(100);
			}
			// stop the tester present task again
			comCtrl.stopTesterPresentTask();
		}
		return pduRX;
	}

	
	
	
	/* *****************************************************************************************************
	 * PRIVATE METHODE
	 */
	
	/**
	 * Loads a segment to the target
	 * @param encrypted - the encrypting method byte
	 * @param address - the memory address (start) used for flashing (where the flash driver will write the data besides other stuff) 
	 * @param data - the data to be flashed
	 * @param size - the memory size of the segment
	 * @param stepStart - progress at the start of the segment
	 * @param stepSize - progress range of the segment
	 * @return - the responded pdu of the ecu
	 */
	private byte[] downloadDataSegment(byte encrypted, byte[] address, byte[] data,
										int size, double stepStart, double stepSize) {
		byte[] pduRX = requestDownload(address, ByteArrayConverterUtil.integerToByteArray(size), encrypted);
		
		if (!Helper.isNegativeResponse(pduRX)) {	
			// The block length is reduced by two for the SID and counter bytes. The counter wraps
			// from 255 to 0.
			int iBlockLength = getBlockLengthFromRequestDownloadResponse(pduRX, true);
			pduRX = transferData(data, iBlockLength, 0, stepStart, stepSize, true);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = transferExit(); 
		}
		return pduRX;
		
	}


}
