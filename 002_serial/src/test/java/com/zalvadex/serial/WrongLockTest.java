package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvadex.serialcommon.SerialDevice;

import java.util.Arrays;

import org.junit.Test;

/**
 * A search with a lock the module refuses, in a JVM of its own.
 */
public class WrongLockTest {

	@Test
	public void wrongLockFindsNothing() {
		RecordingControl control = new RecordingControl();
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX);

		assertNull(cm.findSerialDevice("AB", "x", null, control, SerialDevice.EMPTY, 2));
		assertEquals(Arrays.asList(false), control.states);
		String list = cm.portList();
		assertTrue(list, list.contains("/dev/ttyUSB0 - CLOSED - ") && list.contains("/dev/ttyUSB1 - CLOSED - "));
	}
}
