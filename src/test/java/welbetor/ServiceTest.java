/*
 * Exercises P2PSService through the same remote interface that clients bind to. bind() wraps the
 * service's onBind result with Stub.asInterface, so every call goes through the AIDL methods. The
 * tests check download events and their listeners, cache roots that outlive the service, download
 * permission by mode, network type and background state, and a P2PSMgr client that picks up the
 * proxy port. Events are recorded as strings in _seen and checked as a set, so their order does
 * not matter.
 */
package welbetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.callaren.Host;

import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * Each listener appends one readable string for each event it receives.
	 */
	private final List<String> _seen = new ArrayList<String>();

	private IP2PSRemote bind(P2PSService svc) {
		return IP2PSRemote.Stub.asInterface(svc.onBind(new Intent(_app, P2PSService.class)));
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Each download gets its own tagged created-listener, so the test can show that a created
	 * event went to the listener passed with that download.
	 */
	private OnFileDownloadCreatedListener created(final String tag) {
		return new OnFileDownloadCreatedListener.Stub() {
			public void onCreated(String vsid) { _seen.add(tag + " created " + vsid); }
		};
	}

	private final OnFileDownloadFailedListener _failed = new OnFileDownloadFailedListener.Stub() {
		public void onFailed(String vsid) { _seen.add("failed " + vsid); }
	};

	@Test
	public void downloadEventsReachTheirListeners() throws Exception {
		IP2PSRemote r = bind(Host.bindService());
		r.allowDownload(2, true);
		r.setOnFileListChangedListener(new OnFileListChangedListener.Stub() {
			public void onChanged(String files) { _seen.add("list has v2 " + files.contains("\"v2\"")); }
		});
		r.setOnFileDownloadProgressListener(new OnFileDownloadProgressListener.Stub() {
			public void onProgress(String vsid, int percent) { _seen.add(vsid + " " + percent); }
		});
		r.setOnFileDownloadFinishedListener(new OnFileDownloadFinishedListener.Stub() {
			public void onDownloadFinished(String vsid) { _seen.add(vsid + " finished"); }
		});
		assertTrue(r.createDownload("v1", "http://127.0.0.1/1", "{\"event_id\":\"e1\"}", 0, 0, created("e1"), _failed));
		assertTrue(r.createDownload("v2", "http://127.0.0.1/2", "{\"event_id\":\"e2\"}", 0, 0, created("e2"), _failed));
		// Four rounds of 25 % each take 2000 ms, and the extra 100 ms lets the last round finish.
		idle(2100); // pulling rounds every 500 ms, each moves a download 25 %
		assertTrue(_seen.toString(), _seen.containsAll(List.of("e1 created v1", "e2 created v2", "list has v2 true",
				"v1 25", "v1 50", "v1 75", "v1 100", "v1 finished", "v2 finished")));
		assertFalse(_seen.toString(), _seen.contains("e1 created v2") || _seen.contains("e2 created v1"));
		// Progress stops at 100, so there is no fifth step.
		assertFalse(_seen.toString(), _seen.contains("v1 125"));
		assertTrue(r.existsFile("v1"));
		// Both downloads stay listed after they finish.
		assertEquals(2, new JSONArray(r.getFiles()).length());
	}

	@Test
	public void cacheRootsKeptAcrossRestart() throws Exception {
		String a = new File(_app.getCacheDir(), "a").getPath(), b = new File(_app.getCacheDir(), "b").getPath();
		P2PSService svc = Host.bindService();
		IP2PSRemote r = bind(svc);
		assertTrue(r.addCacheRoot(a, true));
		assertTrue(r.addCacheRoot(b, true));
		// Removing a succeeds once. A second removal returns false because the root is already
		// gone.
		assertTrue(r.removeCacheRoot(a, false));
		assertFalse(r.removeCacheRoot(a, false));
		svc.onDestroy();
		// a new process reads the preferences from their file
		ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
		assertEquals(new JSONArray(List.of(b)).toString(), bind(Host.bindService()).getCacheRoots());
	}

	/**
	 * Makes the connectivity manager report the given network type, then broadcasts the change.
	 * The 10 ms lets the receiver run before the next check.
	 */
	private void network(int type) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(_app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(10);
	}

	@Test
	public void allowDownloadModes() throws Exception {
		IP2PSRemote r = bind(Host.bindService());
		// Mode 1 refuses on mobile, then allows once the network is Wi-Fi.
		network(ConnectivityManager.TYPE_MOBILE);
		r.allowDownload(1, true); // 1: not on an expensive network
		assertFalse(r.isCurrentAllowDownload());
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(r.isCurrentAllowDownload());
		r.allowDownload(0, true); // 0: never
		assertFalse(r.isCurrentAllowDownload());
		r.allowDownload(2, false); // 2: always, but here only in the foreground
		assertFalse(r.isCurrentAllowDownload());
		// With background downloads off, mode 2 allows only after setBackground(false), and
		// refuses again after setBackground(true).
		r.setBackground(false);
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(r.isCurrentAllowDownload());
		r.setBackground(true);
		assertFalse(r.isCurrentAllowDownload());
		assertEquals(2, r.getAllowDownload());
		assertFalse(r.getAllowDownloadBackground());
	}

	@Test
	public void appClientEnablesStorageAndGivesProxyPort() throws Exception {
		IP2PSRemote r = bind(Host.bindService());
		r.allowDownload(2, false);
		// P2PSMgr binds on its own, so the port stays 0 until the main looper runs.
		P2PSMgr mgr = new P2PSMgr(_app, true, true);
		assertEquals(0, mgr.getProxyPort()); // not bound yet
		idle(10);
		assertTrue(mgr.getProxyPort() > 0);
		assertEquals(r.getProxyPort(), mgr.getProxyPort());
		// Allowed even though allowDownload was given false for background, because the manager
		// puts the service in the foreground.
		assertTrue(r.isCurrentAllowDownload()); // the app is in the foreground
		// Creating the manager with these flags makes the app's p2psdownload directory the only
		// cache root.
		assertEquals(new JSONArray(List.of(_app.getApplicationInfo().dataDir + "/p2psdownload")).toString(),
				r.getCacheRoots());
		mgr.close();
		// close() releases the binding, and the port goes back to 0.
		assertEquals(0, mgr.getProxyPort());
	}
}
