package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.TooManyListenersException;
import java.util.logging.Level;

/**
 * Wraps one RXTX serial port. Incoming bytes are parsed according to the current ReceiveMode,
 * unless an Observer is registered; then events are only forwarded.
 */
public class SerialConnection extends Observable implements CommPortOwnershipListener, ISerialConnection, SerialPortEventListener {

	private boolean isObservable;
	private static final long RECEIVE_TIMEOUT_MS = 8000;
	private SerialParameters parameters;
	public InputStream is;
	public SerialOutputStream os;
	public StringBuffer sbIn;
	public StringBuffer sbOut;
	private CommPortIdentifier portId;
	private SerialPort sPort;
	private boolean open;

	public volatile boolean isWaitForData;
	public boolean isReceived;
	public String receivedData;
	private ReceiveMode receiveMode;

	private boolean isUnlocked;

	@Override
	public boolean isReceiveError() 
	{
		return isReceiveError;
	}

	private boolean isReceiveError = false;

	@Override
	public boolean isWaitForData() {
		// After 8000 ms without completion the wait ends and the error flag is set.
		if (isWaitForData && System.currentTimeMillis() - startReceiveTime > RECEIVE_TIMEOUT_MS) 
		{
			Log.logger.log(Level.WARNING, "Error while receiving - " + receiveMode);
			switch (receiveMode) 
			{
			case TIME:
				Log.logger.log(Level.WARNING, "time = " + time);
				break;

			case VERSION:
				Log.logger.log(Level.WARNING, "version = " + version);
				break;
			default:
				Log.logger.log(Level.WARNING, "receiveMode " + receiveMode + " not defined");
				break;
			}
			isWaitForData = false;
			isReceiveError = true;
		}
		return isWaitForData;
	}

	/**
	 * Vrati aktualny RecieveMode
	 */
	@Override
	public ReceiveMode getReceiveMode() 
	{
		return receiveMode;
	}

	@Override
	public boolean isUnlocked() 
	{
		return isUnlocked;
	}
	
	public boolean isYes() 
	{
		return isYes;
	}

	private boolean isYes;
	private long time;
	private StringBuffer version;

	private int nFree;
	private int mFree;
	private int iter = 0;
	private long startReceiveTime;
	private long receiveTimeMs;
	private boolean isMaxLogging;

	public long getTime() {
		return time;
	}

	public String getVersion() {
		return "" + version;
	}

	/**
	 * Zacne prijimanie dat v zadanom rezime
	 */
	@Override
	public void startReceive(ReceiveMode receiveMode) {
		Log.logger.log(Level.INFO, "start receive - " + receiveMode);
		this.receiveMode = receiveMode;
		switch (this.receiveMode) {
		case TIME:
			time = 0;
			break;
		case VERSION:
			// The version buffer is cleared only when a new VERSION receive starts, so the
			// previous value stays readable until then.
			version.setLength(0);
			break;
		default:
			break;
		}
		// Starts the timeout clock and the base for getReceivetTimeMS.
		startReceiveTime = System.currentTimeMillis();
		iter = 0;
		isWaitForData = true;
		isReceiveError = false;
	}

	/****************************************************************
	 * @param parameters
	 */
	public SerialConnection(SerialParameters parameters) 
	{
		this.parameters = parameters;
		version = new StringBuffer(20);
		open = false;
		sbIn = new StringBuffer();
		sbOut = new StringBuffer();
	}

