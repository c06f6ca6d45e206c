/*
 * Opens one connection on a pseudo-terminal pair when the class starts and closes it once after
 * all tests. The tests check the error text for a missing port, three ways of sending, the four
 * receive modes, the eight-second timeout, and an observer of the incoming bytes. reply() arms a
 * mode, writes the module's answer on the far end and polls until the wait ends.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvadex.serialcommon.ISerialConnection.ReceiveMode;

import java.io.ByteArrayOutputStream;
import java.util.Observer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Open, talk and watch on a socat pair of the test's own; the test writes the module's replies on
 * the far end.
 */
public class ExchangeTest {

	private static PtyPair pair;
	private static ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX);
	private static SerialConnection sc;

	@BeforeClass
	public static void openPort() throws Exception {
		pair = new PtyPair("ttyExchange");
		SerialParameters params = new SerialParameters();
		params.setPortName(pair.port);
		sc = cm.getSerialConnection(params, 1);
		assertTrue(cm.open(sc));
	}

	@AfterClass
	public static void closePort() {
		// Like Example, this calls closeConnection so the port itself is released at the end.
		sc.closeConnection();
		pair.close();
	}

	private void reply(ReceiveMode mode, String bytes) throws Exception {
		sc.startReceive(mode);
		pair.farOut.write(bytes.getBytes());
		while (sc.isWaitForData()) {
			Thread.sleep(5);
		}
		assertFalse(sc.isReceiveError());
	}

	@Test
	public void openMissingPortGivesFalseAndTellsWhy() {
		SerialParameters params = new SerialParameters();
		params.setPortName("/dev/ttyUSB9");
		SerialConnection c = cm.getSerialConnection(params, 1);
		assertFalse(cm.open(c));
		// getError doubles as the assertion message, so a failure shows the actual text, which
		// must contain "Port not found".
		assertTrue(c.getError(), c.getError().contains("Port not found"));
	}

	@Test
	public void sendByteCharAndStream() throws Exception {
		// sendByte(byte), sendByte(char) and the output stream must put "abc" on the line in that
		// order; readNBytes blocks until all three bytes arrive.
		sc.sendByte((byte) 'a');
		sc.sendByte('b');
		sc.getOs().write('c');
		byte[] line = new byte[3];
		assertEquals(3, pair.farIn.readNBytes(line, 0, 3));
		assertEquals("abc", new String(line));
		sc.sendBreak();
	}

	@Test
	public void time() throws Exception {
		reply(ReceiveMode.TIME, "125\r\n");
		// The reply "125\r\n" must give time 125 and a non-negative receive duration.
		assertEquals(125, sc.getTime());
		assertTrue(sc.getReceivetTimeMS() >= 0);
	}

	@Test
	public void versionEndsAtNewlineOrEightCharacters() throws Exception {
		reply(ReceiveMode.VERSION, "Flex\n");
		assertEquals("Flex", sc.getVersion());
		// Without a newline the version is cut at eight characters: "ABCDEFGHIJ" gives "ABCDEFGH".
		reply(ReceiveMode.VERSION, "ABCDEFGHIJ");
		assertEquals("ABCDEFGH", sc.getVersion());
	}

	@Test
	public void yesNo() throws Exception {
		reply(ReceiveMode.YESNO, "1");
		assertTrue(sc.isYes());
		reply(ReceiveMode.YESNO, "0");
		assertFalse(sc.isYes());
	}

	@Test
	public void unlockOnlyOnOne() throws Exception {
		// A '1' must set the unlock flag and a later '0' must clear it again.
		reply(ReceiveMode.UNLOCK, "1");
		assertTrue(sc.isUnlocked());
		reply(ReceiveMode.UNLOCK, "0");
		assertFalse(sc.isUnlocked());
	}

	@Test
	public void noReplyEndsTheWaitAfterEightSeconds() throws Exception {
		long start = System.currentTimeMillis();
		sc.startReceive(ReceiveMode.TIME);
		while (sc.isWaitForData()) {
			Thread.sleep(50);
		}
		// No reply is written, so the wait ends only by timeout, after at least 8000 ms and with
		// the error flag set.
		assertTrue(System.currentTimeMillis() - start >= 8000);
		assertTrue(sc.isReceiveError());
	}

	@Test
	public void observerGetsTheBytesThenTheParserWorksAgain() throws Exception {
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The observer receives the incoming bytes as a byte[]. The loop below polls for up to 2 s
		// (100 × 20 ms) until both bytes are seen.
		Observer o = (source, bytes) -> seen.writeBytes((byte[]) bytes);
		sc.addSerialEventObserver(o);
		pair.farOut.write("xy".getBytes());
		for (int i = 0; i < 100 && seen.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals("xy", seen.toString());
		// After the observer is removed, parsing must work again: the VERSION reply still gives
		// "Flex".
		sc.removeSerialEventObserver(o);

		reply(ReceiveMode.VERSION, "Flex\n");
		assertEquals("Flex", sc.getVersion());
	}
}
