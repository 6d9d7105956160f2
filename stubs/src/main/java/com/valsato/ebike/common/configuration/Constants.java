/*
 * Stand-in for the e-bike constants of another program, which can't be had here: the HID devices
 * that src/main/java names, with product ids of this stand-in's choosing.
 */
package com.valsato.ebike.common.configuration;

public final class Constants {

  private Constants() {
  }

  public enum HidDevice {
    NONE(-1),
    BUI25X_APP(0x0251),
    BUI270_APP(0x0271),
    BUI270_FBL(0x0272),
    BUI270_STO(0x0273),
    BUI275_APP(0x0276),
    BUI275_FBL(0x0277),
    BUI275_STO(0x0278),
    BUI350_APP(0x0351),
    BUI350_FBL(0x0352);

    private final int pid;

    HidDevice(int pid) {
      this.pid = pid;
    }

    public int getPid() {
      return pid;
    }

    /** The device or null. */
    public static HidDevice fromPid(int pid) {
      for (HidDevice device : values()) {
        if (device != NONE && device.pid == pid) {
          return device;
        }
      }
      return null;
    }

    public boolean isApplicationMode() {
      return name().endsWith("_APP");
    }

    public boolean isBootloaderMode() {
      return name().endsWith("_FBL");
    }
  }
}
