/*
 * Declares what a connection offers: open, apply line settings and close; reach the byte streams
 * and the logs of bytes in and out; start a receive in one mode and poll its flags; and register
 * observers of port events.
 */
package com.zalvadex.serial;

import java.io.InputStream;
import java.util.Observer;

/**
 * One serial connection to the module, as OnePort and ConnectionManager use it.
 */
public interface ISerialConnection 
{
	enum ReceiveMode 
	{
		TIME, VERSION, UNLOCK, YESNO
	}

	void openConnection() throws SerialConnectionException;

	void setConnectionParameters() throws SerialConnectionException;

	void closeConnection();

	SerialOutputStream getOs();

	InputStream getIs();

	StringBuffer getSbIn();

	StringBuffer getSbOut();

	void startReceive(ReceiveMode receiveMode);

	ReceiveMode getReceiveMode();

	boolean isWaitForData();

	boolean isReceiveError();

	boolean isUnlocked();

	void addSerialEventObserver(Observer o);
}
