/*
 * Runs the search through the deprecated getSerialConnection(os, control) call. Checks that the
 * result is the manager's observable source, that the port found is /dev/ttyUSB0, and that the
 * first state sent to the control is connected.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The deprecated entry to the search, in a JVM of its own.
 */
public class DeprecatedSearchTest 
{
	@SuppressWarnings("deprecation")
	@Test
	public void getSerialConnectionFindsTheModule() 
	{
		RecordingControl control = new RecordingControl();
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX, control);
		ISerialConnection sc = cm.getSerialConnection(ConnectionManager.LINUX, control);

		assertSame(sc, cm.getObserverableSource());
		assertEquals("/dev/ttyUSB0", cm.portFound.getName());
		assertEquals(true, control.states.get(0));
	}
}
