/*
 * Holds the port name and line settings for one connection, starting from the defaults in the
 * class comment. Name, baud rate, data bits, stop bits and parity have setters, but both
 * flow-control values have only getters here.
 */
package com.zalvadex.serial;

import gnu.io.SerialPort;

/**
 * Line settings of a connection; the defaults are the module's line: 57600 baud, 8 data bits,
 * 1 stop bit, no parity, no flow control.
 */
public class SerialParameters 
{
	/**
	 * Stays empty until setPortName is called; ExchangeTest sets it before asking the manager for
	 * a connection.
	 */
	private String portName = "";
	private int baudRate = 57600;
	/**
	 * These fields hold RXTX SerialPort constant codes, not raw bit counts.
	 */
	private int databits = SerialPort.DATABITS_8;
	private int stopbits = SerialPort.STOPBITS_1;
	private int parity = SerialPort.PARITY_NONE;
	private int flowControlIn = SerialPort.FLOWCONTROL_NONE;
	private int flowControlOut = SerialPort.FLOWCONTROL_NONE;

	public String getPortName() 
	{
		return portName;
	}

	public void setPortName(String portName) 
	{
		this.portName = portName;
	}

	public int getBaudRate() 
	{
		return baudRate;
	}

	public void setBaudRate(int baudRate) 
	{
		this.baudRate = baudRate;
	}

	public int getDatabits() 
	{
		return databits;
	}

	public void setDatabits(int databits) 
	{
		this.databits = databits;
	}

	public int getStopbits() 
	{
		return stopbits;
	}

	public void setStopbits(int stopbits) 
	{
		this.stopbits = stopbits;
	}

	public int getParity() 
	{
		return parity;
	}

	public void setParity(int parity) 
	{
		this.parity = parity;
	}

	public int getFlowControlIn() 
	{
		return flowControlIn;
	}

	public int getFlowControlOut() 
	{
		return flowControlOut;
	}
}
