package com.zalvadex.common.tools;

import java.util.logging.Logger;

/**
 * The library's shared logger.
 */
public class Log 
{
	/**
	 * One named logger for the whole library, so its level is set by this name.
	 */
	public static final Logger logger = Logger.getLogger("com.zalvadex.serial");
}
