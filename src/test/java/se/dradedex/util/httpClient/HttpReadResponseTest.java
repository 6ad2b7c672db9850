/*
 * Tests HTTP response parsing and posting. The first three tests feed Http.readResponse canned
 * bytes: an interim 100 reply ahead of the real one, a chunked body, and a status line with no
 * numeric code. The last two run HttpConnection.Post against two local servers. One is a JDK
 * HttpServer that echoes the body back. The other is a raw socket that sends a malformed reply and
 * then waits for the client to close.
 */
package se.dradedex.util.httpClient;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class HttpReadResponseTest {

	private static InputStream stream(String s) throws Exception {
		// ISO-8859-1 turns each char into exactly one byte, so Content-Length 5 matches the five
		// bytes of hello.
		return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
	}

	@Test
	public void plainResponseAfterContinue() throws Exception {
		// The 100 Continue block must be skipped so that the headers and five-byte body of the 200
		// reply are read.
		HttpResponse r = Http.readResponse(stream("HTTP/1.1 100 Continue\r\n\r\n"
				+ "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello"));
		assertEquals(200, r.getStatusCode());
		// The header is asked for in lower case though it was sent as Content-Type, so the lookup
		// must ignore case.
		assertEquals("text/plain", r.getHeader("content-type"));
		assertEquals("hello", r.getContentAsString());
	}

	@Test
	public void chunkedResponse() throws Exception {
		// Chunk sizes are hex: 5 gives hello, 1a is 26 bytes (comma, space and a to x), and 0 ends
		// the body.
		HttpResponse r = Http.readResponse(stream("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "5\r\nhello\r\n1a\r\n, abcdefghijklmnopqrstuvwx\r\n0\r\n\r\n"));
		assertEquals(200, r.getStatusCode());
		assertEquals("hello, abcdefghijklmnopqrstuvwx", r.getContentAsString());
	}

	@Test(expected = ModuleException.class)
	public void badStatusLine() throws Exception {
		// OK stands where the numeric status code belongs.
		Http.readResponse(stream("HTTP/1.1 OK fine\r\n\r\n"));
	}

	/** A server that echoes the body it reads, compressed where the request allows gzip. */
	@Test
	public void postSendsTheWholeBodyAndReadsThePlainReply() throws Exception {
		// Port 0 lets the system pick a free port, which the request URL reads back from
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
			if (accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
					z.write(body);
				}
				body = zipped.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			HttpConnection conn = new HttpConnection(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo"));
			HttpResponse r = conn.Post("text/plain; charset=UTF-8", "r\u00e4ksm\u00f6rg\u00e5s", new HashMap());
			// The non-ASCII text comes back intact only if the client sends all its bytes as UTF-8
			// and returns them uncompressed.
			assertEquals("r\u00e4ksm\u00f6rg\u00e5s", new String(r.getInputStream().readAllBytes(), "UTF-8"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void postClosesTheSocketWhenTheReplyIsBad() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// The client runs on its own thread because accept blocks this one until it connects.
			Thread client = new Thread(() -> {
				try {
					// Any failure is swallowed, since the test checks only that the socket gets
					// closed.
					new HttpConnection(new URL("http://127.0.0.1:" + server.getLocalPort() + "/")).Post(new HashMap());
				} catch (Exception expected) {
				}
			});
			client.start();
			Socket s = server.accept();
			// If the client kept the socket open, the loop below would wait forever; with this
			// timeout the read throws and the test fails after five seconds instead.
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write("HTTP/1.1 OK fine\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = s.getInputStream();
			while (in.read() != -1) {
				// the request, then the end of the stream once the client has closed
			}
			client.join();
		}
	}
}
