/*
 * Checks that only /dev/ttyUSB0 and /dev/ttyUSB1 are listed, then runs one search. It expects the
 * first status text, ttyUSB0 FOUNDED and owned by the caller's device, and ttyUSB1 CLOSED. A
 * VERSION exchange must give "Flex", and close must notify the device exactly once.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvadex.serialcommon.ISerialConnection;
import com.zalvadex.serialcommon.SerialDevice;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The ports and the search on the wrapper's ports: the module on /dev/ttyUSB0, nothing on
 * /dev/ttyUSB1. One search per JVM (surefire forks per class).
 */
public class SearchTest {

	private final ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX);

	/**
	 * Counts its closed() calls so the test can require exactly one notification.
	 */
	private static class Device implements SerialDevice {
		int closed = 0;

		public void closed() {
			closed++;
		}
	}

	@Test
	public void listsTheStandInPortsOnly() {
		// The list is compared without sorting, so the order must be ttyUSB0 and then ttyUSB1.
		assertEquals(Arrays.asList("/dev/ttyUSB0", "/dev/ttyUSB1"), Collections.list(cm.getSerialPortList()));
	}

	@Test
	public void findsTheModuleThenTalksAndCloses() throws Exception {
		RecordingControl control = new RecordingControl();
		Device device = new Device();
		ISerialConnection sc = cm.findSerialDevice(32589123, null, null, control, device, 1);

		assertNotNull(sc);
		assertEquals("SearchingDevice", control.texts.get(0));
		String list = cm.portList();
		assertTrue(list, list.contains("/dev/ttyUSB0 - FOUNDED - " + Device.class.getName()));
		assertTrue(list, list.contains("/dev/ttyUSB1 - CLOSED - "));

		// the found connection parses the module's reply
		SerialConnection c = (SerialConnection) sc;
		c.startReceive(ISerialConnection.ReceiveMode.VERSION);
		c.sendByte('I');
		while (c.isWaitForData()) {
			Thread.sleep(5);
		}
		assertEquals("Flex", c.getVersion());

		c.close();
		assertEquals(1, device.closed);
		// After close the port stays FOUNDED but its owner becomes SerialDevice.EMPTY, matched by
		// that anonymous class's name.
		assertTrue(cm.portList().contains("/dev/ttyUSB0 - FOUNDED - " + SerialDevice.EMPTY.getClass().getName()));
	}
}
