package se.dradedex.util.httpClient;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class HttpReadResponseTest {

	private static InputStream stream(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
	}

	@Test
	public void plainResponseAfterContinue() throws Exception {
		HttpResponse r = Http.readResponse(stream("HTTP/1.1 100 Continue\r\n\r\n"
				+ "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello"));
		assertEquals(200, r.getStatusCode());
		assertEquals("text/plain", r.getHeader("content-type"));
		assertEquals("hello", r.getContentAsString());
	}

	@Test
	public void chunkedResponse() throws Exception {
		HttpResponse r = Http.readResponse(stream("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "5\r\nhello\r\n1a\r\n, abcdefghijklmnopqrstuvwx\r\n0\r\n\r\n"));
		assertEquals(200, r.getStatusCode());
		assertEquals("hello, abcdefghijklmnopqrstuvwx", r.getContentAsString());
	}

	@Test(expected = ModuleException.class)
	public void badStatusLine() throws Exception {
		Http.readResponse(stream("HTTP/1.1 OK fine\r\n\r\n"));
	}
}
