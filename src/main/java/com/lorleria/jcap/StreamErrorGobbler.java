package com.lorleria.jcap;

import java.io.InputStream;

/**
 * Drains the error stream of a started process and collects its text, one line per line read.
 */
public class StreamErrorGobbler extends StreamGobbler {
	private StringBuffer errorMsg = new StringBuffer();

	public StreamErrorGobbler(InputStream is, String type) {
		super(is, type);
	}

	protected void handleLine(String line) {
		errorMsg.append(line).append('\n');
	}

	/**
	 * The text collected so far; empty, never null, when there was none.
	 */
	public StringBuffer getErrorMsg() {
		return errorMsg;
	}

	public void appendErrorMsg(StringBuffer msg) {
		errorMsg.append(msg);
	}
}
