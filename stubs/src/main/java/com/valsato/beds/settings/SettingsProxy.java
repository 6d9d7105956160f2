/*
 * Stand-in for the host's settings proxy, which can't be had here. The internal settings are the
 * INI file that the system property settings.internal names, the global ones the file that
 * settings.global names; both are read when asked.
 */
package com.valsato.beds.settings;

import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.dart2.framework.settings.Settings;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsProxy {

  private static final Logger LOGGER = LoggerFactory.getLogger(SettingsProxy.class);

  private static final SettingsProxy INSTANCE = new SettingsProxy();

  public static SettingsProxy getInstance() {
    return INSTANCE;
  }

  public Settings getInternalSettings() throws ConfigurationNotFoundException {
    String file = System.getProperty("settings.internal");
    if (file == null) {
      throw new ConfigurationNotFoundException("System property 'settings.internal' is not set");
    }
    try {
      return new Settings(new File(file));
    } catch (IOException ex) {
      throw new ConfigurationNotFoundException("Internal settings '" + file + "' can't be read: " + ex);
    }
  }

  /** Empty settings when settings.global is unset or its file can't be read. */
  public Settings getGlobalSettingsNoException() {
    String file = System.getProperty("settings.global");
    if (file != null) {
      try {
        return new Settings(new File(file));
      } catch (IOException ex) {
        LOGGER.warn("Global settings '{}' can't be read", file, ex);
      }
    }
    return new Settings();
  }
}
