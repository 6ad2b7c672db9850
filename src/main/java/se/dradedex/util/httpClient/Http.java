/*
 * Opens plain HTTP sockets and parses a response from a raw input stream. readResponse calls
 * readHeaders, which reads lines with readLine, parses the status line and header fields, then
 * hands the stream to an HttpResponse that reads the body. Interim 100 Continue responses are
 * skipped by reading the next header block.
 */
package se.dradedex.util.httpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Http {
	private static final int HTTP_CONTINUE = 100;

	public static Socket makeSocket(String proto, String host, int port) throws ProtocolNotSuppException, IOException {
		if (proto.equalsIgnoreCase("http"))
				return new Socket(host, port);
		else throw new ProtocolNotSuppException(proto);
	}
		
	public static HttpResponse readResponse(InputStream input) throws IOException, ModuleException {

		HttpResponse result;

		do {
			result = readHeaders(input);
		} while (result.getStatusCode() == HTTP_CONTINUE);

		return result;
	}

	/**
	 * Returns one line without its LF; a CR is dropped only when it is the first byte, so a blank
	 * "\r\n" gives "" while other lines keep a trailing CR. Returns null when the stream ends
	 * before any byte.
	 */
	private static String readLine(InputStream input) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c = input.read();

		if (c == '\r') { // CR
			c = input.read(); // LF
		}

		if (c == -1)
			return null;

		if (c == '\n')
			return "";

		do {
			out.write(c);
		}
		while ((c = input.read()) > -1 && c != '\n');

		return out.toString();
	}

	private static HttpResponse readHeaders(InputStream input) throws IOException, ModuleException {
		HttpResponse result = null;
		Hashtable headers = new Hashtable();
		int responseCode = -1;
		String received = "";
		String reason = null, line = null;

		// Reads until the blank line that ends the header; names are upper-cased so lookups ignore
		// case, and values are trimmed, which also drops the trailing CR.
		while ((line = readLine(input)) != null) {
			Log.DEBUG("received => "+line+"\n");
			received += line + '\n';
			if (responseCode == -1) {
				//get rid of the HTTP version
				StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				try {
					responseCode = Integer.parseInt(st.nextToken());
					// The reason is the rest of the status line, with its leading space and
					// trailing CR kept.
					reason = st.nextToken("\n");
				}
				catch (NumberFormatException e) {
					throw new ModuleException("status line => " + line);
				}
			} else if (line.equals("")) {
				//end of header
				result = new HttpResponse(responseCode, reason, headers, input);
				break;
			} else {
				int colonIndex = line.indexOf(':');
				if (colonIndex < 0) {
					throw new ModuleException("header line => " + line);
				}
				headers.put(line.substring(0, colonIndex).toUpperCase(), line.substring(colonIndex + 1, line.length()).trim());
			}
		}

		// The stream ended before the blank line; the text read so far is printed to standard
		// error before failing.
		if (result == null) {
			System.err.println("INSUFFICIENT DATA RECEIVED");
			System.err.print("|" + received + "|");
			throw new ModuleException("insufficient data received");
		}

		Log.DEBUG("read entire answer\n");
		return result;

	}
}
