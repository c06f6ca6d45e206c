/*
 * Searches the serial ports for a device by starting one OnePort probe thread per serial port,
 * then waiting until a probe reports success, all probes finish, or the poll limit passes. nPort
 * counts running probes: it is raised before each probe starts and lowered by each probe as it
 * ends. A successful probe sets the connected flag and stores its connection through the
 * synchronized setters here. After the wait, each probe still listed in ports is marked killed and
 * interrupted, and the stored connection is returned, or null if no probe succeeded. One shared
 * instance is reached through getInstance, and other methods list serial ports or open connections
 * from given parameters.
 */
package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class ConnectionManager implements IConnectionManager 
{
	/**
	 * Created on the first getInstance call; once it exists, the os and ipc arguments of later
	 * calls are ignored.
	 */
	private static ConnectionManager instance=null;
	
	public CommPortIdentifier portFound = null;
	private List<ISerialConnection> serialConnections =  new ArrayList<ISerialConnection>();
	private String searchInfo;
	private ISerialConnection serialConnection = null;
	/**
	 * Set true by the probe that unlocks the device; the wait loop in a search stops as soon as it
	 * is true.
	 */
	private boolean isPCMMConnected=false;

	/**
	 * Running-probe count; the wait loop also stops when it falls to zero, meaning every probe has
	 * finished.
	 */
	private int nPort = 0;
	/**
	 * Probes keyed by port name; each probe removes its own entry when done, so after the wait
	 * only unfinished probes remain to be killed, and the concurrent map lets them remove entries
	 * while the search thread iterates.
	 */
	Map<String, OnePort> ports = new ConcurrentHashMap<String, OnePort>();
	
	private SerialParameters parameters = new SerialParameters();
	public static final int LINUX = 0;
	public static final int WINDOWS = 1;
	
	public ConnectionManager pcm = null;
	private boolean isTested;
	private ISerialControl ipc;
	private int os;
	/**
	 * Counts the half-second polls of the current search.
	 */
	private int nDots=0;
	/**
	 * Held for the length of a search so that an overlapping call returns null instead of starting
	 * a second set of probes.
	 */
	private boolean isLock=false;
	
	public synchronized String getSearchInfo() {
		return searchInfo;
	}

	public synchronized void setSearchInfo(String searchInfo) {
		this.searchInfo = searchInfo;
	}

	public synchronized int getNPort() {
		return nPort;
	}

	public synchronized void setNPort(int nPort) {
		this.nPort = nPort;
	}

	public synchronized void nPortDec() {
		nPort--;
	}

	public synchronized void nPortInc() {
		nPort++;
	}

	public synchronized ISerialConnection getSerialConnection() {
		return serialConnection;
	}

	public synchronized void setSerialConnection(ISerialConnection serialConnection) {
		this.serialConnection = serialConnection;
	}

	/**
	 * The callback is told before the flag is stored; with no callback only the flag changes.
	 */
	public synchronized void setPCMMConnected(boolean isPCMMConnected) 
	{
		if (ipc!=null)
		{
			ipc.changePCMMState(isPCMMConnected);
			if (isPCMMConnected)
			{
				ipc.setText("Flex found");
			}
		}
		this.isPCMMConnected = isPCMMConnected;
	}

	public synchronized boolean isPCMMConnected() {
		return isPCMMConnected;
	}

	/**
	 * @param os
	 *            operating system
	 * @return ISerialConnection
	 */
	@Deprecated
	public ISerialConnection getSerialConnection(int os, ISerialControl ipc) {
		this.ipc = ipc;
		// The os argument is used only to build pcm; the search itself runs on this instance with
		// the ipc just stored.
		if (pcm == null) {
			pcm = new ConnectionManager(os, this.ipc);
		}
		return testPCMMConected();
	}
	/**
	 * Vracia singleton
	 * @param os operating system
	 * @param ipc rozhranie - callback pre SerialTerminal alebo MainFrame
	 * @return ConnectionManager
	 */
	public static ConnectionManager getInstance(int os, ISerialControl ipc) 
	{
		if (instance==null) 
		{
			instance=new ConnectionManager(os,ipc);
		}
		return instance;
	}
	
	/**
	 * Vracia singleton
	 * @return ConnectionManager
	 */
	public static ConnectionManager getInstance() 
	{
		if (instance==null) 
		{
			// Defaults to WINDOWS with no callback.
			instance=new ConnectionManager(WINDOWS,null);
		}
		return instance;
	}


	private ConnectionManager(int os, ISerialControl ipc) 
	{
		this.ipc = ipc;
		this.os = os;
		// Both branches build the same connection over the shared parameters; a search later
		// replaces it with a probe's connection, or with null if the search fails.
		if (os == LINUX) 
		{
			setSerialConnection(new SerialConnection(parameters));
		} 
		else 
		{
			setSerialConnection(new SerialConnection(parameters));
		}
	}

	/**
	 * Startuje Para threadov porty - hlada jenm prve napriplajeny
	 * @return ISerialConnection
	 */
	public ISerialConnection testPCMMConected() 
	{
		// A search already in progress makes this call return null at once.
		if(isLock) 
		{
			return null;
		}
		isLock=true;
		nDots=0;
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		Log.logger.log(Level.INFO,"start test");
		String baseString="SearchingDevice";
		ipc.setText(baseString);
		List<CommPortIdentifier> portIds =  new ArrayList<CommPortIdentifier>();
		Log.logger.log(Level.INFO,"t3");
		while (portList.hasMoreElements()) 
		{
			CommPortIdentifier cpi = portList.nextElement();
			portIds.add(cpi);
		}
		Log.logger.log(Level.INFO,"t4");
		// Ports are walked from last to first and probes start 200 ms apart, so four serial ports
		// add about 800 ms before waiting begins.
		for(int i = portIds.size();i > 0;i--) 
		{
			CommPortIdentifier cpi = portIds.get(i-1);
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) 
			{
				nPortInc();
				OnePort onePort = new OnePort(cpi, this);
				ports.put(cpi.getName(), onePort);
				onePort.start();
				try {Thread.sleep(200);} catch (InterruptedException e) {Log.logger.log(Level.WARNING,e.getLocalizedMessage());}
			}
		}
		Log.logger.log(Level.INFO,"t5");
		while(getNPort()>0 && isPCMMConnected()==false)
		{
			try {Thread.sleep(500);} catch (InterruptedException e) {Log.logger.log(Level.WARNING,e.getLocalizedMessage());}	
			baseString+=".";
			Log.logger.log(Level.INFO,"t5a1");
			ipc.setText(baseString);
			Log.logger.log(Level.INFO,"t5a2");
			// nDots is reset when a search starts, so each search waits up to about 21 polls.
			if (nDots++>20)
			{
				break;
			}
		}
		Log.logger.log(Level.INFO,"t5b");
		// Without a success flag the stored connection is cleared, so the caller receives null.
		if(isPCMMConnected()==false) setSerialConnection(null);
		Iterator<Map.Entry<String, OnePort>> it = ports.entrySet().iterator();
		Log.logger.log(Level.INFO,"t6");
		Log.logger.log(Level.INFO,"t7");
		// Entries left here belong to probes that had not finished; the killed flag keeps a late
		// reply from claiming the device, and the interrupt ends the sleep in their reply wait.
		while (it.hasNext()) 
		{
			OnePort op = it.next().getValue();
			Log.logger.log(Level.INFO,"kill:"+op.getPortId().getName());
			op.setKilled(true);
			op.interrupt();
		}
		isLock=false;
		Log.logger.log(Level.INFO,"end of test");
		return serialConnection;

	}

	public void close(ISerialConnection serialConnection) {
		serialConnection.closeConnection();
	}

	/**
	 * Produces one line per serial port, giving its name and current owner, or an empty string
	 * when there are none.
	 */
	public String portList() {
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		String aPortList = "";
		while (portList.hasMoreElements()) {
			CommPortIdentifier cpi = portList.nextElement();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				Log.logger.log(Level.INFO,cpi.getName()+",");
				aPortList += cpi.getName()+", owner:"+cpi.getCurrentOwner()+"\n";
			}
		}
		return aPortList;
	}

	public ISerialConnection findSerialDevice(String os, String command, String response, ISerialControl ipc)
	{
		// Integer.parseInt throws NumberFormatException if os is not a decimal integer.
		return findSerialDevice(Integer.parseInt(os), command, response, ipc);
	}
	
	public ISerialConnection findSerialDevice(int os, String command, String response, ISerialControl ipc)
	{
		this.ipc = ipc;
		if(isLock) 
		{
			return null;
		}
		isLock=true;
		nDots=0;
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		Log.logger.log(Level.INFO,"start test");
		String baseString="SearchingDevice";
		if(ipc!=null) ipc.setText(baseString);
		List<CommPortIdentifier> portIds =  new ArrayList<CommPortIdentifier>();
		Log.logger.log(Level.INFO,"t3");
		while (portList.hasMoreElements()) 
		{
			CommPortIdentifier cpi = portList.nextElement();
			portIds.add(cpi);
		}
		Log.logger.log(Level.INFO,"t4");
		// Entries from an earlier search are cleared before new probes are added.
		ports.clear();
		for(int i = portIds.size();i > 0;i--) 
		{
			CommPortIdentifier cpi = portIds.get(i-1);
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) 
			{
				nPortInc();
				OnePort onePort = new OnePort(cpi, this);
				ports.put(cpi.getName(), onePort);
				onePort.start();
				try {Thread.sleep(200);} catch (InterruptedException e) {Log.logger.log(Level.WARNING,e.getLocalizedMessage());}
			}
		}
		Log.logger.log(Level.INFO,"t5");
		// nDots++>20 compares before incrementing, so polls 1 to 21 continue and the 22nd breaks
		// out, a wait of about 11 seconds.
		while(getNPort()>0 && isPCMMConnected()==false)
		{
			try {Thread.sleep(500);} catch (InterruptedException e) {Log.logger.log(Level.WARNING,e.getLocalizedMessage());}	
			baseString+=".";
			Log.logger.log(Level.INFO,"t5a1");
			if(ipc!=null) ipc.setText(baseString);
			Log.logger.log(Level.INFO,"t5a2");
			if (nDots++>20)
			{
				break;
			}
		}
		Log.logger.log(Level.INFO,"t5b");
		// No success flag means no device was found, so null is returned.
		if(isPCMMConnected()==false) setSerialConnection(null);
		Iterator<Map.Entry<String, OnePort>> it = ports.entrySet().iterator();
		Log.logger.log(Level.INFO,"t6");
		Log.logger.log(Level.INFO,"t7");
		while (it.hasNext()) 
		{
			OnePort op = it.next().getValue();
			Log.logger.log(Level.INFO,"kill:"+op.getPortId().getName());
			op.setKilled(true);
			op.interrupt();
		}
		isLock=false;
		Log.logger.log(Level.INFO,"end of test");
		return serialConnection;
	}

	public int getOs() 
	{
		return os;
	}

	/**
	 * Called by the probe that unlocked the device, with that probe's port.
	 */
	public void setPortFound(CommPortIdentifier portId) 
	{
		portFound=portId;
	}

	/**
	 * Returns the live map, not a copy; probes remove their own entries through it.
	 */
	public Map<String, OnePort> getPorts() 
	{
		return ports;
	}

	
	/**
	 * Return a list of all serial ports 
	 */
	public Enumeration<String> getSerialPortList() 
	{
		// Serial port names are collected in a Vector so that its elements() can be returned as
		// the Enumeration.
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		Vector<String> serialPortList =  new Vector<String>(); 
		while (portList.hasMoreElements()) 
		{
			CommPortIdentifier cpi = portList.nextElement();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) 
			{
				Log.logger.log(Level.INFO,cpi.getName()+",");
				serialPortList.add(cpi.getName());
			}
		}
		return serialPortList.elements();
	}

	/**
	 * Vrati typovy SerialConnection. 
	 * @param serialParams
	 * @return
	 */
	public SerialConnection getSerialConnection(SerialParameters serialParams)
	{
		// Returns a connection that is not yet open; pass it to open to use it.
		SerialConnection sc = new SerialConnection(serialParams);
		return sc;
	}
	
	/**
	 * Returns false and logs the message when opening fails, instead of throwing.
	 */
	public boolean open(SerialConnection sc)
	{
		try 
		{
			sc.openConnection();
		} 
		catch (SerialConnectionException e) 
		{
			Log.logger.log(Level.WARNING, e.getMessage());
			return false;
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zalvadex.serial.IConnectionManager#getObserverableSource()
	 */
	@Override
	public Observable getObserverableSource() {
		// The cast holds because the stored connections are SerialConnection objects, which extend
		// Observable; after a failed search this returns null.
		return (Observable)serialConnection;
	}
}
