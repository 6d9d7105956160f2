/*
 * Declares the diagnostic server contract. Callers name an ECU by string and get back session
 * changes, service transmissions, security access and flash steps, mostly as lists of strings.
 * Because it extends HidDeviceConnectionChangedListener, an implementation itself receives HID
 * connection events, and it also offers add and remove methods for further listeners. Tester
 * present messages and the HID message interval are controlled per ECU or across all COM
 * controllers.
 */
package com.valsato.diagserver.bosch.api;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedListener;
import com.valsato.dart2.framework.odxparser.OdxEcu;
import com.valsato.dart2.framework.odxparser.OdxParam;
import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;
import com.valsato.diagserver.bosch.FlashDataSet;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.ebike.common.configuration.Constants;

import java.util.List;

public interface BoschServerAPI extends HidDeviceConnectionChangedListener {

  /**
   * These are shared outcome texts for positive, negative and checksum-error results; interface
   * fields are implicitly public static final.
   */
  String POS_RESPONSE = "POSITIVE";
  String NEG_RESPONSE = "NEGATIVE";
  String ERR_CHECKSUM = "CHECKSUM ERROR";

  /**
   * Overload that also takes the path of the simulation file the ECUs answer from.
   */
  void setSimulationMode(boolean simulation, String simFilePath);

  void setSimulationMode(boolean simulationMode);

  List<String> getEcus();

  OdxEcu getEcuByShortName(String shortName);

  OdxParam getRequestParameter(String ecu, String serviceName, String parameterName);

  List<String> startExtendedSession(String ecu);

  List<String> startProgrammingSession(String ecu);

  List<String> startDefaultSession(String ecu);

  List<String> silentMode(String ecu, boolean activate);

  void setRequestParameterValue(
      String ecuName, String serviceName, String parameterName, String value)
      throws DatabaseException;

  List<String> transmitService(String ecu, String serviceName, boolean showUnit);

  /**
   * Unlike transmitService, this takes and returns raw bytes instead of a service name and
   * formatted strings.
   */
  byte[] transmitPdu(String ecuName, byte[] serviceBytes);

  List<String> securityAccess(String ecuName, int accessLevel);

  List<String> flashStartDownload(
      String ecuName,
      FlashDataSet flashDataSetBoot,
      FlashDataSet flashDataSetApp);

  List<String> flashWriteData(String ecuName, byte[] paramData, byte[] paramChecksum);

  int getFlashProgress(String ecuName);

  void setFlashProgress(String ecuName, int progress);

  /**
   * Progress is read and set per ECU name, while this reset has no ECU argument.
   */
  void resetGeneralFlashProgress();

  void suppressTesterPresentMessages(String ecuName, boolean suppressed);

  Constants.HidDevice getDevice();

  List<String> hardReset(String ecuName);

  /**
   * Set time interval between outgoing HID messages for all COM controller instances.
   *
   * @param interval [ms]
   */
  void setHidMessageInterval(long interval);

  /**
   * Set time interval between outgoing HID messages for all COM controller instances to default
   * value.
   */
  void setHidMessageIntervalDefault();

  /**
   * BoschConfig's version of this lookup matches either the ECU name or the ECU base and returns
   * null when nothing matches.
   */
  ComCtrl getComCtrlByName(String ecuName);

  List<ComCtrl> getComCtrls();

  void startFunctionalTesterPresentMessages();

  void stopFunctionalTesterPresentMessages();

  int selectUsbProtocol(int usbProtocol);

  List<String> securityAccessVictorFlash(String ecuName, int securityLevel, boolean ibdOrOemDongle);

  void addHidDeviceConnectionChangedListener(HidDeviceConnectionChangedListener listener);

  void removeHidDeviceConnectionChangedListener(HidDeviceConnectionChangedListener listener);

  void startDeviceListener();

  void setUserdefinedCanReadTimeout(int iUserdefinedCanReadTimeout);
}
