package com.lorleria.jcap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the small NanoHTTPD 1.x web server that GeoTagServer extends (the NanoHTTPD 2.x
 * artifacts have another API). Only the members GeoTagServer and FastAccessPanel use; the work is
 * handed on to the JDK's com.sun.net.httpserver.HttpServer, bound to 127.0.0.1.
 */
public class NanoHTTPD {

	public static final String HTTP_OK = "200 OK";

	private HttpServer server;

	/**
	 * Binds the port and serves before it returns; a port in use gives a BindException.
	 */
	public NanoHTTPD(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Properties header = new Properties();
				for (Iterator it = ex.getRequestHeaders().entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry)it.next();
					header.setProperty(((String)e.getKey()).toLowerCase(), (String)((List)e.getValue()).get(0));
				}
				Properties parms = new Properties();
				String query = ex.getRequestURI().getRawQuery();
				if (query != null) {
					String[] pairs = query.split("&");
					for (int i = 0; i < pairs.length; i++) {
						int eq = pairs[i].indexOf('=');
						if (eq > 0) {
							parms.setProperty(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
									URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
						}
					}
				}
				Response r = serve(ex.getRequestURI().getPath(), ex.getRequestMethod(), header, parms);
				byte[] body = (r.data == null ? "" : r.data).getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", r.mimeType + "; charset=UTF-8");
				ex.sendResponseHeaders(Integer.parseInt(r.status.substring(0, 3)), body.length == 0 ? -1 : body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	/**
	 * Answers one request; uri is the path without the query, parms the decoded query parameters.
	 */
	public Response serve(String uri, String method, Properties header, Properties parms) {
		return new Response("404 Not Found", "text/plain", "Not found");
	}

	/**
	 * Stops serving; an answer being written is finished first (at most a second).
	 */
	public void stopServer() {
		server.stop(1);
	}

	/**
	 * An HTTP answer: status line text (e.g. HTTP_OK), MIME type and body.
	 */
	public class Response {
		public String status;
		public String mimeType;
		public String data;

		public Response(String status, String mimeType, String text) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = text;
		}
	}
}
