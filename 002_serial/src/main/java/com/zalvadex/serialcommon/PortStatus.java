/*
 * Port states; SearchTest reads FOUNDED and CLOSED in portList.
 */
package com.zalvadex.serialcommon;

public enum PortStatus {
	UNKNOW, PROCESSING, OPENED, OPENERROR, FOUNDED, CLOSED
}
