/*
 * Stand-in for the host framework's byte utilities, which can't be had here. Written from the
 * callers in src/main/java, with only the members they call.
 */
package com.valsato.dart2.framework.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.commons.lang3.StringUtils;

public final class ByteArrayConverterUtil {

  private ByteArrayConverterUtil() {
  }

  /** Upper-case hex, two digits a byte, no separators: 22F190. */
  public static String byteArrayToHexString(byte[] data) {
    return HexFormat.of().withUpperCase().formatHex(data);
  }

  /** The bytes of a hex string, with or without a leading 0x. */
  public static byte[] hexStringToByteArray(String hex) {
    return HexFormat.of().parseHex(StringUtils.removeStartIgnoreCase(hex, "0x"));
  }

  /** The unsigned big-endian value of at most the first four bytes. */
  public static int byteArrayToInteger(byte[] data) {
    int value = 0;
    for (int i = 0; i < Math.min(4, data.length); i++) {
      value = (value << 8) | (data[i] & 0xFF);
    }
    return value;
  }

  /** Four bytes, big-endian. */
  public static byte[] integerToByteArray(int value) {
    return ByteBuffer.allocate(4).putInt(value).array();
  }

  /** length bytes from offset, fewer where the data ends first. */
  public static byte[] partOfByteArray(byte[] data, int offset, int length) {
    return Arrays.copyOfRange(data, offset, Math.min(data.length, offset + length));
  }
}
