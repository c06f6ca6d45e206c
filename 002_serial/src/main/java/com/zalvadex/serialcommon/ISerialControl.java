package com.zalvadex.serialcommon;

/**
 * Callback of the caller (a terminal or main window) that follows the search.
 */
public interface ISerialControl {

	void setText(String text);

	/**
	 * The tests see false when the search finds nothing.
	 */
	void changePCMMState(boolean isPCMMConnected);
}
