/*
 * Keeps one process-wide manager that searches the system's serial ports for a device that answers
 * a probe, and hands the matching port's connection to a SerialDevice. findSerialDevice creates a
 * Port for each listed name, and each Port starts its own OnePortTest thread. It then polls the
 * Ports' statuses every 500 ms until one reports FOUNDED, all have failed, or the pass limit is
 * reached. The ports map holds the Ports of the latest search, and close and portList work on it.
 * The os value given at the first getInstance call is passed to every new Port.
 */
package com.zalvadex.serial;

import com.zalvadex.common.logging.Log;
import com.zalvadex.serialcommon.ISerialConnection;
import com.zalvadex.serialcommon.ISerialControl;
import com.zalvadex.serialcommon.PortStatus;
import com.zalvadex.serialcommon.SerialDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import jssc.SerialPortList;

public class ConnectionManager {

	private static ConnectionManager instance = null;
	
	Map <String, Port> ports = new HashMap<String, Port>(); 
	public static final int LINUX = 0;
	public static final int WINDOWS = 1;
	
	private int os;
	
	private int nDots=0; 
	private boolean isLock=false;
	/**
	 * Port names present in this map are skipped by findSerialDevice; the map is static, so it
	 * belongs to the class rather than to the instance.
	 */
	private static Map<String,String>portFounds = new HashMap<String,String>();
	
	/**
	 * Creates the singleton on the first call only; the os argument matters then, and later calls
	 * return the existing instance whatever os they pass.
	 */
	public static ConnectionManager getInstance(int os){
		if(ConnectionManager.instance == null){
			ConnectionManager.instance = new ConnectionManager(os);
		}
		return ConnectionManager.instance;
	}
	
	/**
	 * Uses WINDOWS only when no instance exists yet; otherwise the os from the first creation
	 * stays.
	 */
	public static ConnectionManager getInstance(){
		if(ConnectionManager.instance == null){
			ConnectionManager.instance = new ConnectionManager(WINDOWS);
		}
		return ConnectionManager.instance;
	}
	
	private ConnectionManager(int os){
		this.os = os;
		
	}
	
	/**
	 * Only Ports from the most recent findSerialDevice are in the map; an unknown id does nothing.
	 */
	public void close(String portId){
		Port onePort = this.ports.get(portId);
		if(onePort != null){
			onePort.close();
		}
	}
	
	/**
	 * Builds one line per Port, as "id - status - owner class name", with "unknown" when the owner
	 * is null; a null map or entry is logged and reported instead of failing.
	 */
	public String portList(){
		StringBuffer sb = new StringBuffer();
		if(ports == null){
			Log.logger.log(Level.WARNING, "ports == null");
			return "ports == null";
		}
		
		Collection<Port> ps =  ports.values();
		for(Port p:ps){
			if(p == null){
				Log.logger.log(Level.WARNING, "port == null");
				continue;
			}
			SerialDevice sd = p.getPortOwner();
			String serialDeviceName = "unknown";
			if(null != sd){
				serialDeviceName = sd.getClass().getName();
			}
			sb.append(p.getPortId() + " - " + p.getStatus().name() + " - "+ serialDeviceName);
			sb.append('\n');
		}
		return sb.toString();
	}

	public ISerialConnection findSerialDevice(String strLock,String testRequest, String testResponse, ISerialControl serialControl,SerialDevice serialDevice, int version) {
		return findSerialDevice(lock2int(strLock), testRequest, testResponse, serialControl, serialDevice, version);
		
	}
	
	/**
	 * Packs the string's bytes big-endian into an int: "ABCD" gives 0x41424344, matching the four
	 * lock bytes OnePortTest sends most significant first. With more than four bytes the earlier
	 * ones shift out of the int, and Java bytes above 127 are negative.
	 */
	private int lock2int(String strLock){
		int lock = 0;
		byte b[] = strLock.getBytes();
		for(int i=0;i<b.length;i++){
			lock = lock*256 + b[i];
		}
		return lock;
	}
	
	/**
	 * @param lock Kod PCMM, ktery se pouziva jen pri vyhledavani PCMM na sbernici 
	 * @param testRequest Testovaci data, jsou posilana v prikazu PCMM
	 * @param serialDevice Objekt, ke kteremu je naveseno komunikacni zarizeni
	 */

