package com.zalvadex.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * A socat pair of pseudo-terminals of a test's own, for the tests of both parts: the library opens
 * port, the test plays the module on the far end.
 */
class PtyPair 
{
	final String port;
	final FileInputStream farIn;
	final FileOutputStream farOut;
	private final Process socat;

	PtyPair(String name) throws Exception 
	{
		File dir = Files.createTempDirectory("pty").toFile();
		port = dir + "/" + name;
		File far = new File(dir, "far");
		// With raw and echo=0, bytes pass unchanged and nothing written comes back.
		socat = new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0", "pty,link=" + far + ",raw,echo=0").inheritIO().start();
		// socat makes the links in the background, so wait up to five seconds (100 x 50 ms) for
		// both.
		for (int i = 0; i < 100 && !(new File(port).exists() && far.exists()); i++) 
		{
			Thread.sleep(50);
		}
		farIn = new FileInputStream(far);
		farOut = new FileOutputStream(far);
	}

	void close() 
	{
		socat.destroy();
	}
}
