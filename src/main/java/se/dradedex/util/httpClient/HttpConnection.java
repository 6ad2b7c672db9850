/*
 * Sends a single HTTP POST over a raw socket and returns the parsed response. The constructor
 * splits a URL into protocol, host, port and path. Each Post builds the whole request text with
 * buildPost, opens a socket through Http.makeSocket, writes with sendRequest and reads with
 * Http.readResponse, closing the socket in every case. Form maps are URL-encoded first, and a
 * charset in the content type sets the encoding used both to count Content-Length and to write the
 * request.
 */
package se.dradedex.util.httpClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpConnection {
	
	/**
	 * Read timeout shared by every connection; zero, the default, makes reads wait indefinitely.
	 */
	private static int timeout = 0;

	private String proto;
	private String host;
	private int port;
	private String uri;
	private String encoding;

	public HttpConnection(URL url) {
		this.proto = url.getProtocol();
		this.host  = url.getHost();
		this.port  = url.getPort();
		if(this.port == -1) {
			// With no port in the URL, 443 is used for https and 80 otherwise.
			this.port = proto.equalsIgnoreCase("https")?443:80;
		}
		this.uri   = url.getFile();
	}
	
	public HttpResponse Post(String contentType, String data, Map headers) throws IOException, ModuleException {

		int i;
		// The text after the '=' following "charset" becomes the encoding, so "text/plain;
		// charset=UTF-8" gives "UTF-8". It is kept in a field, so it stays in effect for later
		// posts on this instance whose content type names no charset.
		if((i=contentType.indexOf("charset")) != -1) {
			encoding = contentType.substring(contentType.indexOf('=',i)+1);
		}

		String request = buildPost(uri, headers, contentType, data);
		Log.DEBUG("request is:\n"+request);
		Socket sock = Http.makeSocket(proto, host, port);
		try {
			sock.setSoTimeout(timeout);
			Log.DEBUG("made socket\n");

			sendRequest(sock, request, encoding);
			Log.DEBUG("request sent\n");

			return Http.readResponse(sock.getInputStream());
		} finally {
			sock.close();
		}
	}

	public HttpResponse Post(Map data, Map headers) throws IOException, ModuleException {
		return Post("application/x-www-form-urlencoded", encodeFormData(data), headers);
	}

	public HttpResponse Post(Map data) throws IOException, ModuleException {
		return Post(data, new HashMap());
	}

	private void sendRequest(Socket sock, String request, String encoding) throws IOException {
		BufferedWriter out;
		if(encoding == null) {
			out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
		}
		else {
			out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), encoding));
		}
		out.write(request);
		out.flush();
	}

	private String buildPost(String uri, Map headers, String contentType, String content) throws UnsupportedEncodingException {
		String result = "POST " + uri + " HTTP/1.1\r\n";

		final String[] mandatory = new String[] {
			"Accept", "*/*",
			"Content-Type", contentType,
			// The reply is read as it comes: no compressed encoding is asked for.
			"Accept-Encoding", "identity",
			"User-Agent", "Mozilla/4.0 (compatible; JAlbum)",
			"Host", host,
			"Content-Length", String.valueOf((encoding == null ? content.getBytes() : content.getBytes(encoding)).length),
			"Connection", "Close", 
			"Cache-Control", "no-cache"};

		for(int i = 0; i < mandatory.length; i+=2) {
			// Caller headers take precedence: a default is added only when that exact name,
			// matched case-sensitively, is absent, and it is put into the caller's map itself.
			headers = mandatoryHeader(headers, mandatory[i], mandatory[i+1]);
		}

		// Headers are written in the map's iteration order.
		for(Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry)it.next();
			result += e.getKey() + ": " + e.getValue() + "\r\n";
		}
		// Content-Length was counted with the same encoding sendRequest writes with, so it matches
		// the bytes sent.
		result += "\r\n" + content;
		return result;
	}

	static Map mandatoryHeader(Map headers, String name, String value) {
		if(headers.containsKey(name)) return headers;
		else headers.put(name, value);
		return headers;
	}

	/**
	 * Joins URL-encoded key=value pairs with '&' in map order, so a map holding a=x y gives
	 * "a=x+y".
	 */
	static String encodeFormData(Map data) {
		String result = "";
		Map.Entry e;
		for(Iterator it = data.entrySet().iterator(); it.hasNext(); ) {
			e = (Map.Entry)it.next();
			if(!result.equals("")) result += "&";
			try {
				result += URLEncoder.encode(e.getKey().toString(), "UTF-8") + "=" +
						  URLEncoder.encode(e.getValue().toString(), "UTF-8");
			}
			catch(UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Applies to sockets opened by later posts.
	 */
	public static void setDefaultTimeout(int timeout) {
		HttpConnection.timeout = timeout;
	}

	public static void setDefaultAllowUserInteraction(boolean dummy) {
		// does nothing
	}

	/**
	 * Posts two form fields to a local address and prints the response body.
	 */
	public static void main(String[] args) throws Exception {
		URL url = new URL("http://localhost/www.example/jalbum/signuptest.jsp");
		HttpConnection conn = new HttpConnection(url);
		Map data = new HashMap();
		data.put("foo", "bar");
		data.put("firstName", "Jane Sample \u00c3\u00a5\u00c3\u00a4\u00c3\u00b6");
		HttpResponse resp = conn.Post(data);
		System.out.println(resp.getContentAsString());
	}
}
