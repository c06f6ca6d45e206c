package com.zalvadex.serialcommon;

import java.util.Observer;

/**
 * One serial connection to the module, as a SerialDevice and the probe (OnePortTest) use it.
 */
public interface ISerialConnection {

	enum ReceiveMode {
		TIME, VERSION, UNLOCK, YESNO
	}

	void startReceive(ReceiveMode receiveMode);

	boolean isWaitForData();

	String getVersion();

	/**
	 * Observers get received bytes as byte[]; once they are removed, the tests see replies parsed
	 * again.
	 */
	void addSerialEventObserver(Observer o);

	void removeSerialEventObserver(Observer o);
}
