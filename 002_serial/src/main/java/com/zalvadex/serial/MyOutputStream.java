/*
 * Adapts a SerialConnection to OutputStream: every write(int) sends its low byte through sendByte.
 */
package com.zalvadex.serial;

import java.io.IOException;
import java.io.OutputStream;

public class MyOutputStream extends OutputStream {

	private SerialConnection serialConnection;
	
	public MyOutputStream(SerialConnection sc){
		this.serialConnection = sc;
	}
	@Override
	public void write(int b) throws IOException {
		serialConnection.sendByte((byte)b);
	}

}
