package com.lorleria.jcap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a stream of a started process line by line, so the process never blocks on a full pipe.
 * Each line is echoed to standard out, prefixed by the type.
 */
public class StreamGobbler extends Thread {
	InputStream is;
	String type;

	public StreamGobbler(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	public void run() {
		// Without a stream there is nothing to drain.
		if (is == null) return;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				handleLine(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	protected void handleLine(String line) {
		System.out.println(type + "> " + line);
	}
}
