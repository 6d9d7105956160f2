package com.valsato.diagserver.bosch;

import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;

import org.apache.commons.lang3.StringUtils;

public class BuiBctFlashJob extends AbstractFlashJob {

	public BuiBctFlashJob(ComCtrl comController) {
		super(comController);
	}
	

	/** Programms the application software.<br>
	 * Methode has no fingerprint handling.<br>
	 * 
	 * @param fdsApp - flash data set of the application to be flashed. 
	 * The checkum will be provided by this flash data set too.
	 * @return - the responded pdu of the ecu or null if no answer was received.
	 * */
	public byte[] programApplicationSoftware(FlashDataSet fdsApp) {
		byte[] pduRX = null;

		int n = 0;
		// Blocks are programmed in order until one fails. The same checksum is sent for every
		// block, and progress restarts at 2 for each block.
		while (!Helper.isNegativeResponse(pduRX) && (n < fdsApp.getNumberOfBlocks())) {
			pduRX = programApplicationSoftwareBlock(fdsApp.getAddress(n), fdsApp.getData(n), fdsApp.getChecksum());
			n++;
		}
		return pduRX;
	}


	/* *****************************************************************************************************
	 * PRIVATE METHODS
	 */
	
	private byte[] programApplicationSoftwareBlock(byte[] memoryAddressAppSW, byte[] data, byte[] checksum) {
		byte[] pduRX;
		// BUI and BCT use a different memory size parameter for the erase memory request
		if (StringUtils.equalsAny(comCtrl.getEcuName(), "BUI210", "BCT", "CUI100")) {
			pduRX = eraseMemory(memoryAddressAppSW, new byte[] { 0x00, 0x03, 0x40, 0x00 });
		} else {
			pduRX = eraseMemory(memoryAddressAppSW, new byte[] { 0x00, 0x03, (byte)0x80, 0x00 });
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = requestDownload(memoryAddressAppSW, 
									ByteArrayConverterUtil.integerToByteArray(data.length), (byte)0);
			comCtrl.setProgress(2);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			int iBlockLength = getBlockLengthFromRequestDownloadResponse(pduRX, false);
			// A block length of zero or less falls back to 56. The counter wraps from 255 to 1,
			// and no tester present is sent between blocks.
			pduRX = transferData(data, iBlockLength > 0 ? iBlockLength : 56, 1, 2, 96, false);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = transferExit();
			comCtrl.setProgress(98);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			// Without a checksum the check is skipped and the transfer exit response is returned.
			if (checksum != null) pduRX = checkMemory(checksum);
			comCtrl.setProgress(100);
		}
		return pduRX;
	}

}
