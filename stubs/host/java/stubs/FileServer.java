/*
 * Stand-in for the update server (app-info JSON + installer, fetched by b00li.update.Update) and for the
 * channel-list host that main.html reads from PlayerCtx.apiInfo.host: serves the files of one folder over
 * HTTP on 127.0.0.1, honouring "Range: bytes=N-" (206 + Content-Range); a missing file gets 404.
 * Compiled only for tests and the launcher.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class FileServer {
	private final HttpServer _server;

	// Serves dir on 127.0.0.1:port (0: any free port) until stop().
	public FileServer(File dir, int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", (HttpExchange ex) -> {
			try {
				File f = new File(dir, ex.getRequestURI().getPath());
				if (!f.isFile()) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				long len = f.length(), start = -1;
				String range = ex.getRequestHeaders().getFirst("Range");
				if (range != null && range.matches("bytes=\\d+-"))
					start = Long.parseLong(range.substring(6, range.length() - 1));
				ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
				if (start >= 0 && start < len) {
					ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (len - 1) + "/" + len);
					ex.sendResponseHeaders(206, len - start);
				} else {
					start = 0;
					ex.sendResponseHeaders(200, len == 0 ? -1 : len);
				}
				try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
					in.seek(start);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; )
						out.write(buffer, 0, n);
				}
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
