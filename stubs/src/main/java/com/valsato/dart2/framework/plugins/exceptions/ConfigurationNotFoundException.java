/*
 * Stand-in for the host framework's exception for missing settings, which can't be had here.
 */
package com.valsato.dart2.framework.plugins.exceptions;

public class ConfigurationNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConfigurationNotFoundException(String message) {
    super(message);
  }
}
