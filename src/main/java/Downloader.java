import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Resource text, and the project's own HTTP GET for the ad (AdFetchTask). */
public class Downloader {
	/** HTTP GET of http://host/path (host may carry :port); returns the body as UTF-8 text. */
	static String fetch(String host, String path) throws IOException {
		// The URL is joined as given, so host and path are not encoded here.
		HttpConnection c = (HttpConnection) Connector.open("http://" + host + "/" + path);
		try {
			c.setRequestMethod(HttpConnection.GET);
			// Any status other than 200 fails with an IOException naming the code, and the body is
			// not read.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream in = c.openInputStream();
			String body = new String(readAll(in), "UTF-8");
			in.close();
			return body;
		} finally {
			// The connection closes on every path, including after an error.
			c.close();
		}
	}

	/** Text of a resource, "" when it is missing. */
	static String readResource(String path) {
		String text = GameScreen.canvas.readText(path);
		// Callers always get a String, never null.
		return text == null ? "" : text;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
