/*
 * Tests NetWork's getJSONFromServer and checkDomain against a local HttpServer on a free port. The
 * server answers one fixed UTF-8 body with status 200 for /ok and 404 for any other path. Each
 * callback appends to _got, and next polls that list while idling the main looper, which is where
 * the callbacks must arrive. A final case stops the server to produce a connection failure.
 */
package b00li.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {
	/**
	 * 12 + 1500 = 1512 chars; ä takes 2 bytes in UTF-8, so 1513 bytes are sent, and a wrong decode
	 * or a lost chunk would change the string.
	 */
	private static final String BODY = "{\"name\":\"ä\"}" + new String(new char[1500]).replace((char) 0, 'x'); // over one 1024-char chunk
	/**
	 * Writers may come from worker threads, so the list is thread-safe.
	 */
	private final List<Object> _got = new CopyOnWriteArrayList<>();
	private final NetWork _net = new NetWork();
	private HttpServer _server;
	private String _base;

	// every result, errors too, comes on the thread that made the request
	private void got(Object result) {
		// A callback on the wrong thread is recorded as a marker string, so the test's equality
		// check fails with a clear value.
		_got.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
	}

	private final NetWork.IDataCallBack _data = new NetWork.IDataCallBack() {
		public void onData(String data) { got(data); }
		public void onError(Exception e) { got(e); }
	};
	private final NetWork.NetWorkState _state = this::got;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for _base.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", ex -> {
			byte[] b = BODY.getBytes(StandardCharsets.UTF_8);
			// The body goes out with the 404 as well, so a failure cannot be told from a missing
			// body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		_server.start();
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		_server.stop(0);
	}

	/**
	 * Waits up to 1000 x 10 ms = 10 s, idling the looper each round so posted callbacks run; if
	 * nothing arrives, remove(0) throws and the test fails.
	 */
	private Object next() throws InterruptedException {
		for (int i = 0; i < 1000 && _got.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return _got.remove(0);
	}

	private void assertResult(boolean connected, int code, Object got) {
		assertEquals(connected, ((NetWork.Result) got).connected);
		assertEquals(code, ((NetWork.Result) got).code);
	}

	@Test
	public void getsBodyAndStatus() throws Exception {
		_net.getJSONFromServer(_base + "/ok", _data);
		assertEquals(BODY, next());
		_net.checkDomain(_base + "/ok", _state);
		assertResult(true, 200, next());
	}

	@Test
	public void reportsFailures() throws Exception {
		_net.getJSONFromServer(_base + "/missing", _data);
		assertEquals("HTTP response code:404", ((Exception) next()).getMessage());
		_net.checkDomain(_base + "/missing", _state);
		assertResult(false, 404, next());
		// With nothing listening, the connection is refused: the data call reports an IOException
		// and checkDomain gives not connected with code 1.
		_server.stop(0); // nothing listens any more
		_net.getJSONFromServer(_base + "/ok", _data);
		assertTrue(next() instanceof IOException);
		_net.checkDomain(_base + "/ok", _state);
		assertResult(false, 1, next());
	}
}
