/*
 * Stand-in for the host framework's exception for ODX data that doesn't fit, which can't be had
 * here.
 */
package com.valsato.dart2.framework.plugins.exceptions;

public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseException(String message) {
    super(message);
  }
}
