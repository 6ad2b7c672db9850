package se.dradedex.util.httpClient;

/**
 * Thrown when an HTTP response cannot be understood, e.g. a bad status or header line.
 */
public class ModuleException extends Exception {
	public ModuleException(String msg) {
		super(msg);
	}
}
