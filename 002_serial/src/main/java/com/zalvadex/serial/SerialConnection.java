/*
 * Wraps a jssc SerialPort at 57600 baud, 8N1, and turns received bytes into replies for simple
 * request/response exchanges. A Reader listener receives port events on jssc's thread and passes
 * the bytes it reads to serialEvent2. serialEvent2 first notifies Observers and, when none is
 * registered, parses the bytes according to the ReceiveMode chosen by startReceive. Callers start
 * a receive, poll isWaitForData until it turns false, then read getTime, getVersion, isUnlocked or
 * isYes, and check isReceiveError for a timeout. Output goes out byte by byte through sendByte or
 * through the OutputStream from getOs.
 */
package com.zalvadex.serial;

import com.zalvadex.common.logging.Log;
import com.zalvadex.serialcommon.ISerialConnection;
import com.zalvadex.serialcommon.SerialConnectionException;

import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class SerialConnection extends Observable implements ISerialConnection {

	private boolean isObservable;
	private final static long RECEIVE_TIMEOUT_MS = 8000;
	private SerialParameters parameters;
	private SerialPort serialPort;
	private boolean open;

	/**
	 * Cleared by the reader thread when a reply is complete and polled by callers, hence volatile;
	 * reading the public field directly skips the timeout check done in isWaitForData().
	 */
	public volatile boolean isWaitForData;
	public boolean isReceived;
	public String receivedData;

	private ReceiveMode receiveMode; 
	private boolean isUnlocked;
	private boolean isReceiveError = false;

	public boolean isReceiveError() {
		return isReceiveError;
	}

	private boolean isYes;
	private long time;
	private StringBuffer version;
	private int nFree,mFree;
	
	/**
	 * Counts the bytes of the current TIME or VERSION reply; past 20, only a warning is logged.
	 */
	private int iter = 0;
	
	private long startReceiveTime;
	private long receivetTimeMS;
	private boolean isMaxLogging;
	private int versionInt;

	private OutputStream myOs = new MyOutputStream(this);
	
	private String lastError = "";

	@Override
	public boolean isWaitForData(){
		// Polling this enforces the 8 s timeout: once it passes with no reply, the wait ends and is
		// flagged as an error.
		if(isWaitForData && System.currentTimeMillis() - startReceiveTime > RECEIVE_TIMEOUT_MS){
			//timeout
			Log.logger.log(Level.WARNING, "Error while receiving - "+receiveMode);
			// Logs the partial value gathered for the mode that timed out.
			switch(receiveMode){
			case TIME:
				Log.logger.log(Level.WARNING, "time = "+time);
				break;
			case VERSION:
				Log.logger.log(Level.WARNING, "version = "+version);
				break;
			default:
				try {
					Log.logger.log(Level.WARNING, "receiveMode "+receiveMode+" not defined"+
							"\nis.avail = "+serialPort.getInputBufferBytesCount());
				} catch (SerialPortException e) {
					e.printStackTrace();
				}
			}

			isWaitForData = false;
			isReceiveError = true;
		}

		return isWaitForData;
	}

	public ReceiveMode getReceiveMode() {
		return receiveMode;
	}

	public boolean isUnlocked() {
		return isUnlocked;
	}

	public boolean isYes() {
		return isYes;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String getVersion() {
		return ""+version;
	}


    @Override
	public void startReceive(ReceiveMode receiveMode){
        Log.logger.log(Level.INFO,"start receive - "+receiveMode);
        this.receiveMode = receiveMode;
        // Clears the value for the new mode, so bytes from a new reply don't add onto an earlier
        // result.
        switch(this.receiveMode){
            case TIME:
                time = 0;
                break;
            case VERSION:
                this.version.setLength(0);
                break;
            default:
                break;
        }
        startReceiveTime = System.currentTimeMillis();
        iter = 0;
        // isWaitForData is set last, after the fields are reset and the start time is taken, so
        // the reader parses into cleared state.
        isWaitForData = true;
        isReceiveError = false;
    }

	public SerialConnection(SerialParameters parameters, int version){
		this.parameters = parameters;
		setVersionInt(version);
		this.version = new StringBuffer(20);
		this.open = false;
	}

	public boolean openConnection(){
		// Each call makes a new SerialPort for the current parameters' port name.
		serialPort = new SerialPort(parameters.getPortName());

		try {
			if (serialPort.openPort()) {

			} else {
				Log.logger.log(Level.WARNING, "Port opening - Can't open port. Maybe port in use.");
				lastError = "Port opening - Can't open port. Maybe port in use.";
				return false;
			}
			
			if (serialPort.setParams(SerialPort.BAUDRATE_57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE)) {

			} else {
				Log.logger.log(Level.WARNING, "Setting parameters - Can't set selected parameters.");
				lastError = "Setting parameters - Can't set selected parameters.";
				// The port is closed again, so a failed open does not leave it held.
				serialPort.closePort();
				return false;
			}

			// Registers Reader for received characters and modem-line changes; from here on,
			// incoming bytes reach serialEvent2.
			serialPort.addEventListener(new Reader(),SerialPort.MASK_RXCHAR + SerialPort.MASK_RXFLAG
					+ SerialPort.MASK_CTS + SerialPort.MASK_DSR + SerialPort.MASK_RLSD);
			if(serialPort.isCTS()){
			}else {

			}
			if(serialPort.isDSR()){
			}else {

			}
			if(serialPort.isRLSD()){
			}else {

			}
			
			// RTS and DTR are raised after the listener is in place.
			if(serialPort.setRTS(true)){
			}else{

			}
			if(serialPort.setDTR(true)){
			}else {

			}
		} catch (Exception e) {
			Log.logger.log(Level.WARNING, "Port opening - Can't open port." + e.getMessage());
			lastError = "Port opening - Can't open port." + e.getMessage();
			// Closes only a port that did get opened; closeConnection also removes the listener.
			if(serialPort.isOpened()){
				closeConnection();
			}
			return false;
		}

		// open becomes true only after every step above has succeeded.
		open = true;

		return true;
	}

	/**
	 * jssc exceptions are printed rather than rethrown, and serialPort is set to null after
	 * closing.
	 */
	public void closeConnection(){
		open = false;
		if(serialPort != null){
			if(serialPort != null){
				try {
					serialPort.removeEventListener();
				} catch (SerialPortException e) {
					e.printStackTrace();
				}
			}
			Log.logger.log(Level.INFO,"before port close");
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
			Log.logger.log(Level.INFO,"after port close");
			serialPort = null;
		}
	}

	public void sendBreak(){
		try {
			// Holds a break condition on the line for 1000 ms.
			serialPort.sendBreak(1000);
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	public boolean isOpen(){
		return open;
	}

	/**
	 * Observers are always notified first. While any observer is registered, isObservable is
	 * true and the parser below is skipped.
	 */
	public void serialEvent2(byte[] arr) {

		setChanged();
		notifyObservers(arr);

		if (isObservable) {
			return;
		}
		Log.logger.log(Level.INFO, "serial event");
		for (int i = 0; i < arr.length; i++) {
			int read = arr[i];
			// A byte 0xFF is -1 as a signed Java byte and stops processing of the rest of the
			// buffer.
			if (read == -1) {
				break;
			}
			if(isMaxLogging){
			}
			// Carriage returns are ignored in every mode, so CR LF line ends act as LF.
			if(read == 13)
				continue;
			if(isWaitForData){

				switch(receiveMode){
				case TIME:{

					if(read != 10){
						// Accumulates ASCII digits in decimal: '4', '2' and then LF give
						// (0*10+4)*10+2 = 42, and the LF ends the wait.
						time = time*10 + read-48;
						iter++;
						if(iter > 20){
							Log.logger.log(Level.WARNING, "TIME read error");
						}
					}else{
						iter = 0;
						receivetTimeMS = System.currentTimeMillis();
						isWaitForData = false;
						if(isMaxLogging){
						}
					}

					break;
				}
				case VERSION: {

					if(read != 10){
						this.version.append((char)read);
						// A version reply ends at LF or once 8 characters are stored, whichever
						// comes first.
						if(this.version.length()>=8){
							Log.logger.log(Level.INFO,"version length:"+version.length());
							receivetTimeMS = System.currentTimeMillis();
							isWaitForData = false;
							if(isMaxLogging){
							}
						}

						iter++;
						if(iter > 20){
							Log.logger.log(Level.WARNING, "VERSION read error");
						}
					}else{
						iter = 0;
						Log.logger.log(Level.INFO, "version length:"+version.length());
						receivetTimeMS = System.currentTimeMillis();
						isWaitForData = false;
						if(isMaxLogging){
						}
					}
					break;
				}
				case UNLOCK: {

					Log.logger.log(Level.INFO,"UNLOCK received = "+read);

					receivetTimeMS = System.currentTimeMillis();
					// Any byte ends an UNLOCK wait; only '1' counts as unlocked.
					if(read == '1'){
						isWaitForData = false;
						isUnlocked = true;
					}else{
						isWaitForData = false;
						isUnlocked = false;
					}

					if(isMaxLogging){
					}

					break;
				}
				case YESNO: {

					// Any byte ends a YESNO wait; bytes other than '1' or '0' leave isYes as it
					// was.
					if(read == '1'){
						isYes = true;
					}
					if(read == '0'){
						isYes = false;
					}

					receivetTimeMS = System.currentTimeMillis();
					isWaitForData = false;

					if(isMaxLogging){
					}

					break;
				}
				}
			}else{
			}
		}
	}

    private class Reader implements SerialPortEventListener {

        private String str = "";

        /**
         * Reads exactly the number of bytes the event reports and hands them to serialEvent2;
         * other event kinds lead to no action.
         */
        public void serialEvent(SerialPortEvent event) {
            if(event.isRXCHAR() || event.isRXFLAG()) {
                if(event.getEventValue() > 0) {
                	try{
                		str = "";
                		byte[] buffer = serialPort.readBytes(event.getEventValue());
                		serialEvent2(buffer);
                	}catch(Exception ex){
                		
                	}                    
                }
            }
            else if(event.isCTS()){
                if(event.getEventValue() == 1){
                }
                else{
                }
            }
            else if(event.isDSR()){
                if(event.getEventValue() == 1){
                }
                else{
                }
            }
            else if(event.isRLSD()){
                if(event.getEventValue() == 1){
                }
                else{
                }
            }
        }
    }


	/**
	 * Time from startReceive to the last completed reply, in milliseconds.
	 */
	public long getReceivetTimeMS() {
		return receivetTimeMS-startReceiveTime;
	}
	
	public int getNFree(){
		return nFree;
	}
	
	public int getMFree(){
		return mFree;
	}
	
	public void ownershipChange(int type){
		Log.logger.log(Level.INFO,"sbIn - PORT_OWNERSHIP_REQUESTED");
	}

	public void setConnectionParameters() throws SerialConnectionException {

	}
	
	/**
	 * Sets the flag that turns off internal parsing until the last observer is removed; see
	 * serialEvent2.
	 */
	synchronized public void addObserver(Observer o) {
		isObservable = true;
		super.addObserver(o);
	}

	/**
	 * isObservable is recomputed after the removal, so parsing resumes once no observer is left.
	 */
	synchronized public void deleteObserver(Observer o) {
		super.deleteObserver(o);
		isObservable = countObservers() > 0;
	}

	public void addSerialEventObserver(Observer o) {
		addObserver(o);
	}
	
	/**
	 * Goes through the ConnectionManager singleton by port name, which closes the matching Port
	 * and releases its owner; nothing happens if that port is not in the latest search.
	 */
	public void close(){
		ConnectionManager.getInstance().close(parameters.getPortName());
	}
	
	public void removeSerialEventObserver(Observer o) {
		deleteObserver(o);
	}

	public int getVersionInt() {
		return versionInt;
	}

	public void setVersionInt(int version) {
		this.versionInt = version;
	}

	
	/**
	 * Writes one byte; a jssc error is printed and not passed to the caller.
	 */
	public void sendByte(byte b) {
		try {
			serialPort.writeByte(b);
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	public void sendByte(char c) {
		try {
			serialPort.writeByte((byte)c);
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same MyOutputStream each time; its writes go through sendByte.
	 */
	public OutputStream getOs() {
		return myOs;
	}

	public String getError() {
		return lastError;
	}
}
