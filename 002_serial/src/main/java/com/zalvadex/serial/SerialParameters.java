package com.zalvadex.serial;

/**
 * Settings of a connection: the port name (the line itself is set in SerialConnection).
 */
public class SerialParameters {

	/**
	 * Empty until setPortName; the tests set it before getSerialConnection.
	 */
	private String portName = "";

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}
}
