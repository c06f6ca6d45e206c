package com.zalvadex.serial;

import com.zalvadex.serialcommon.ISerialConnection;
import com.zalvadex.serialcommon.ISerialControl;
import com.zalvadex.serialcommon.SerialDevice;

import java.util.Collections;

/**
 * The caller's part: list the ports, find the module, read its name, close.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ISerialControl control = new ISerialControl() {
			public void setText(String text) {
				System.out.println("control: " + text);
			}

			public void changePCMMState(boolean isPCMMConnected) {
				System.out.println("control: PCMM connected = " + isPCMMConnected);
			}
		};
		SerialDevice device = new SerialDevice() {
			public void closed() {
				System.out.println("device: port closed");
			}
		};
		// getInstance takes only the os; control and device are given to each search.
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX);
		System.out.println("ports: " + Collections.list(cm.getSerialPortList()));

		// Null when no port answers. device becomes the owner of the found port.
		ISerialConnection sc = cm.findSerialDevice(32589123, null, null, control, device, 1);
		if (sc == null) {
			System.out.println("no module found");
			return;
		}
		SerialConnection connection = (SerialConnection) sc;
		connection.startReceive(ISerialConnection.ReceiveMode.VERSION);
		// Set the mode before sending 'I', so its reply is parsed.
		connection.sendByte('I');
		while (connection.isWaitForData()) {
			Thread.sleep(5);
		}
		System.out.println("name: " + connection.getVersion());
		System.out.print(cm.portList());
		// This tells device that the port is closed and hands the port to EMPTY.
		connection.close();
		// close() leaves a FOUNDED port open for its next owner; the program ends, so release it
		connection.closeConnection();
	}
}
