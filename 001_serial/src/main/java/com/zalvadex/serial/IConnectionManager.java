package com.zalvadex.serial;

import gnu.io.CommPortIdentifier;

import java.util.Map;
import java.util.Observable;

/**
 * What a probe thread (OnePort) reports to the manager of the search.
 */
public interface IConnectionManager 
{
	int getOs();

	void setSearchInfo(String searchInfo);

	void setPCMMConnected(boolean isPCMMConnected);

	void setSerialConnection(ISerialConnection serialConnection);

	void setPortFound(CommPortIdentifier portId);

	Map<String, OnePort> getPorts();

	int getNPort();

	void nPortDec();

	/**
	 * The tests expect this to be the very connection the search returned.
	 */
	Observable getObserverableSource();
}
