/*
 * In one JVM, checks that the port list is exactly /dev/ttyUSB0 and /dev/ttyUSB1. Both lists are
 * sorted first, so enumeration order does not matter. Each portList line must start with the name
 * followed by ", owner:", and a search that passes os as a String and no control must return the
 * manager's observable source on /dev/ttyUSB0.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The port list, then findSerialDevice (os as a String, no control) on the wrapper's ports, in a
 * JVM of their own.
 */
public class ListAndFindTest 
{
	@Test
	public void listsTheStandInPortsThenFindsTheModuleWithoutControl() 
	{
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX, null);
		List<String> names = Collections.list(cm.getSerialPortList());
		Collections.sort(names);
		assertEquals(Arrays.asList("/dev/ttyUSB0", "/dev/ttyUSB1"), names);
		String[] lines = cm.portList().split("\n");
		Arrays.sort(lines);
		assertEquals("/dev/ttyUSB0, owner:", lines[0].substring(0, 20));
		assertEquals("/dev/ttyUSB1, owner:", lines[1].substring(0, 20));
		assertEquals(2, lines.length);

		// The first argument is the os given as a String; the last is a null control.
		ISerialConnection sc = cm.findSerialDevice("0", "I", "Flex", null);

		assertNotNull(sc);
		assertSame(sc, cm.getObserverableSource());
		assertEquals("/dev/ttyUSB0", cm.portFound.getName());
	}
}
