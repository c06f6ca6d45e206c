/*
 * Covers opening, talking, watching and closing on three pseudo-terminal pairs that the test
 * creates. reply() arms a receive mode, writes the module's answer on the far end and polls until
 * the connection stops waiting. Each receive mode is checked with a concrete reply, and the
 * eight-second timeout with no reply at all. The shared connection sc on the parsed pair serves
 * the exchange tests. The observer and close tests open their own connections, so their bytes
 * never reach the parser's port.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvadex.serial.ISerialConnection.ReceiveMode;

import gnu.io.SerialPortEvent;

import java.util.List;
import java.util.Observer;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Open, talk, watch and close on socat pairs of the test's own; the test writes the module's
 * replies on the far end.
 */
public class ExchangeTest 
{
	/**
	 * parsed carries the shared connection's exchanges, observed gets a connection used only for
	 * events, and closed is opened and closed by one test.
	 */
	private static PtyPair parsed;
	private static PtyPair observed;
	private static PtyPair closed;
	private static ConnectionManager cm;
	private static SerialConnection sc;

	@BeforeClass
	public static void openPorts() throws Exception 
	{
		parsed = new PtyPair("ttyParsed");
		observed = new PtyPair("ttyObserved");
		closed = new PtyPair("ttyClosed");
		// RXTX takes the ports outside its scan from this property when it starts
		System.setProperty("gnu.io.rxtx.SerialPorts", parsed.port + ":" + observed.port + ":" + closed.port);
		// No control is passed, because no test in this class runs a search.
		cm = ConnectionManager.getInstance(ConnectionManager.LINUX, null);
		sc = open(parsed.port);
	}

	@AfterClass
	public static void closePorts() 
	{
		parsed.close();
		observed.close();
		closed.close();
	}

	/**
	 * Sets only the port name, so every other setting keeps the SerialParameters defaults; the
	 * test fails if open returns false.
	 */
	private static SerialConnection open(String portName) 
	{
		SerialParameters params = new SerialParameters();
		params.setPortName(portName);
		SerialConnection c = cm.getSerialConnection(params);
		assertTrue(cm.open(c));
		return c;
	}

	/**
	 * Arms the mode first, then writes the reply on the far end, then polls every 5 ms until
	 * isWaitForData is false; a receive error fails the test.
	 */
	private void reply(ReceiveMode mode, String bytes) throws Exception 
	{
		sc.startReceive(mode);
		parsed.farOut.write(bytes.getBytes());
		while (sc.isWaitForData()) 
		{
			Thread.sleep(5);
		}
		assertFalse(sc.isReceiveError());
	}

	@Test
	public void openWithParametersThenClose() 
	{
		SerialConnection c = open(closed.port);
		assertTrue(c.isOpen());
		cm.close(c);
		assertFalse(c.isOpen());
		assertNull(c.getOs());
		// the port is free again
		assertTrue(cm.open(c));
	}

	@Test
	public void openMissingPortGivesFalse() 
	{
		SerialParameters params = new SerialParameters();
		params.setPortName("/dev/ttyUSB9");
		// No pair is registered under /dev/ttyUSB9, so open must report false rather than throw.
		assertFalse(cm.open(cm.getSerialConnection(params)));
	}

	@Test
	public void writeGoesOnTheLineAndIntoSbOut() throws Exception 
	{
		sc.getOs().write('I');
		assertEquals('I', parsed.farIn.read());
		assertTrue(sc.getSbOut().toString().endsWith("I"));
		// sendBreak only has to complete without an exception; nothing checks the line afterwards.
		sc.sendBreak();
	}

	@Test
	public void time() throws Exception 
	{
		// The reply "125\r\n" must give getTime() == 125 and a non-negative receive duration.
		reply(ReceiveMode.TIME, "125\r\n");
		assertEquals(125, sc.getTime());
		assertTrue(sc.getReceivetTimeMS() >= 0);
	}

	@Test
	public void versionEndsAtNewlineOrEightCharacters() throws Exception 
	{
		// "Flex\n" stops at the newline and gives "Flex"; "ABCDEFGHIJ" has no newline and is cut
		// after eight characters, giving "ABCDEFGH".
		reply(ReceiveMode.VERSION, "Flex\n");
		assertEquals("Flex", sc.getVersion());
		reply(ReceiveMode.VERSION, "ABCDEFGHIJ");
		assertEquals("ABCDEFGH", sc.getVersion());
	}

	@Test
	public void yesNo() throws Exception 
	{
		reply(ReceiveMode.YESNO, "1");
		assertTrue(sc.isYes());
		reply(ReceiveMode.YESNO, "0");
		assertFalse(sc.isYes());
	}

	@Test
	public void unlockOnlyOnOne() throws Exception 
	{
		// Each UNLOCK reply rewrites the flag: '1' sets it and a later '0' must clear it.
		reply(ReceiveMode.UNLOCK, "1");
		assertTrue(sc.isUnlocked());
		reply(ReceiveMode.UNLOCK, "0");
		assertFalse(sc.isUnlocked());
	}

	/**
	 * Nothing is written to the far end, so the wait can end only by timeout: at least 8000 ms
	 * must pass and the error flag must be set.
	 */
	@Test
	public void noReplyEndsTheWaitAfterEightSeconds() throws Exception 
	{
		long start = System.currentTimeMillis();
		sc.startReceive(ReceiveMode.TIME);
		while (sc.isWaitForData()) 
		{
			Thread.sleep(50);
		}
		assertTrue(System.currentTimeMillis() - start >= 8000);
		assertTrue(sc.isReceiveError());
	}

	@Test
	public void observerGetsEachEvent() throws Exception 
	{
		// Polls for up to 2 s (100 × 20 ms) for the first event. The event must be DATA_AVAILABLE,
		// and 'x' must still be readable from getIs afterwards, so the observer does not consume
		// the input.
		SerialConnection c = open(observed.port);
		List<Object> events = new Vector<Object>();
		Observer o = (source, event) -> events.add(event);
		c.addSerialEventObserver(o);
		observed.farOut.write('x');
		for (int i = 0; i < 100 && events.isEmpty(); i++) 
		{
			Thread.sleep(20);
		}
		assertEquals(SerialPortEvent.DATA_AVAILABLE, ((SerialPortEvent) events.get(0)).getEventType());
		assertEquals('x', c.getIs().read());
	}
}
