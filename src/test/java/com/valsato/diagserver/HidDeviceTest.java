/*
 * Checks how the server reports the attached HID device and passes connection events to listeners.
 * A connect is held until a handshake with the device succeeds, a later disconnect follows it, an
 * event of an unknown vendor and product passes straight through, and listeners run on a daemon
 * thread. It also checks that the device listener announces the attached device and brings the
 * window forward, and that a hard reset of a HID ECU returns as soon as its device reconnects. The
 * attached device comes from the hid.device property, which is set before each test.
 */
package com.valsato.diagserver;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedListener;
import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.ebike.common.configuration.Constants.HidDevice;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HidDeviceTest {

  /**
   * The vendor id of the device events in these tests; the event with vendor 1133 and product 1
   * below is published without any handshake wait.
   */
  private static final int VENDOR = 4236;

  /**
   * Collects, in order, what the first listener receives; events are published asynchronously, so
   * the tests read them with a timed poll.
   */
  private final BlockingQueue<HidDeviceConnectionChangedEvent> heard = new LinkedBlockingQueue<>();

  @BeforeEach
  void attach() {
    // Makes BUI270_APP the attached device, which a handshake must find; tests that need another
    // device change the property themselves.
    System.setProperty("hid.device", "BUI270_APP");
  }

  @Test
  void deviceIsBui25xInSimulationElseTheAttachedOne() throws Exception {
    // Without the property and outside simulation mode, the server reports NONE.
    System.clearProperty("hid.device");
    BoschServerAPI server = TestServer.start(null);
    assertEquals(HidDevice.NONE, server.getDevice());

    System.setProperty("hid.device", "BUI270_APP");
    assertEquals(HidDevice.BUI270_APP, server.getDevice());
    // In simulation mode the device is BUI25X_APP, whatever the property says.
    server.setSimulationMode(true);
    assertEquals(HidDevice.BUI25X_APP, server.getDevice());
  }

  @Test
  void connectionEventsReachTheListenersAfterTheHandshake() throws Exception {
    BoschServerAPI server = TestServer.start(null);
    BlockingQueue<HidDeviceConnectionChangedEvent> removedHeard = new LinkedBlockingQueue<>();
    HidDeviceConnectionChangedListener removed = removedHeard::add;
    BlockingQueue<Boolean> daemon = new LinkedBlockingQueue<>();
    server.addHidDeviceConnectionChangedListener(heard::add);
    server.addHidDeviceConnectionChangedListener(event -> daemon.add(Thread.currentThread().isDaemon()));
    server.addHidDeviceConnectionChangedListener(removed);
    // The listener is added and then removed, so removedHeard must stay empty at the end.
    server.removeHidDeviceConnectionChangedListener(removed);

    // a device that is not attached fails the handshake
    server.onHidDeviceConnectionChanged(new HidDeviceConnectionChangedEvent(VENDOR, HidDevice.BUI350_APP.getPid(), true));
    // Nothing arrives within a second, because the connect stays in its handshake.
    assertNull(heard.poll(1, SECONDS));

    HidDeviceConnectionChangedEvent connect = new HidDeviceConnectionChangedEvent(VENDOR, HidDevice.BUI270_APP.getPid(), true);
    server.onHidDeviceConnectionChanged(connect);
    assertNull(heard.poll(200, MILLISECONDS), "before the BUI27x init delay of 400 ms");
    // The connect arrives once the handshake with the attached BUI270_APP succeeds, and it is the
    // very event object that was passed in.
    assertSame(connect, heard.poll(2, SECONDS));

    HidDeviceConnectionChangedEvent disconnect = new HidDeviceConnectionChangedEvent(VENDOR, HidDevice.BUI270_APP.getPid(), false);
    server.onHidDeviceConnectionChanged(disconnect);
    // Once its connect has been published, a disconnect goes out at once.
    assertSame(disconnect, heard.poll(1, SECONDS));

    HidDeviceConnectionChangedEvent otherVendor = new HidDeviceConnectionChangedEvent(1133, 1, true);
    server.onHidDeviceConnectionChanged(otherVendor);
    assertSame(otherVendor, heard.poll(1, SECONDS), "not held by the handshake of an unknown product");
    assertTrue(removedHeard.isEmpty());
    // A plain poll works here because the listener has already run for the events published above.
    assertEquals(Boolean.TRUE, daemon.poll(), "the publisher does not keep the host running");
  }

  @Test
  void aDisconnectDuringTheHandshakeIsPublishedAfterTheConnect() throws Exception {
    BoschServerAPI server = TestServer.start(null);
    server.addHidDeviceConnectionChangedListener(heard::add);
    int pid = HidDevice.BUI350_APP.getPid();

    // the first try fails at the init delay of 100 ms, the second follows the retry delay of 200 ms
    server.onHidDeviceConnectionChanged(new HidDeviceConnectionChangedEvent(VENDOR, pid, true));
    // After 200 ms the first try has failed. The property set next makes BUI350_APP attached
    // before the retry, and the disconnect that arrives meanwhile must wait behind the connect.
    Thread.sleep(200);
    System.setProperty("hid.device", "BUI350_APP");
    HidDeviceConnectionChangedEvent disconnect = new HidDeviceConnectionChangedEvent(VENDOR, pid, false);
    server.onHidDeviceConnectionChanged(disconnect);

    // The connect comes first, although the disconnect reached the server before the handshake
    // finished.
    assertTrue(heard.poll(2, SECONDS).getState());
    assertSame(disconnect, heard.poll(1, SECONDS));
  }

  @Test
  void deviceListenerConnectsTheAttachedDeviceAndFocusesTheWindow() throws Exception {
    BoschServerAPI server = TestServer.start(null);
    server.addHidDeviceConnectionChangedListener(heard::add);
    // The log is captured before the listener starts, so its message cannot be missed.
    ByteArrayOutputStream log = TestServer.captureLog();

    // Announces BUI270_APP, the device named by hid.device, as a connect and logs that the window
    // was brought forward.
    server.startDeviceListener();

    HidDeviceConnectionChangedEvent event = heard.poll(2, SECONDS);
    assertEquals(HidDevice.BUI270_APP.getPid(), event.getProductId());
    assertTrue(event.getState());
    assertTrue(log.toString().contains("Application window brought to the front"));
  }

  @Test
  void hardResetOfAHidEcuReturnsWhenItsDeviceReconnects() throws Exception {
    BoschServerAPI server = TestServer.start("hid.txt");
    // hardReset blocks until its device comes back, so it runs on another thread while the test
    // sends the device events.
    CompletableFuture<List<String>> reset = CompletableFuture.supplyAsync(() -> server.hardReset("BCT"));
    // Gives the reset time to start before the disconnect and connect are sent.
    Thread.sleep(300);

    int pid = HidDevice.BUI270_APP.getPid();
    server.onHidDeviceConnectionChanged(new HidDeviceConnectionChangedEvent(VENDOR, pid, false));
    // Because hid.device names BUI270_APP, this connect passes its handshake and ends the wait of
    // the BCT reset.
    server.onHidDeviceConnectionChanged(new HidDeviceConnectionChangedEvent(VENDOR, pid, true));

    // without the reconnect it waits 10 s
    assertEquals(List.of("POSITIVE"), reset.get(3, SECONDS));
  }
}
