/*
 * Stand-in for the outside ad server (not part of the game, not built into it).
 * The game's AdFetchTask fetches the URL named in the resource /ad with an HTTP GET; this small
 * Java SE program answers every GET on this machine with the text of one file.
 *
 *   java stubs/AdServer.java PORT FILE        e.g. java stubs/AdServer.java 18080 stubs/ad.txt
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AdServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String file = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			byte[] body = Files.readAllBytes(Paths.get(file));
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("ad server on http://localhost:" + port + "/ serving " + file);
	}
}
