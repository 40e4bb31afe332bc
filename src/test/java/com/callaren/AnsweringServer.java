package com.callaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import b00li.license.UserLicense2;

/**
 * For the licence tests: a server on 127.0.0.1:18601 (user_license_servers) that refuses every call, as
 * stubs.LicenseServer does, or answers what no client can read (unreadable); it keeps the app's requests.
 * Also starts the activity and waits for the licence client's answers.
 */
class AnsweringServer {
	/**
	 * The same customer id is written into saved accounts and as last_cid.
	 */
	static final String CID = "ABCS123456789";
	// the app's requests name it (tests of other builds may run apps on this machine too)
	static final String UA = "test-" + System.nanoTime();
	/**
	 * Seconds since the epoch, as the account's create and expire times.
	 */
	static final long CREATED = 1700000000L, EXPIRES = 1731536000L;

	boolean unreadable;
	private final List<String> _requests = new CopyOnWriteArrayList<>();	// "api {json}"
	private HttpServer _server;
	private ActivityController<CallarenActivity> _activity;

	void start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18601), 0);
		_server.createContext("/", ex -> {
			String req = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// Only this run's requests are kept; every other request is still answered.
			if (req.contains(UA))
				_requests.add(ex.getRequestURI().getPath().substring(1) + " " + req);
			// Refusals come with status 200; the refusal is in the JSON body.
			byte[] b = (unreadable ? "unreadable" : "{\"error\":\"AUTH\",\"message\":\"refused\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		_server.start();
	}

	void stop() {
		if (_server != null)
			_server.stop(0);
		// Cleared so that stop and close can follow one another safely.
		_server = null;
	}

	// Stops the server and ends the activity.
	void close() {
		stop();
		if (_activity != null)
			_activity.pause().stop().destroy();
	}

	int count(String api) {
		int n = 0;
		for (String r : _requests)
			n += r.startsWith(api + " ") ? 1 : 0;
		return n;
	}

	/**
	 * The body of the newest request to api, or null if there was none.
	 */
	JSONObject last(String api) throws Exception {
		JSONObject last = null;
		for (String r : _requests)
			if (r.startsWith(api + " "))
				last = new JSONObject(r.substring(api.length() + 1));
		return last;
	}

	// Starts the app as it joins the service, up to its licence check (posted 1 ms on).
	CallarenActivity startActivity() {
		Host.bindService();
		_activity = Robolectric.buildActivity(CallarenActivity.class).setup();
		// One millisecond of idling runs the licence check that setup posted 1 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		license().setUA(UA);
		return _activity.get();
	}

	static UserLicense2 license() {
		return ((CallarenApplication) RuntimeEnvironment.getApplication()).getUserLicense();
	}

	// Waits until the licence client has done what was queued (chains of up to 3 calls) and its answers ran.
	static void settle() throws InterruptedException {
		// Each round's callback comes after the work queued before it, so three rounds cover a
		// chain of up to three calls; each round waits about 5 s at most.
		for (int i = 0; i < 3; i++) {
			final boolean[] done = { false };
			license().getHardwarePrint(hp -> done[0] = true);
			for (int t = 0; t < 5000 && !done[0]; t++) {
				Thread.sleep(1);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	// An account as a login saved it: customer info, token (null: none), one product with left seconds.
	static String account(String token, long left) {
		// With token null the key is left out altogether.
		return "{\"cid\":\"" + CID + "\",\"customer\":{\"name\":\"C\"}," + (token == null ? "" : "\"token\":\"" + token + "\",")
				+ "\"products\":[{\"pid\":\"p1\",\"create_time\":" + CREATED + ",\"expire_time\":" + EXPIRES
				+ ",\"left_time\":" + left + ",\"enabled\":true}],\"product_config\":{\"vms_host\":\"http://127.0.0.1:18602\"}}";
	}

	// The account a previous run of the app saved.
	static void saved(String account) {
		// commit writes at once, so an app started next reads the account.
		prefs().edit().putString("account", account).putString("last_cid", CID).commit();
	}

	// The account saved now, as a restarted app finds it.
	static String savedAccount() {
		return prefs().getString("account", null);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_license", Context.MODE_PRIVATE);
	}
}
