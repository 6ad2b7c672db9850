/*
 * Holds a parsed HTTP response and reads its whole body into memory at construction, either chunk
 * by chunk or up to Content-Length. Header lookups upper-case the name to match the keys
 * readHeaders stores, and the body is later served as a fresh stream or as text.
 */
package se.dradedex.util.httpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class HttpResponse {
	private int statusCode;
	private String reason;
	private Hashtable headers;
	private ByteArrayOutputStream rawContent = new ByteArrayOutputStream();

	public HttpResponse(int statusCode, String reason, Hashtable headers, InputStream input) throws IOException {
		this.statusCode = statusCode;
		this.reason = reason;
		this.headers = headers;

		int b;
		int bytesLeft = -1;

		String contentLength = getHeader("Content-Length");
		String transferEncoding = getHeader("Transfer-Encoding");
		// Each chunk is read up to its size, then one more byte, the CR after the data, is read
		// and dropped. For "3\r\nabc\r\n", bytesLeft falls 3, 2, 1, 0 over a, b, c, and the CR
		// ends the loop, leaving the LF for getChunkSize. A zero size ends the body.
		if((transferEncoding != null) && transferEncoding.equalsIgnoreCase("chunked")) {
			// chunked
			DataInputStream data = new DataInputStream(input);
			bytesLeft = getChunkSize(data);
			while(bytesLeft > 0) {
				while((b = data.read()) > -1 && bytesLeft-- != 0) {
					rawContent.write(b);
				}
				bytesLeft = getChunkSize(data);
			}
		}
		else {
			// Without Content-Length, bytesLeft starts at -1 and the body is read until the stream
			// ends; only status 200 bodies are read.
			bytesLeft = (contentLength != null?Integer.parseInt(contentLength):-1);

			if(statusCode == 200) {
				while((b = input.read()) > -1 && bytesLeft-- != 0) {
					rawContent.write(b);
				}
			}
		}
		rawContent.close();
	}

	private int getChunkSize(DataInputStream input) throws IOException {
		String chunkSizeLine = input.readLine();
		//skip the blank line left over from the end of the previous chunk
		if("".equals(chunkSizeLine)) {
			chunkSizeLine = input.readLine();
		}
		if(chunkSizeLine == null) throw new EOFException("chunked body ended early");
           // A chunk extension after ';' is ignored.
           StringTokenizer tokens = new StringTokenizer(chunkSizeLine, " \t;");
           // Only the hex digits before any space, tab or ';' are parsed, so "1a;ext" gives 26.
           String chunkSize = tokens.nextToken();
           chunkSize = chunkSize.trim();
           return Integer.parseInt(chunkSize, 16);
	}

	public int getStatusCode() { return statusCode; }
	public String getReasonLine() { return reason; }
	public Hashtable getHeaders() { return headers; }
	public String getHeader(String key) { return (String)headers.get(key.toUpperCase()); }
	public InputStream getInputStream() throws IOException { return new ByteArrayInputStream(rawContent.toByteArray()); }
	/**
	 * Decodes with the platform default charset.
	 */
	public String getContentAsString() { return rawContent.toString(); }
}
