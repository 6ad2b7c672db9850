// Stands in for Google Earth in the geotag job (see the script googleearth beside this file):
// given the KML file as its last argument, it loads the document named by the file's first
// <href>, then every second fetches /ping on the same server with the view of the view file
// (property googleearth.view), prints each answer that changes something, and ends when the
// server deletes the loaded Document node or no longer answers.

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleEarthStandIn {

	static final String[] VIEW = {"lon", "lat", "west", "south", "east", "north", "range", "tilt", "heading"};

	public static void main(String[] args) throws Exception {
		String kml = Files.readString(Path.of(args[args.length - 1]));
		Matcher href = Pattern.compile("<href>\\s*(.*?)\\s*</href>").matcher(kml);
		if (!href.find()) {
			System.out.println("No <href> in " + args[args.length - 1]);
			System.exit(1);
		}
		URL link = new URL(href.group(1));
		String doc;
		try {
			doc = fetch(link);
		} catch (IOException e) {
			System.out.println("Could not load " + link + ": " + e);
			return;
		}
		System.out.println("Loaded " + link);
		Matcher node = Pattern.compile("<Document id=\"([^\"]*)\"").matcher(doc);
		Pattern deleteNode = Pattern.compile("<Delete>\\s*<Document targetId=\""
				+ Pattern.quote(node.find() ? node.group(1) : "") + "\"");
		while (true) {
			Thread.sleep(1000);
			Properties view = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("googleearth.view"))) {
				view.load(in);
			}
			StringBuilder query = new StringBuilder();
			for (String key : VIEW) {
				query.append(query.length() == 0 ? "?" : "&").append(key).append('=')
						.append(URLEncoder.encode(view.getProperty(key, "0").trim(), "UTF-8"));
			}
			String answer;
			try {
				answer = fetch(new URL(link, "/ping" + query));
			} catch (IOException e) {
				System.out.println("The server no longer answers (" + e + "), ending.");
				return;
			}
			// An answer holding only an empty <kml/> element changes nothing.
			if (!answer.replaceAll("<\\?xml[^>]*\\?>|<kml[^>]*/>|\\s", "").isEmpty()) {
				System.out.println(answer);
			}
			if (deleteNode.matcher(answer).find()) {
				System.out.println("The server deleted the geotagger node, ending.");
				return;
			}
		}
	}

	static String fetch(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
