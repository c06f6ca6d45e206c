/*
 * Probes one serial port on its own thread. run opens the port through its Port and sends a fixed
 * command sequence carrying the lock and the test request. It then waits briefly while update,
 * registered as an observer of the port's SerialConnection, matches the incoming bytes. A match
 * within the byte limit marks the Port FOUNDED and leaves it open; otherwise the port is closed.
 * isKilled, set by Port.kill, lets ConnectionManager stop a late probe from claiming the port.
 */
package com.zalvadex.serial;

import com.zalvadex.common.logging.Log;
import com.zalvadex.serialcommon.PortStatus;

import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import jssc.SerialPortException;

public class OnePortTest extends Thread implements Observer {

	private String portId;
	private boolean isKilled = false;
	private final Port port; 

	private int lock;
	private String testRequest;
	private String testResponse;
	/**
	 * Two reply patterns are matched in parallel; iResp holds how many bytes of each have matched
	 * so far.
	 */
	private byte testReponseArr[][];
	private int iResp[] = {0,0};
	/**
	 * Written by update on the serial event thread and polled by run, hence volatile.
	 */
	private volatile boolean testResponseReceived = false;
	private int version;
	/**
	 * Counts every byte seen by update; more than 100 makes the probe fail even when a pattern
	 * matched.
	 */
	private int testCounter = 0;


	synchronized private void setPortId(String portId){
		this.portId = portId;
	}

	synchronized String getPortId(){
		return portId;
	}

	public synchronized boolean isKilled(){
		return isKilled;
	}

	public synchronized void setKilled(boolean b){
		isKilled = b;
	}

	public OnePortTest(String portId, Port port,int lock, String testRequest, String testResponse, int version){
		super();
		this.port=port;
		this.lock = lock;
		this.testRequest = testRequest;
		this.testResponse = testResponse;
		this.version=version;
		setPortId(portId);
	}

	
	public void run() {

		
		String name = getPortId();
		Log.logger.log(Level.INFO, name + ",");
		port.getParameters().setPortName(name);
		port.open();
		
		port.setSearchInfo(getPortId());
		
		testReponseArr = new byte[2][3];

		testReponseArr[0] = "Fle".getBytes();
		testReponseArr[1] = "Gsr".getBytes();
		
		testResponseReceived = false;
		
		try{

			Log.logger.log(Level.INFO, "icom status = "+ port.getPortStatus().name());
			
			// Port.open has set OPENERROR in this case, which ConnectionManager treats as a failed
			// port.
			if(port.getPortStatus()!=PortStatus.OPENED){
				return;
			}
			
			
			port.sendByte((byte)'L');
			port.getSerialConnection().addSerialEventObserver(this);
			
			if ((version == 0x01)) {
				port.sendByte((byte)'l'); // l
				Log.logger.log(Level.INFO, "request: l" + lock + "6" + this.testRequest);
			} else {
				port.sendByte((byte)'u'); // u
				Log.logger.log(Level.INFO, "request: u" + ((char)((lock >> 24) & 0xFF)) + 
																((char)((lock >> 16) & 0xFF)) +	((char)((lock >> 8) & 0xFF)) + ((char)(lock & 0xFF )) + "6" + this.testRequest);
			}
			
			// The lock goes out as four bytes, most significant first, after either command
			// letter.
			port.sendByte((byte)((lock >> 24) & 0xFF));
			port.sendByte((byte)((lock >> 16) & 0xFF));
			port.sendByte((byte)((lock >> 8) & 0xFF));
			port.sendByte((byte)(lock  & 0xFF));

			port.sendByte((byte)'5');

			// posli prikaz
			port.sendByte((byte)'6');

			// Without a test request, a single 'i' is sent in its place.
			if (this.testRequest != null) {
				byte bytes[] = this.testRequest.getBytes();
				for (byte b: bytes) {
					port.sendByte(b);
				}
			} else {
				port.sendByte((byte)'i');
			}

			port.sendByte((byte)'I');

			// Waits for up to about 300 one-millisecond sleeps; an interrupt from Port.kill ends
			// the wait early.
			int cnt = 300;

			while (!testResponseReceived  && cnt-- > 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

			port.getSerialConnection().removeSerialEventObserver(this);

			// The device counts as found only if a pattern completed and at most 100 bytes arrived
			// during the wait.
			if (cnt < 0 || !testResponseReceived || testCounter > 100) {
				Log.logger.log(Level.INFO, getPortId() + " PCMM not found");
				port.close();
				return;
			}
			
			Log.logger.log(Level.INFO, getPortId() + " PCMM found");
			// A probe killed during the wait closes the port instead of marking it FOUNDED, so
			// only probes that are still wanted can hand the port over.
			if (!isKilled()){
				port.setPCMMConnected(true);
				port.sendByte((byte)'6');
				port.setPortFound(getPortId());
				Log.logger.log(Level.INFO,"Modul PCMM pripojen na "+getPortId());
				return;
			}else{
				Log.logger.log(Level.INFO,"interupted! " + getPortId());
				port.close();
				return;
			}

		}catch(SerialPortException e){
			e.printStackTrace();
			Log.logger.log(Level.INFO,"er1");
		}

	}

	/**
	 * Runs for each buffer the SerialConnection reads. For every byte and each pattern, a matching
	 * byte advances that pattern's index and a mismatch resets it to 0. For input G, s, r, pattern
	 * 1 goes to 1, 2, 3 and sets testResponseReceived, while pattern 0 stays at 0.
	 */
	public void update(Observable o, Object arg) {

		byte buf[] = (byte[])arg;

		for (int i = 0; i < buf.length; i++) {
			byte b = buf[i];
			Log.logger.log(Level.INFO,"port: " + port.getParameters().getPortName() + ", read = " + (char)b);
			testCounter += 1;

			for (int test = 0; test < iResp.length; test++) {
				Log.logger.log(Level.INFO, "test["+test+"] + iResp = " + iResp[test] + ", data = "+(char)b);
				if ((iResp[test] < testReponseArr[test].length) && (testReponseArr[test][iResp[test]] == b) ) {
					iResp[test]++;
					if (testReponseArr[test].length <= iResp[test]) {
						Log.logger.log(Level.INFO, "testResponseReceived = true "+testReponseArr[test].length+", "+iResp[test]);
						testResponseReceived = true;
					}
					continue;
				} else {
					iResp[test] = 0;
				}
				Log.logger.log(Level.INFO,"-unexpected:" + (char)b);

			}
		}

	}

}
