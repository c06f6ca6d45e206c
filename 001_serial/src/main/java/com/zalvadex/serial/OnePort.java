/*
 * Probes one serial port on its own thread: it opens the port, sends an unlock request, waits
 * briefly for the reply, and on success hands its open connection to the manager. On every path
 * that ends normally it then removes itself from the manager's port map and lowers the running
 * count, which lets the manager's wait loop end. The killed flag, set by the manager once its wait
 * is over, keeps a probe that answers late from claiming the device.
 */
package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

public class OnePort extends Thread 
{
	private CommPortIdentifier portId;
	private ISerialConnection oneSerialConnection;
	private boolean killed=false;
	/**
	 * The connection is built over this object, so the port name set in run is the one
	 * openConnection uses.
	 */
	private SerialParameters parameters = new SerialParameters();
	private int nDots=20;

	synchronized private void setPortId(CommPortIdentifier portId) 
	{
		this.portId = portId;
	}

	synchronized CommPortIdentifier getPortId() 
	{
		return portId;
	}

	public synchronized boolean isKilled() 
	{
		return killed;
	}

	public synchronized void setKilled(boolean killed) 
	{
		this.killed = killed;
	}
	
	private final IConnectionManager icom;

	/********************************************************************
	 * Constructor
	 * @param portId
	 */
	public OnePort(CommPortIdentifier portId, IConnectionManager icom) {
		this.icom=icom;		
		setPortId(portId);
		if (icom.getOs()==ConnectionManager.LINUX) 
		{
			oneSerialConnection=new SerialConnection(parameters);
		}
		else 
		{
			oneSerialConnection=new SerialConnection(parameters);
		}
	}

	
	
	@Override
	public void run() 
	{
		Log.logger.log(Level.INFO,getPortId().getName()+",");
		try {
			String portName=getPortId().getName();
			parameters.setPortName(portName);
			// If opening fails, control jumps to the final cleanup without sending anything.
			oneSerialConnection.openConnection();
		
			nDots=0;
			icom.setSearchInfo(getPortId().getName());
			long passwd=32589123L;
			OutputStream os=null;
			try 
			{
				os=oneSerialConnection.getOs();
				// Receive mode is set before writing, so an immediate reply is parsed as the
				// unlock answer.
				oneSerialConnection.startReceive(ISerialConnection.ReceiveMode.UNLOCK);
				// odomknutie modulu: 'l' a 4 bajty hesla
				os.write('l');		
				// OutputStream.write keeps only the low eight bits of each int, so these four
				// writes send the value most significant byte first.
				os.write((int)(passwd>>24));
				os.write((int)(passwd>>16));
				os.write((int)(passwd>>8));
				os.write((int)(passwd&255L));
				// Allows up to 300 polls of about 1 ms each.
				int i=300;
				// Ends early when the reply arrives; with no reply i runs out and the port is not
				// taken.
				while (oneSerialConnection.isWaitForData() && i-->0)
				{
					try 
					{
						Thread.sleep(1);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
						break;
					}
				}
				// Holds only when the module answered '1' within the wait.
				if(i>=0 && oneSerialConnection.isUnlocked())
				{
					Log.logger.log(Level.INFO,getPortId().getName()+" PCMM found");
					if(isKilled()==false) 
					{
						icom.setPCMMConnected(true);
						icom.setSerialConnection(oneSerialConnection);
						os.write(54);
						icom.setPortFound(getPortId());
						Log.logger.log(Level.INFO,"Modul PCMM pripojen na " + getPortId().getName());
					}
					else 
					{
						Log.logger.log(Level.INFO,"interupted! " + getPortId().getName());
						oneSerialConnection.closeConnection();
					}
				}					
				else 
				{
					Log.logger.log(Level.INFO,getPortId().getName()+" PCMM not found");
					oneSerialConnection.closeConnection();
				}
			} 
			catch (IOException e) 
			{
				Log.logger.log(Level.INFO,"er1");
				e.printStackTrace();
				oneSerialConnection.closeConnection();
			} 
		} 
		catch (SerialConnectionException e1) 
		{
			Log.logger.log(Level.INFO,"er2");
			e1.printStackTrace();
		}
		// Runs after success, failure or a failed open, so the manager's count still reaches zero.
		icom.getPorts().remove(getPortId().getName());
		icom.nPortDec();
		Log.logger.log(Level.INFO,"nPort = "+icom.getNPort());
	}
	
}
