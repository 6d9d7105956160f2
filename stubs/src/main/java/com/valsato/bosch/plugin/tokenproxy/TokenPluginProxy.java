/*
 * Stand-in for the plug-in of the USB security dongle, a device that can't be had here. The
 * dongle's slot keys are the user's input: the properties file that the system property
 * token.keys names, one <slot>=<32 hex digits> a line.
 */
package com.valsato.bosch.plugin.tokenproxy;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TokenPluginProxy {

  private static final TokenPluginProxy INSTANCE = new TokenPluginProxy();

  public static TokenPluginProxy getInstance() {
    return INSTANCE;
  }

  public boolean isDongleAvailable() {
    return readSlotKeys() != null;
  }

  /**
   * The data decrypted (ECB, no padding) under the key of the slot params.get("key slot"); null
   * for a slot that holds no key, or data that isn't whole 16-byte blocks.
   */
  public Object decrypt(String algorithm, byte[] data, Map<String, Object> params)
      throws GeneralSecurityException {
    Properties slotKeys = readSlotKeys();
    String key = slotKeys == null ? null : slotKeys.getProperty(String.valueOf(params.get("key slot")));
    if (key == null || data.length % 16 != 0) {
      return null;
    }
    String name = algorithm.toUpperCase(Locale.ROOT);
    Cipher cipher = Cipher.getInstance(name + "/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key.trim()), name));
    return cipher.doFinal(data);
  }

  private static Properties readSlotKeys() {
    String file = System.getProperty("token.keys");
    if (file == null) {
      return null;
    }
    try (Reader reader = Files.newBufferedReader(Path.of(file))) {
      Properties slotKeys = new Properties();
      slotKeys.load(reader);
      return slotKeys;
    } catch (IOException ex) {
      return null;
    }
  }
}
