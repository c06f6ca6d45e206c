/*
 * Tracks one serial port's status and owner and wraps its SerialConnection. The probing
 * constructor sets PROCESSING and starts a OnePortTest. That thread moves the status to OPENED or
 * OPENERROR through open, then to FOUNDED through setPortFound or to CLOSED through close.
 * ConnectionManager reads the status from its own thread and calls take to hand the connection to
 * a SerialDevice. For that reason, status and owner are volatile and are accessed through
 * synchronized methods.
 */
package com.zalvadex.serial;

import com.zalvadex.common.logging.Log;
import com.zalvadex.serialcommon.IPort;
import com.zalvadex.serialcommon.ISerialConnection;
import com.zalvadex.serialcommon.PortStatus;
import com.zalvadex.serialcommon.SerialDevice;

import java.util.logging.Level;

import jssc.SerialPortException;

public class Port implements IPort{

	/**
	 * SerialDevice.EMPTY marks a free port; hasOwner and take compare against it by identity.
	 */
	private volatile SerialDevice	portOwner = SerialDevice.EMPTY;
	private volatile PortStatus 	portStatus = PortStatus.UNKNOW;

	private String 					portId;
	private OnePortTest 			opt;
	private int 					os;
	private SerialConnection 		serialConnection = null;
	private SerialParameters 		parameters = new SerialParameters();

	private int 					version;

	public Port(String portId, int os, int lock, String testRequest, String testResponse, int version){
		super();
		this.portId = portId;

		setOs(os);
		this.version = version;
		// The status and the connection are set up before opt.start(), because the thread opens
		// the port and writes through it at once.
		opt = new OnePortTest(portId, this, lock, testRequest, testResponse, version);
		setPortStatus(PortStatus.PROCESSING);
		serialConnection = new SerialConnection(parameters, version); 
		opt.start();
	}

	/**
	 * Builds a port without a probe thread; its status stays UNKNOW until open is called.
	 */
	public Port(String portId, int os){
		super();
		this.portId = portId;
		setOs(os);
		serialConnection = new SerialConnection(parameters, version); 
	}
	
	public void setSearchInfo(String s){
		Log.logger.log(Level.INFO,"name = "+s);
	}
	
	public void setPCMMConnected(boolean b){
		Log.logger.log(Level.INFO,"b = "+b);
	}
	
	public void setSerialConnection(ISerialConnection sc){
		Log.logger.log(Level.INFO,"oneSerialConnection = "+sc);
	}
	
	public void setPortFound(String s){
		setPortStatus(PortStatus.FOUNDED);
	}
	
	public void nPortDec(){
		setPortStatus(PortStatus.OPENED);
	}
	
	public String getPortId(){
		return portId;
	}
	
	public synchronized PortStatus getStatus(){
		return getPortStatus();
	}
	
	public void kill(){
		opt.setKilled(true);
		opt.interrupt();
	}

	/**
	 * The hardware connection is closed only from OPENED; from any other state, the owner is just
	 * notified and reset to EMPTY.
	 */
	public void close(){
		if (getPortStatus() == PortStatus.OPENED) {
			serialConnection.closeConnection();
			setPortStatus(PortStatus.CLOSED);
		}

		getPortOwner().closed();
		setPortOwner(SerialDevice.EMPTY);
	}


	public void setOs(int os) {
		this.os = os;
	}


	public SerialParameters getParameters() {
		return parameters;
	}

	public ISerialConnection getSerialConnection(){
		return serialConnection;
	}

	public void open(){

		Log.logger.log(Level.INFO, "openPort");

		if(serialConnection.openConnection()){
			setPortStatus(PortStatus.OPENED);
		}else{
			setPortStatus(PortStatus.OPENERROR);
		}
	}

	/**
	 * Gives the connection to the first caller while the port is unowned, reopening a CLOSED port
	 * first. Returns null if the port is already owned, or if the status is not FOUNDED or OPENED
	 * afterwards.
	 */
	public ISerialConnection take(SerialDevice serialDevice){
		if(getPortOwner() == SerialDevice.EMPTY  && serialConnection != null){

			if (getPortStatus() == PortStatus.CLOSED){
				open();
			}

			if (getPortStatus() == PortStatus.FOUNDED || getPortStatus() == PortStatus.OPENED) {
				setPortOwner(serialDevice);
				return serialConnection;
			}
		}
		return null;
	}

	public boolean hasOwner(){
		return getPortOwner() != SerialDevice.EMPTY;
	}

	synchronized public PortStatus getPortStatus() {
		return portStatus;
	}

	synchronized public void setPortStatus(PortStatus portStatus) {
		this.portStatus = portStatus;
	}

	synchronized public SerialDevice getPortOwner() {
		return portOwner;
	}

	synchronized public void setPortOwner(SerialDevice portOwner) {
		this.portOwner = portOwner;
	}

	public void sendByte(byte b) throws SerialPortException{
		serialConnection.sendByte(b);
	}

}