	public ISerialConnection findSerialDevice(int lock,String testRequest, String testResponse, ISerialControl serialControl,SerialDevice serialDevice, int version) {
		
		ISerialConnection oneSerialConnection = null;
		
		// A call made while a search is running returns null at once instead of starting a second
		// search.
		if(isLock)
			return null;
		isLock=true;
		nDots=0;

		Log.logger.log(Level.INFO, "start test");
		
		String strW = "SearchingDevice";
		
		if(serialControl != null)
			serialControl.setText(strW);
		
		String[] portNames  = SerialPortList.getPortNames();
		
		// The previous search's Ports are dropped here, so close and portList see only this
		// search's ports.
		this.ports.clear();
		String portName;
		// Names are visited from the end of the list. Each new Port starts its probe thread in its
		// constructor, and the 200 ms pause staggers those starts.
		for(int i=portNames.length; i>0; i--){
			portName = portNames[i-1];
			if(portFounds.containsKey(portName))
				continue;
			if(!ports.containsKey(portName)){
				Port p = new Port(portName, os, lock, testRequest, testResponse, version);
				ports.put(portName, p);
			}
			try{
				Thread.sleep(200);
			}catch (InterruptedException e) {
				Log.logger.log(Level.WARNING,e.getLocalizedMessage());
			}
		}
		
		List<Port> portTest = new ArrayList<>();
		for(Port p:this.ports.values()){
			portTest.add(p);
			Log.logger.log(Level.INFO,"addPort = " + p.getStatus().toString());
		}
		
		// Each pass acts on at most one Port, because every branch breaks: an unowned FOUNDED port
		// is taken and ends the search, an owned FOUNDED one ends the pass, and a port in another
		// final state, such as OPENERROR or CLOSED, is dropped. The break after remove also keeps
		// the for-each iterator from running over the changed list.
		while(portTest.size()>0){
			for(Port p:portTest){
				if(p.getStatus()==PortStatus.FOUNDED && !p.hasOwner()){
					oneSerialConnection =  p.take(serialDevice);
					Log.logger.log(Level.INFO,"FOUNDED = " + oneSerialConnection);
					portTest.clear();
					break;
				} else if(p.getStatus()==PortStatus.FOUNDED ){
					Log.logger.log(Level.INFO,"FOUNDED and hasOwner "+ p.getPortOwner());
					break;
				} else if(!( p.getStatus() == PortStatus.OPENED      ||
						     p.getStatus() == PortStatus.UNKNOW      ||
						     p.getStatus() == PortStatus.PROCESSING)){
					Log.logger.log(Level.INFO,"REMOVE PORT st=" + p.getStatus().toString() + ", name=" + p.getPortId());
					portTest.remove(p);
					break;
				}
			}

			try{
				Thread.sleep(500);
			}catch (InterruptedException e) {
				Log.logger.log(Level.WARNING,e.getLocalizedMessage());
			}

			strW += ".";
			if(serialControl != null)
				serialControl.setText(strW);
			// nDots is reset when a search starts, so each search waits about 21 passes of 500 ms
			// at most.
			if(nDots++>20)
				break;
		}
		// Probes still PROCESSING are marked killed and interrupted. When their run reaches the
		// found check, it closes the port instead of marking it FOUNDED.
		for(Map.Entry<String, Port>e: ports.entrySet()){
			Port p = e.getValue();
			if(p.getStatus() == PortStatus.PROCESSING){
				p.kill();				
			}
		}
		isLock=false;
		if(oneSerialConnection!=null){
			Log.logger.log(Level.INFO,"connection = "+oneSerialConnection);
		}else{
			Log.logger.log(Level.INFO,"connection = "+oneSerialConnection);
			// When no connection was found, the control is told through changePCMMState(false).
			if(serialControl != null){
				serialControl.changePCMMState(false);
			}
		}
		return oneSerialConnection;
	}
	
	public int getOs(){
		return os;
	}

	/**
	 * Lists the names jssc reports right now, independently of the ports map.
	 */
	public  Enumeration<String> getSerialPortList(){

		String[] portNames  = SerialPortList.getPortNames();
		Vector<String> v = new Vector<String>();
		for(int i=0; i<portNames.length; i++){
			Log.logger.log(Level.INFO, portNames[i] + ",");
			v.add(portNames[i]);
		}
		return v.elements();
	}
	
	public SerialConnection getSerialConnection(SerialParameters params, int version){
		return new SerialConnection(params, version);
	}
	
	/**
	 * Logs the connection's last error text when opening fails.
	 */
	public boolean open(SerialConnection sc){
		if(!sc.openConnection()){
			Log.logger.log(Level.WARNING, sc.getError());
			return false;
		}
		return true;
	}
	

}
