package com.zalvadex.common.logging;

import java.util.logging.Logger;

/**
 * The library's shared logger.
 */
public class Log {

	/**
	 * Named after the serial package, although this class lives in common.logging.
	 */
	public static final Logger logger = Logger.getLogger("com.zalvadex.serial");
}
