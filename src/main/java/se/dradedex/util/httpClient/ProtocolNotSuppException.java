package se.dradedex.util.httpClient;

import java.io.IOException;

/**
 * Thrown by Http.makeSocket for any scheme other than plain http.
 */
public class ProtocolNotSuppException extends IOException {
	public ProtocolNotSuppException(String proto) {
		super("protocol not supported: " + proto);
	}
}
