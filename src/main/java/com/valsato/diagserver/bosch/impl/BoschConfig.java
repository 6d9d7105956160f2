/*
 * Reads communication settings and builds one ComCtrl per componentN section, in numeric order of
 * N. readConfiguration first takes the two functional transmit CAN ids and the simulation flag.
 * createComControls then replaces the controller list, giving DU and BMS the Classic Plus
 * functional id and every other ECU the Victor id. Until readConfiguration runs, the list is empty
 * and lookups find nothing.
 */
package com.valsato.diagserver.bosch.impl;

import com.valsato.dart2.framework.settings.Settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class BoschConfig {

  private List<ComCtrl> comCtrls = new ArrayList<>();

  /**
   * These defaults are used when the settings lack the functional id keys; a setting such as
   * "0x39" has "0x" removed and is parsed as hex.
   */
  private short canIdFunctionalTxClassicPlus = 0x39;
  private short canIdFunctionalTxVictor = 0x5D;

  private boolean simMode = false;

  String getEcuBase(String name) {
    ComCtrl myCtrl = getComCtrlByName(name);
    if (myCtrl != null) {
      return myCtrl.getEcuBase();
    } else {
      return "";
    }
  }

  List<ComCtrl> getComCtrls() {
    return comCtrls;
  }

  void readConfiguration(Settings settings) {

    String value = settings.getProperty("Functional CanIdTx ClassicPlus");
    if (value != null) {
      canIdFunctionalTxClassicPlus = Short.parseShort(value.replace("0x", ""), 16);
    }

    value = settings.getProperty("Functional CanIdTx Victor");
    if (value != null) {
      canIdFunctionalTxVictor = Short.parseShort(value.replace("0x", ""), 16);
    }

    value = settings.getProperty("Simulation");
    if (StringUtils.equals(value, "yes") || StringUtils.equals(value, "true")) {
      simMode = true;
    }

    final String patternComponent = "component%d";
    Set<String> unsortedSections = settings.getSections(patternComponent);
    // Sorts on the text after the nine characters of "component", so component10 follows
    // component2 rather than preceding it as string order would; a non-numeric suffix throws
    // NumberFormatException.
    SortedSet<String> sections = new TreeSet<>(Comparator.comparing(a -> Integer.valueOf(a.substring(9))));
    sections.addAll(unsortedSections);

    createComControls(sections, settings);
  }

  private void createComControls(Set<String> sections, Settings settings) {

    comCtrls = new ArrayList<>();

    ComCtrl comCtrl;
    for (String section : sections) {

      final Map<String, String> currentSection = settings.getSectionProperties(section);

      String ecuBase = currentSection.get("EcuBase");
      String ecuName = currentSection.get("EcuName");

      String value = currentSection.get("CanIdTx");

      // A missing CanIdTx or CanIdRx key throws NullPointerException here, and a hex value above
      // 7FFF does not fit a short and fails to parse.
      short canIdTx = Short.parseShort(value.replace("0x", ""), 16);
      value = currentSection.get("CanIdRx");
      short canIdRx = Short.parseShort(value.replace("0x", ""), 16);

      value = currentSection.get("Protocol");
      ComCtrl.PROTOCOL protocol = ComCtrl.PROTOCOL.CAN;

      if (StringUtils.equals(value, "USB")) {
        protocol = ComCtrl.PROTOCOL.USB;
      }

      if (StringUtils.equals(ecuName, "DU")
          || StringUtils.equals(ecuName, "BMS")) { // Classic Plus
        comCtrl = new ComCtrl(protocol, ecuName, ecuBase, canIdTx, canIdRx, canIdFunctionalTxClassicPlus);
      } else { // Victor
        comCtrl = new ComCtrl(protocol, ecuName, ecuBase, canIdTx, canIdRx, canIdFunctionalTxVictor);
      }

      comCtrl.setSimMode(simMode);
      comCtrls.add(comCtrl);
    }
  }

  boolean getSimulationMode() {
    return simMode;
  }

  void setSimulationMode(boolean mode) {
    simMode = mode;
  }

  public ComCtrl getComCtrlByName(String name) {
    if (name != null) {
      for (ComCtrl ctrl : comCtrls) {
        // Returns the first match in section order; a null name or no match gives null, which
        // getEcuBase turns into an empty string.
        if ((name.equals(ctrl.getEcuName())) || (name.equals(ctrl.getEcuBase()))) {
          return ctrl;
        }
      }
    }
    return null;
  }
}
