package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvadex.serialcommon.SerialDevice;

import java.util.Arrays;

import org.junit.Test;

/**
 * Searches with a lock the module refuses, in a JVM of their own.
 */
public class WrongLockTest {

	@Test
	public void wrongLockFindsNothing() {
		RecordingControl control = new RecordingControl();
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX);

		// A refused lock gives no connection and one false state, and leaves both ports closed.
		assertNull(cm.findSerialDevice("AB", "x", null, control, SerialDevice.EMPTY, 2));
		assertEquals(Arrays.asList(false), control.states);
		String list = cm.portList();
		assertTrue(list, list.contains("/dev/ttyUSB0 - CLOSED - ") && list.contains("/dev/ttyUSB1 - CLOSED - "));
	}

	@Test
	public void laterSearchStillWaitsForTheModule() {
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX);
		// each refused search takes two passes of the wait, together more than one search may take
		for (int i = 0; i < 11; i++) {
			assertNull(cm.findSerialDevice("AB", "x", null, null, SerialDevice.EMPTY, 2));
		}
		// After eleven refused searches, the right lock still finds the module.
		SerialConnection sc = (SerialConnection) cm.findSerialDevice(32589123, null, null, null, SerialDevice.EMPTY, 1);
		assertNotNull(sc);
		// closeConnection, because close would leave a FOUNDED port open.
		sc.closeConnection();
	}
}