	/*****************************************************************
	 * Setup the connection with the parameters that are set via the
	 * SerialParameters class.
	 * 
	 * @throws SerialConnectionException
	 */
	public void openConnection( ) throws SerialConnectionException {
		System.out.println("openConnection");
		/* Obtain a CommPortIdentifier object for the port you want to open. */
		try {
			portId = CommPortIdentifier.getPortIdentifier(parameters.getPortName());
		} catch (NoSuchPortException nspe) {
			throw new SerialConnectionException(nspe.getMessage());
		}
		if(portId.isCurrentlyOwned()) 
		{
			System.out.println("Error: Port is currently in use");
		} 
		/*
		 * Open the port represented by the CommPortIdentifier object. Give
		 * the open call a relatively long timeout of 10 seconds to allow a
		 * different application to reliquish the port if the user wants to.
		 */
		try 
		{
			// The owner name gets a random suffix; open waits up to 10000 ms for another owner to
			// release the port.
			sPort = (SerialPort) portId.open("SerialPCMM" + Math.round(Math.random() * 10000), 10000);
		} 
		catch (PortInUseException piue) 
		{
			throw new SerialConnectionException(piue.getMessage());
		}
		/*
		 * Set the parameters of the connection. If they won't set, close the
		 * port before throwing an exception.
		 */
		try 
		{
			setConnectionParameters();
		} catch (SerialConnectionException e) 
		{
			sPort.close();
			throw e;
		}
		/* Open the input and output streams for the connection. */
		try {
			// Outgoing bytes go through SerialOutputStream, which also takes sbOut.
			OutputStream out = sPort.getOutputStream();
			os = new SerialOutputStream(out, sbOut);
			is = sPort.getInputStream();
		} catch (IOException e) 
		{
			sPort.close();
			throw new SerialConnectionException("Error opening i/o streams");
		}
		
		/*
		 * Add this object as an event listener for the serial port.
		 */
		try 
		{
			sPort.addEventListener(this);
		} catch (TooManyListenersException e) 
		{
			sPort.close();
			throw new SerialConnectionException("too many listeners added");
		}
		/* Set notifyOnDataAvailable to true to allow event driven input. */
		sPort.notifyOnDataAvailable(true);

		try {
			// Replaces whatever flow control setConnectionParameters set with none.
			sPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}

		/** 
		 * Register this object as a SerialPort Owner listener.
		 */
		portId.addPortOwnershipListener(this);
		open = true;
	}
	

	
	/******************************************************************
	 * Set the parameters used for this connection. These parameters are
	 * set when the connection is first opened and should be reset before
	 * re-opening the connection.
	 */
	public void setConnectionParameters(SerialParameters params) throws SerialConnectionException
    {
		/* Save the old parameters in case we need to revert to them. */
		int oldBaudRate = sPort.getBaudRate();
		int oldDatabits = sPort.getDataBits();
		int oldStopbits = sPort.getStopBits();
		int oldParity = sPort.getParity();

		try 
		{
			/* Set serial port to the new communications settings. */
			sPort.setSerialPortParams(params.getBaudRate(),params.getDatabits(), params.getStopbits(), params.getParity());
		} catch (UnsupportedCommOperationException ex) 
		{
			/* Set to the previous settings. */
			params.setBaudRate(oldBaudRate);
			params.setDatabits(oldDatabits);
			params.setStopbits(oldStopbits);
			params.setParity(oldParity);
			throw new SerialConnectionException("Unsupported parameter");
		}

		try 
		{
			/* Set flow control. */
			sPort.setFlowControlMode(params.getFlowControlIn()| params.getFlowControlOut());
		} catch (UnsupportedCommOperationException ex) 
		{
			throw new SerialConnectionException("Unsupported flow control");
		}
	}

	/******************************************************************
	 * Close the port and clean up associated elements.
	 */
	public void closeConnection() 
	{
		open=false;
		/* Only clean up the port if it is still set. */
		if (sPort != null) 
		{
			/* Close the i/o streams. */
			try 
			{
				// os.close() throwing skips is.close(), and the IOException is only logged.
				os.close();
				is.close();
			} catch (IOException ex) 
			{
				Log.logger.log(Level.WARNING, ex.getMessage());
			}

			/* Remove the ownership listener. */
			portId.removePortOwnershipListener(this);
			
			
			if (sPort!=null)
			{
				/* Remove the event listener. */
				sPort.removeEventListener();
			}
			sPort.close();
			sPort=null;
		}

		is=null;
		os=null;
	}

	/**
	 * Send a one second break signal.
	 */
	public void sendBreak() {
		sPort.sendBreak(1000);
	}

	/**
	 * Reports the open status of the port.
	 * 
	 * @return true if port is open, false if port is closed.
	 */
	public boolean isOpen() {
		return open;
	}


