package com.zalvadex.serialcommon;

/**
 * The caller's object that owns a found port; it is told when the port is closed.
 */
public interface SerialDevice {

	/**
	 * Owner of a port that nobody owns.
	 */
	SerialDevice EMPTY = new SerialDevice() {
		public void closed() {
		}
	};

	/**
	 * Called by close(); afterwards the tests see EMPTY as the port's owner.
	 */
	void closed();
}
