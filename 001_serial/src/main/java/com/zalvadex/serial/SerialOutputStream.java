package com.zalvadex.serial;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each byte to the port's stream and records it in sbOut.
 */
public class SerialOutputStream extends OutputStream 
{
	private OutputStream out;
	private StringBuffer sbOut;

	public SerialOutputStream(OutputStream out, StringBuffer sbOut) 
	{
		this.out = out;
		this.sbOut = sbOut;
	}

	@Override
	public void write(int b) throws IOException 
	{
		out.write(b);
		// Keeps the low byte only, so sbOut holds one char (0 to 255) per byte sent.
		sbOut.append((char) (b & 255));
	}

	@Override
	public void close() throws IOException 
	{
		// Only the port stream is closed; sbOut keeps what was written.
		out.close();
	}
}