	public void serialEvent(SerialPortEvent event) 
	{
		setChanged();
		/**
		 * SerialPortEvents are passed to the update () method of Observers
		 * added by addObserver(). If any observer is registered, the event
		 * is not processed here.
		 */
		notifyObservers(event);
		// Once any observer is added, bytes are left in the stream for the observers and nothing
		// below runs.
		if (isObservable) 	return;

		Log.logger.log(Level.INFO, "serial event");
		int newData = 0;
			try 
			{
				while (is.available() > 0) 
				{
					try 
					{
						newData = is.read();
						if (newData == -1) 
						{
							break;
						}
						if (isMaxLogging) sbIn.append(newData + ",");
						// Carriage returns are dropped; '\n' ends TIME and VERSION replies.
						if (newData == 0x0D)
							continue;
						// Bytes that arrive while no reply is expected are read and discarded.
						if (!isWaitForData) 
						{
							continue;
						}
						switch (receiveMode) 
						{ // check receiveMode
						case TIME:
							if (newData != '\n') 
							{
								// Builds a decimal number from ASCII digits, e.g. "125\n" gives
								// 1*100 + 2*10 + 5 = 125. Non-digit bytes are not rejected.
								time *= 10;
								time += (newData - '0');
								iter++;
								if (iter > 20) 
								{
									Log.logger.log(Level.WARNING, "TIME read error");
								}
							}
							else
							{
								iter = 0;
								receiveTimeMs = System.currentTimeMillis();
								isWaitForData = false;
								if (isMaxLogging) sbIn.append(receiveMode + ",");
							}
							break;
						case VERSION:
							if (newData != '\n') {
								version.append((char) newData);
								// A version ends after 8 characters even with no newline; more
								// bytes that arrive before the flag is read are dropped by the
								// check above.
								if (version.length() >= 8) {
									Log.logger.log(Level.INFO, "version length:"
											+ version.length());
									receiveTimeMs = System.currentTimeMillis();
									isWaitForData = false;
									if (isMaxLogging) sbIn.append(receiveMode + ",");
								}
								iter++;
								if (iter > 20) {
									Log.logger.log(Level.WARNING, "VERSION read error");
								}
							} else {
								iter = 0;
								Log.logger.log(Level.INFO, "version length:" + version.length());
								receiveTimeMs = System.currentTimeMillis();
								isWaitForData = false;
								if (isMaxLogging) sbIn.append(receiveMode + ",");
							}
							break;
						case UNLOCK:
							Log.logger.log(Level.INFO, "UNLOCK received = "+newData);
							receiveTimeMs = System.currentTimeMillis();
							// Only '1' counts as unlocked; any other reply byte ends the wait locked.
							if (newData == '1')
							{
								isWaitForData = false;
								isUnlocked = true;
							}
							else 
							{
								isWaitForData = false;
								isUnlocked = false;
							}
							if (isMaxLogging) sbIn.append(receiveMode + ",");
							break;
						case YESNO:
							// Any byte other than '0' or '1' ends the wait and leaves isYes
							// unchanged.
							if (newData == '1')
							{
								isYes = true;
							}
							if (newData == '0')
							{
								isYes = false;
							}
							receiveTimeMs = System.currentTimeMillis();
							isWaitForData = false;
							if (isMaxLogging) sbIn.append(receiveMode + ",");
							break;
						default:
							break;
						} // end of switch (receiveMode)
					} 
					catch (IOException e) 
					{
						// A read failure closes the connection; is becomes null, so the next
						// available() call would throw.
						closeConnection();
						break;
					}
				}
			} catch (IOException e) 
			{
				Log.logger.log(Level.WARNING, e.getMessage());
			}

	}

	/**
	 * Only meaningful after a reply has completed; otherwise it uses a stale receiveTimeMs.
	 */
	public long getReceivetTimeMS() 
	{
		return receiveTimeMs - startReceiveTime;
	}

	
	public int getNFree() {
		return nFree;
	}

	public int getMFree() {
		return mFree;
	}

	
	public void ownershipChange(int type) {
		if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
			Log.logger.log(Level.INFO,"sbIn - PORT_OWNERSHIP_REQUESTED");
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvadex.serial.ISerialConnection#getOs()
	 */
	@Override
	public SerialOutputStream getOs() 
	{
		return os;
	}

	/* (non-Javadoc)
	 * @see com.zalvadex.serial.ISerialConnection#getSbIn()
	 */
	@Override
	public StringBuffer getSbIn() 
	{
		return sbIn;
	}

	/* (non-Javadoc)
	 * @see com.zalvadex.serial.ISerialConnection#getSbOut()
	 */
	@Override
	public StringBuffer getSbOut() {
		return sbOut;
	}

	/* (non-Javadoc)
	 * @see com.zalvadex.serial.ISerialConnection#getIs()
	 */
	@Override
	public InputStream getIs() {
		return is;
	}

	 class KeyHandler extends KeyAdapter {
	        OutputStream os;

	        public KeyHandler(OutputStream os) {
	            this.os = os;
	        }

	        public void keyTyped(KeyEvent evt) // key virtual method starts here
	        {
	            char newCharacter = evt.getKeyChar();
	            try {
	                os.write(newCharacter);
	            } catch (IOException e) {
	                Log.logger.log(Level.WARNING, "OutputStream write error: " + e);

	            }
	        }
	    }



	/* (non-Javadoc)
	 * @see com.zalvadex.serial.ISerialConnection#setConnectionParameters()
	 */
	@Override
	public void setConnectionParameters() throws SerialConnectionException {
		setConnectionParameters(parameters);
	}

	/**
	 * Switches serialEvent to forward-only mode for good; removing observers does not reset it.
	 */
	public synchronized void addObserver(Observer o) 
	{
		isObservable = true;
		super.addObserver(o);
	}

	/* (non-Javadoc)
	 * @see com.zalvadex.serial.ISerialConnection#addSerialEventObserver(java.util.Observer)
	 */
	@Override
	public void addSerialEventObserver(Observer o) 
	{
		
		this.addObserver(o);
	}


}
