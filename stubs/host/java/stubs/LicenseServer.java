/*
 * Stand-in for the licence server that b00li.license.UserLicense2 talks to: an HTTP server on 127.0.0.1
 * that always refuses. Every call (POST <server>/<api>) is answered
 * {"error":"AUTH","message":"refused","server_time":<seconds>}, so the app reports a refusal and no
 * account ever passes the licence check. Compiled only for tests and the launcher.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenseServer {
	private HttpServer _server;

	// Listens on 127.0.0.1:port (0: any free port) until stop().
	public void start(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", (HttpExchange ex) -> {
			try (InputStream in = ex.getRequestBody(); OutputStream out = ex.getResponseBody()) {
				while (in.read() != -1) {
				}
				byte[] body = ("{\"error\":\"AUTH\",\"message\":\"refused\",\"server_time\":"
						+ System.currentTimeMillis() / 1000 + "}").getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(200, body.length);
				out.write(body);
			} finally {
				ex.close();
			}
		});
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}
}
