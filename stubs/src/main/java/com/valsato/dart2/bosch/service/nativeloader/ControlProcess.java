/*
 * Stand-in for the host's native window control, which no library here can reach: it only logs
 * that the application window is brought to the front.
 */
package com.valsato.dart2.bosch.service.nativeloader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlProcess {

  private static final Logger LOGGER = LoggerFactory.getLogger(ControlProcess.class);

  public void focusApplication() {
    LOGGER.info("Application window brought to the front");
  }
}
