package com.valsato.diagserver.bosch;

import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;

/**
 * Flash sequence with fixed erase and download requests. The addresses and sizes in the data set
 * are not used; only block 0's data and the checksum are.
 */
public class BasFlashJob extends AbstractFlashJob {

	
	/* *****************************************************************************************************
	 * CONSTANTS
	 */

	/** positive response length for routine check memory */
	private static final int CHECK_MEMORY_POS_RESPONSE_LENGTH = 5;
	/** Encrypting method identifier for the check memory request */
	private static final int CHECK_MEMORY_ENCRYPTION_BYTE = 4;


	
	/* *****************************************************************************************************
	 * CONSTRUCTOR
	 */

	public BasFlashJob(ComCtrl comController) {
		super(comController);
	}	
	
	
	
	/* *****************************************************************************************************
	 * PUBLIC METHODE
	 */

	/** Programs the application software (loads the application to the target). TesterPresent send between segments.<br>
	 * Methode has no fingerprint handling.<br> 
	 * 
	 * @param fdsApp - flash data set of the application to be flashed. 
	 * The checkum will be provided by this flash data set too.
	 * @return - the responded pdu of the ecu or null if no answer was received.
	 * */
	public byte[] programApplicationSoftware(FlashDataSet fdsApp) {
		byte[] pduRX;
		// The periodic tester present runs only during erase. It is stopped before the download
		// because transferData sends one before each block.
		comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
		{
			pduRX = eraseMemory();
			comCtrl.setProgress(8);
			comCtrl.stopTesterPresentTask();
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = requestDownload(fdsApp.getEncryption() ? (byte)1 : (byte)0);
			comCtrl.setProgress(10);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			// The block length is reduced by two for the SID and counter bytes of each
			// TransferData request.
			int iBlockLength = getBlockLengthFromRequestDownloadResponse(pduRX, true);
			pduRX = transferData(fdsApp.getData(0), iBlockLength, 0, 10, 86, true);
		}
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = transferExit();
		}
		// Restarted around check memory and always stopped afterwards, also after a negative
		// response.
		comCtrl.startTesterPresentTaskIfNotAlreadyRunning();
		if (!Helper.isNegativeResponse(pduRX)) {
			pduRX = checkMemory(fdsApp.getChecksum());
			comCtrl.setProgress(100);
		}
		comCtrl.stopTesterPresentTask();
		return pduRX;
	}
	

	
	/* *****************************************************************************************************
	 * PROTECTED/PRIVATE METHODE
	 */

	protected byte[] eraseMemory() {
		// Request SID, sub-function byte (L=add+size) and routine id (here 0x01 (compressed) 0x01)
		byte[] pduTX = new byte[] { 0x31, 0x01, (byte)0xFF, 0x00, 0x01, 0x01 };
		return comCtrl.transmitRequest(pduTX);
	}

	protected byte[] requestDownload(byte encrypted) {
		// Request SID, Compression method and encrypting method and memory
		byte[] pduTX = new byte[] { 0x34, encrypted, 'A', 1, 0x00, 5, '@', 0x00};
		return comCtrl.transmitRequest(pduTX);
	}

	/** Sends the check memory routine with the provided checksum. A response of unexpected
	 * length or with result byte 1 is changed to a negative response.
	 * @param checksum - the provided checksum*/
	@Override
	protected byte[] checkMemory(byte[] checksum) {
		// Request SID, Sub-function byte (here 0x01) and routine id (here 0x0202)
		byte[] reqTX = new byte[] {0x31, 0x01, 0x02, 0x02, 0x11, 0x01, (byte)CHECK_MEMORY_ENCRYPTION_BYTE };
		// concatenate request and add the checksum
		byte[] pduTX = Helper.concatByteArrays(reqTX, checksum); 
		byte[] pduRX = comCtrl.transmitRequest(pduTX);
		// Unlike the base class, a response of any length other than five is also rewritten, not
		// only a five-byte one with result 1.
		if (pduRX.length != CHECK_MEMORY_POS_RESPONSE_LENGTH || pduRX[4] == 1)
			pduRX[0] = 0x7F;	// change response to Neg Response
		return pduRX;
	}

}
