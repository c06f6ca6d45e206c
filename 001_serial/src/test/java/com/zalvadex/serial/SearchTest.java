package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The search on the wrapper's ports: the module on /dev/ttyUSB0, nothing on /dev/ttyUSB1. One
 * search per JVM (surefire forks per class).
 */
public class SearchTest 
{
	@Test
	public void testPCMMConectedFindsTheModuleAndPassesOverTheSilentPort() throws Exception 
	{
		RecordingControl control = new RecordingControl();
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX, control);
		// Every port is probed; the silent /dev/ttyUSB1 must not be taken for the module.
		ISerialConnection sc = cm.testPCMMConected();

		assertNotNull(sc);
		assertEquals("/dev/ttyUSB0", cm.portFound.getName());
		assertSame(sc, cm.getObserverableSource());
		assertEquals("SearchingDevice", control.texts.get(0));
		assertTrue(control.texts.contains("Flex found"));
		// Exactly one state change, true; the silent port adds no false.
		assertEquals(Arrays.asList(true), control.states);

		// the returned connection is the one the module answers on
		sc.startReceive(ISerialConnection.ReceiveMode.VERSION);
		// Set the mode before writing 'I', so the reply is parsed.
		sc.getOs().write('I');
		while (sc.isWaitForData()) 
		{
			Thread.sleep(5);
		}
		assertEquals("Flex", ((SerialConnection) sc).getVersion());
		cm.close(sc);
	}
}
