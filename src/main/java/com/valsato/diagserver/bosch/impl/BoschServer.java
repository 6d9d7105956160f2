/*
 * Acts as the single diagnostic server front end: it builds a fixed HID-to-CAN stack, parses the
 * given ODX documents and routes each call to the ComCtrl that BoschConfig registers for an ECU
 * name. Requests either go straight through a ComCtrl or are built from an ODX service's request
 * PDU. Responses are decoded back through the same ODX service into flat lists of alternating
 * names and values, headed by POSITIVE or NEGATIVE. The most recently constructed server is kept
 * in a static field and registered as the connection listener on its data receiver. Connection
 * events go either to the eBike connection handler or straight to the listeners added here.
 */
package com.valsato.diagserver.bosch.impl;

import com.valsato.beds.service.hiddriverwrapper.api.GTIoTHidAdapter;
import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedListener;
import com.valsato.beds.service.hiddriverwrapper.impl.DataReceiver;
import com.valsato.beds.service.hiddriverwrapper.impl.GTIoTHidAdapterImpl;
import com.valsato.beds.settings.SettingsProxy;
import com.valsato.bosch.ebike.hid.CanIsoTpComLayer;
import com.valsato.bosch.ebike.hid.ComLayerWrapperImpl;
import com.valsato.dart2.framework.odxparser.OdxDocument;
import com.valsato.dart2.framework.odxparser.OdxEcu;
import com.valsato.dart2.framework.odxparser.OdxEndOfPduField;
import com.valsato.dart2.framework.odxparser.OdxParam;
import com.valsato.dart2.framework.odxparser.OdxParser;
import com.valsato.dart2.framework.odxparser.OdxRequest;
import com.valsato.dart2.framework.odxparser.OdxService;
import com.valsato.dart2.framework.odxparser.OdxStructure;
import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;
import com.valsato.dart2.framework.settings.Settings;
import com.valsato.diagserver.bosch.FlashDataSet;
import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.focus.ApplicationFocusHandler;
import com.valsato.ebike.common.configuration.Constants;
import com.valsato.framework.plugin.hardware.usb.hid.HidDriver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoschServer implements BoschServerAPI {

  private static final Logger LOGGER = LoggerFactory.getLogger(BoschServer.class);

  /**
   * Parsed ODX model, built once in the constructor; every ECU, service and parameter lookup in
   * this class reads from it.
   */
  private final OdxParser odxRdr;
  private final BoschConfig boschConf = new BoschConfig();
  /**
   * The only instance of BoschServer.
   */
  private static BoschServer instance;

  /**
   * These fields form one chain: the HID driver and data receiver feed the adapter, then the
   * wrapper, then the ISO-TP layer, each wrapping the one declared before it, so their declaration
   * order must stay as it is.
   */
  private final HidDriver hidDriver = new HidDriver();
  private final DataReceiver dataReceiver = new DataReceiver();
  private final GTIoTHidAdapter gtIotAdapter = new GTIoTHidAdapterImpl(hidDriver, dataReceiver);
  private final ComLayerWrapperImpl comLayerWrapper = new ComLayerWrapperImpl(gtIotAdapter);
  private final CanIsoTpComLayer canIsoTpComLayer = new CanIsoTpComLayer(comLayerWrapper);
  /**
   * Holds the listeners added through addHidDeviceConnectionChangedListener and is shared with the
   * connection handler.
   */
  private final DeviceConnectionChangeEventPublisher deviceConnectionChangeEventPublisher =
      new DeviceConnectionChangeEventPublisher();
  private final BoschDeviceConnectionHandler boschDeviceConnectionHandler = new BoschDeviceConnectionHandler(
      canIsoTpComLayer, deviceConnectionChangeEventPublisher);

  private static final String FAILED_TO_PARSE_RESPONSE_PDU = "Failed to parse response pdu";

  /**
   * Retrieves the reference to the actual implementation of the Bosch server.
   *
   * @return The reference to the BoschServerAPI.
   */
  public static BoschServer getInstance() {
    // Returns null until the first constructor runs, and afterwards the most recently constructed
    // server.
    return instance;
  }

  public BoschServer(OdxDocument[] docs, Settings settings) {
    // Remove previously registered event listener if any.
    if (null != instance) {
      dataReceiver.removeHidDeviceConnectionChangedListener(instance);
    }
    // The static instance is replaced before init, so the last server built always wins.
    instance = this;
    init(settings);
    this.odxRdr = new OdxParser(docs);
    LOGGER.info("Finished reading serialized ODX data");
    // Registration comes after configuration and ODX parsing, so events reach only a fully built
    // server.
    dataReceiver.addHidDeviceConnectionChangedListener(instance);
    // The handler object is not stored here; it is only handed the data receiver.
    new ApplicationFocusHandler(dataReceiver);
  }


  /**
   * Reads BoschConfig from the given settings, then loads the internal settings; a missing
   * internal configuration is only logged, so construction continues.
   */
  private void init(Settings settings) {
    // Set waiting time to 0 between writing a CAN message with ISO-TP layer and starting reading
    // on the CAN message.
    canIsoTpComLayer.setWaitTimeBetweenWriteRead(0);
    boschConf.readConfiguration(settings);
    LOGGER.info("Try to load ApplicationProperty-File");
    try {
      // The returned settings are not used here; only a failure matters, and it produces a
      // warning.
      SettingsProxy.getInstance().getInternalSettings();
      LOGGER.info("Loading successful");
    } catch (ConfigurationNotFoundException e) {
      LOGGER.warn("Could not initialize internal properties", e);
    }
  }

  @Override
  public void setSimulationMode(boolean simMode) {
    // The flag is set both in the config, which getDevice reads, and on every configured
    // controller, so the two agree on the mode.
    boschConf.setSimulationMode(simMode);
    for (ComCtrl myCtrl : boschConf.getComCtrls()) {
      myCtrl.setSimMode(simMode);
    }
  }

  @Override
  public void setSimulationMode(boolean simMode, String simFilePath) {
    boschConf.setSimulationMode(simMode);
    for (ComCtrl myCtrl : boschConf.getComCtrls()) {
      myCtrl.setSimMode(simMode);
      // Every controller receives the same simulation file path.
      myCtrl.setSimFile(simFilePath);
    }
  }

  @Override
  public List<String> getEcus() {
    // A new list is built on each call, in the order the parser lists its ECUs.
    List<String> ecuNames = new ArrayList<>();
    for (OdxEcu ecu : odxRdr.getEcus()) {
      ecuNames.add(ecu.getShortName());
    }
    return ecuNames;
  }

  @Override
  public void setRequestParameterValue(String ecu, String service, String parameter, String value)
      throws DatabaseException {
    LOGGER.info("setRequestParameterValue >>> {}.{}.{} = {}", ecu, service, parameter, value);
    OdxParam myParam = getRequestParameter(ecu, service, parameter);
    // Does nothing when the ECU, service or parameter is not found, or when the parameter reports
    // no value.
    if (null != myParam && myParam.hasValue()) {
      myParam.setValue(value);
    }
  }

  /**
   *
   * @param shortName ShortName of ODX ECU
   *
   * @return OdxECU
   */
  @Override
  public OdxEcu getEcuByShortName(String shortName) {
    // A non-empty base name from the config marks a variant, which is looked up under its base
    // ECU; controllers are still looked up under the original name elsewhere.
    String ecuBase = boschConf.getEcuBase(shortName);
    if (ecuBase.isEmpty()) {
      return odxRdr.getEcuByShortName(shortName); // standard use
    } else {
      return odxRdr.getEcuByShortName(ecuBase); // variant handling
    }
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> startExtendedSession(String ecu) {
    // Like the other session and reset helpers, this returns an empty list when no controller is
    // configured for the name.
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      // 0x03 is the UDS extended diagnostic session.
      return Jobs.startSession(0x03, myComCtrl);
    }
    return new ArrayList<>();
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> startProgrammingSession(String ecu) {
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      // 0x02 is the UDS programming session.
      return Jobs.startSession(0x02, myComCtrl);
    }
    return new ArrayList<>();
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> startDefaultSession(String ecu) {
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      // 0x01 is the UDS default session.
      return Jobs.startSession(0x01, myComCtrl);
    }
    return new ArrayList<>();
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> hardReset(String ecu) {
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      return Jobs.hardReset(myComCtrl);
    }
    return new ArrayList<>();
  }

  /**
   * Disables or enables the automatic functional tester present task.
   */
  @Override
  public void suppressTesterPresentMessages(String ecu, boolean suppressed) {
    // The ecu argument is not used; the toggle always acts on the first configured controller.
    if (suppressed) {
      // suppressed case we have to disable automatic tester present
      disableAutomaticAdaptionFunctionTesterPresentTask();
    } else {
      enableAutomaticAdaptionFunctionTesterPresentTask();
    }
  }

  /**
   * Starts automatically sending functional tester present messages via the gateway.
   */

  @Override
  public void startFunctionalTesterPresentMessages() {
    // Uses the gateway controller rather than a named ECU; nothing happens when neither gateway
    // name is configured.
    ComCtrl myComCtrl = getGatewayComCtrl();

    if (null != myComCtrl) {
      myComCtrl.startTesterPresentTaskIfNotAlreadyRunning();
    }
  }

  @Override
  public int selectUsbProtocol(int protocolId) {
    ComCtrl myComCtrl = getGatewayComCtrl();
    if (null != myComCtrl) {
      return myComCtrl.selectUsbProtocol(protocolId);
    }
    // -1 signals that no gateway controller is configured.
    return -1;
  }

  @Override
  public void stopFunctionalTesterPresentMessages() {
    ComCtrl myComCtrl = getGatewayComCtrl();
    if (null != myComCtrl) {
      myComCtrl.stopTesterPresentTask();
    }
  }

  /**
   * Shared by the tester-present and USB-protocol methods; it may return null.
   */
  private ComCtrl getGatewayComCtrl() {
    ComCtrl myComCtrl = boschConf.getComCtrlByName("BUI270");
    if (null == myComCtrl) { // fall back to "BUI" if "BUI270" is not configured
      myComCtrl = boschConf.getComCtrlByName("BUI");
    }
    return myComCtrl;
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> securityAccess(String ecu, int accessLevel) {
    // Requires both the ODX ECU and a controller; if either is missing, an empty list is returned.
    OdxEcu myEcu = getEcuByShortName(ecu);
    if (null != myEcu) {
      ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
      if (null != myComCtrl) {
        return Jobs.securityAccess(myEcu, myComCtrl, accessLevel);
      }
    }
    return new ArrayList<>();
  }

  @Override
  public List<String> securityAccessVictorFlash(String ecu, int accessLevel,
      boolean ibdOrOemDongle) {
    // Unlike securityAccess, no ODX ECU is looked up; only the controller is needed.
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      return Jobs.securityAccessVictorFlash(myComCtrl, accessLevel, ibdOrOemDongle);
    }
    return new ArrayList<>();
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> silentMode(String ecu, boolean silent) {
    OdxEcu myEcu = getEcuByShortName(ecu);
    if (null != myEcu) {
      ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
      if (null != myComCtrl) {
        // With silent true, RX and TX communication on the ECU is disabled; with false, it is
        // re-enabled.
        if (silent) {
          return Jobs.disableRXandTX(myEcu, myComCtrl);
        } else {
          return Jobs.enableRXandTX(myEcu, myComCtrl);
        }
      }
    }
    return new ArrayList<>();
  }


  @Override
  public List<String> flashStartDownload(String ecu,
                                         FlashDataSet bootData,
                                         FlashDataSet appData) {
    List<String> result = new ArrayList<>();
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
        // Progress is reset first, so getFlashProgress counts from 0 for this download.
        myComCtrl.setProgress(0);
        // The automatic tester present task is disabled around the download and re-enabled
        // afterwards; if flashDownload throws, the re-enable step is not reached.
        disableAutomaticAdaptionFunctionTesterPresentTask();
        result = Jobs.flashDownload(ecu, myComCtrl, bootData, appData);
        enableAutomaticAdaptionFunctionTesterPresentTask();
      }
    return result;
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> flashWriteData(String ecu, byte[] paramData, byte[] paramChecksum) {
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      // Only paramData is forwarded to Jobs.
      return Jobs.writeParameterDataClassicPlus(ecu, myComCtrl, paramData);
    }
    return new ArrayList<>();
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public int getFlashProgress(String ecu) {
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      // When no controller is configured for the name, -1 is returned instead.
      return myComCtrl.getProgress();
    }
    return -1;
  }

  @Override
  public void setFlashProgress(String ecu, int progress) {
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      myComCtrl.setProgress(progress);
    }
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public List<String> transmitService(String ecu, String service, boolean showUnit) {
    LOGGER.info("transmitService >>> {}.{}", ecu, service);
    OdxEcu myEcu = getEcuByShortName(ecu);
    if (null != myEcu) {
      OdxService myService = myEcu.getServiceByShortname(service);
      if (null != myService) {
        ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
        // setRequestParameterValue changes the parameters of this same service's request object,
        // found through the same ECU and service lookups.
        byte[] pduTX = myService.getRequestPdu();
        if (null != myComCtrl) {
          byte[] pduRX = myComCtrl.transmitRequest(pduTX);
          // A null reply, like a missing ECU, service or controller, yields an empty list rather
          // than NEGATIVE.
          if (null != pduRX) {
            return getResponseParameterList(myService, pduTX, pduRX, showUnit);
          }
        }
      }
    }
    return new ArrayList<>();
  }

  private List<String> getResponseParameterList(OdxService service, byte[] requestPdu,
      byte[] responsePdu, boolean showUnit) {
    List<String> result = new ArrayList<>();

    if (null != responsePdu) {
      // 1. check: positive response?
      if (responsePdu[0] == requestPdu[0] + 0x40) {
        return getPositiveResponseParameterList(service, responsePdu, showUnit);
      }
      // 2. check: negative response?
      else if (responsePdu[0] == 0x7F) {
        return getNegativeResponseParameterList(service, responsePdu, showUnit);
      } else {
        // Any other first byte yields only the NEGATIVE marker, with no code.
        result.add("NEGATIVE");  // responsePdu is not valid
      }
    }
    return result;
  }

  /**
   * Produces POSITIVE followed by the flattened name/value pairs of the positive response
   * parameters; a parse failure is logged, and the values are still read afterwards.
   */
  private List<String> getPositiveResponseParameterList(OdxService service,
      byte[] responsePdu, boolean showUnit) {
    List<String> result = new ArrayList<>();
    result.add("POSITIVE");
    try {
      service.setResponsePDU(responsePdu);
    } catch (DatabaseException ex) {
      LOGGER.error(FAILED_TO_PARSE_RESPONSE_PDU, ex);
    }

    for (OdxParam myParam : service.getPositiveResponse().getParameter()) {
      result.addAll(getParameterValue(myParam, showUnit));
    }
    return result;
  }

  private List<String> getNegativeResponseParameterList(OdxService myService,
      byte[] responsePdu, boolean showUnit) {
    List<String> result = new ArrayList<>();
    result.add("NEGATIVE");
    // now get NRC
    if (responsePdu.length == 2) {
      // A two-byte negative reply is reported as TimeoutP2 instead of a response code.
      result.add("TimeoutP2");
    } else {
      // The response code comes from the last byte and is formatted as hex; for example, the reply
      // 7F 22 31 yields 0x31.
      result.add(String.format("0x%02X", responsePdu[responsePdu.length - 1]));
      try {
        myService.setResponsePDU(responsePdu);
      } catch (DatabaseException ex) {
        LOGGER.error(FAILED_TO_PARSE_RESPONSE_PDU, ex);
      }
      for (OdxParam myParam : myService.getNegativeResponse().getParameter()) {
        result.addAll(getParameterValue(myParam, showUnit));
      }
    }
    return result;
  }

  /**
   * Recurses: structures and end-of-PDU fields expand into their inner parameters, so only leaf
   * parameters produce output, each as two entries; for example, a structure holding A and B gives
   * [A, valA, B, valB].
   */
  private List<String> getParameterValue(OdxParam parameter, boolean showUnit) {
    List<String> resultList = new ArrayList<>();
    OdxStructure structure = parameter.getOdxStructure();
    OdxEndOfPduField endOfPduField = parameter.getOdxEndOfPduField();
    if (null != structure) {
      addStructureData(showUnit, resultList, structure);
    } else if (null != endOfPduField) {
      addEndOfPduFieldData(showUnit, resultList, endOfPduField);
    } else {
      // simple parameter: add its name and value
      resultList.add(parameter.getShortName());
      // showUnit chooses between the value with its unit and the bare printable value.
      resultList.add(showUnit ? parameter.getPrintableValueWithUnit() : parameter
          .getPrintableValue());
    }
    return resultList;
  }

  private void addStructureData(boolean showUnit, List<String> resultList,
      OdxStructure structure) {
    if (null != structure) {
      for (OdxParam parameter : structure.getParameter()) {
        resultList.addAll(getParameterValue(parameter, showUnit));
      }
    }
  }

  private void addEndOfPduFieldData(boolean showUnit, List<String> resultList,
      OdxEndOfPduField endOfPduField) {
    // Each repeated structure instance is read in turn; a failure at one index is logged, and the
    // remaining instances are still added.
    int size = endOfPduField.getStructureNumber();
    for (int n = 0; n < size; n++) {
      try {
        addStructureData(showUnit, resultList, endOfPduField.getStructureByIndex(n));
      } catch (DatabaseException ex) {
        LOGGER.error(FAILED_TO_PARSE_RESPONSE_PDU, ex);
      }
    }
  }

  /**
   *
   * @param ecu ShortName of ODX ECU
   */
  @Override
  public byte[] transmitPdu(String ecu, byte[] pdu) {
    ComCtrl myComCtrl = boschConf.getComCtrlByName(ecu);
    if (null != myComCtrl) {
      return myComCtrl.transmitRequest(pdu);
    }
    // Returns an empty array, not null, when no controller matches.
    return new byte[0];
  }

  @Override
  public ComCtrl getComCtrlByName(String ecu) {
    return boschConf.getComCtrlByName(ecu);
  }

  @Override
  public List<ComCtrl> getComCtrls() {
    return boschConf.getComCtrls();
  }

  @Override
  public Constants.HidDevice getDevice() {
    Constants.HidDevice device;
    // In simulation mode, a fixed device type is reported without touching the hardware layer.
    if(boschConf.getSimulationMode()) {
      device = Constants.HidDevice.BUI25X_APP;
    } else {
      device = canIsoTpComLayer.getDevice();

      if(device == Constants.HidDevice.NONE) {
        // When no device is known, initDevice is tried, once per call.
        device = canIsoTpComLayer.initDevice();
      }
    }
    return device;
  }

  @Override
  public void resetGeneralFlashProgress() {
    // Clears progress on every configured controller, not just one ECU's.
    for(ComCtrl comCtrl : boschConf.getComCtrls()) {
      comCtrl.setProgress(0);
    }
  }

  @Override
  public OdxParam getRequestParameter(String ecu, String service, String parameter) {
    // Returns null at any missing link in the chain ECU, service, request, parameter;
    // setRequestParameterValue relies on that null.
    OdxEcu myEcu = getEcuByShortName(ecu);
    if (null != myEcu) {
      OdxService myService = myEcu.getServiceByShortname(service);
      if (null != myService) {
        OdxRequest myRequest = myService.getOdxRequest();
        if (null != myRequest) {
          return myRequest.getParameterByShortnameFromStructure(parameter);
        }
      }
    }
    return null;
  }

  @Override
  public void setHidMessageInterval(long interval) {
    this.canIsoTpComLayer.setHidMessageInterval(interval);
  }

  @Override
  public void setHidMessageIntervalDefault() {
    this.canIsoTpComLayer.setHidMessageIntervalDefault();
  }

  public CanIsoTpComLayer getComLayer() {
    return this.canIsoTpComLayer;
  }

  /**
   * Disables the automatic tester present task and stops it if it is running.
   */
  private void disableAutomaticAdaptionFunctionTesterPresentTask() {
    // Only the first configured controller's task is toggled, so configuration order decides which
    // one that is.
    List<ComCtrl> comCtrls = boschConf.getComCtrls();
    if (!comCtrls.isEmpty()) {
      comCtrls.get(0).disableTesterPresentTaskAndStopTaskIfRunning();
    }
  }

  private void enableAutomaticAdaptionFunctionTesterPresentTask() {
    List<ComCtrl> comCtrls = boschConf.getComCtrls();
    // Like the disable counterpart, this does nothing when no controllers are configured.
    if (!comCtrls.isEmpty()) {
      comCtrls.get(0).enableTesterPresentTask();
    }
  }

  @Override
  public void onHidDeviceConnectionChanged(HidDeviceConnectionChangedEvent event) {
    // Events with the BES2 eBike vendor ID go through the connection handler first. All other
    // events are only republished.
    if (event.getVendorId() == ApplicationFocusHandler.BES2_E_BIKE_VENDOR_ID) {
      LOGGER.info("Bosch eBike HID device '{}' connection state change event received. Handle it"
          + " before passing the event to listeners.", event);
      boschDeviceConnectionHandler.handleDeviceConnectionChangedEvent(event);
    } else {
      LOGGER.info("Non Bosch eBike HID device '{}' connection state change event received. Just"
          + " pass the event to listeners.", event);
      this.deviceConnectionChangeEventPublisher.publishEvent(event);
    }
  }

  @Override
  public void addHidDeviceConnectionChangedListener(HidDeviceConnectionChangedListener listener) {
    deviceConnectionChangeEventPublisher.addListener(listener);
  }

  @Override
  public void removeHidDeviceConnectionChangedListener(HidDeviceConnectionChangedListener listener) {
    deviceConnectionChangeEventPublisher.removeListener(listener);
  }

  @Override
  public void startDeviceListener() {
    // The adapter was built with this server's dataReceiver, which is the receiver the constructor
    // registered this server on.
    gtIotAdapter.startDeviceListener();
  }

  @Override
  public void setUserdefinedCanReadTimeout(int timeout) {
    // Passed straight to the shared ISO-TP layer.
    canIsoTpComLayer.setUserdefinedCanReadTimeout(timeout);
  }
}
