package b00li.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.callaren.CallarenActivity;
import com.callaren.Host;
import com.callaren.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.FileServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class UpdateTest {
	@Rule
	public TemporaryFolder _served = new TemporaryFolder();
	/**
	 * A fixed seed gives the same 5000 bytes, and so the same MD5, on every run.
	 */
	private final byte[] _apk = new byte[5000];
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * The app keeps the downloaded installer under this name in its files folder; the tests seed
	 * and read it there.
	 */
	private final File _installer = new File(_app.getFilesDir(), "com.callaren.apk");
	private FileServer _server;
	private ActivityController<CallarenActivity> _ctl;

	@Before
	public void setUp() throws Exception {
		// Update.getUpdate keeps its first Update (an earlier test's context and files folder) for the whole JVM:
		// drop it so that this test's activity makes its own, as on a fresh start of the app.
		field("gGlobalUpdate").set(null, null);
		new Random(6).nextBytes(_apk);
		// The port must be the one in the installer URL that info() writes; the temporary folder
		// is what it serves.
		_server = new FileServer(_served.getRoot(), 18602);
	}

	@After
	public void tearDown() {
		// Only tests that called start() have an activity to end.
		if (_ctl != null)
			_ctl.pause().stop().destroy();
		_server.stop();
	}

	@Test
	public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
		serve(2, _apk, _apk);
		start();
		assertTrue(ShadowToast.showedToast(_app.getString(R.string.app_update_msg)));
		Intent install = shadowOf(_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		assertArrayEquals(_apk, Files.readAllBytes(_installer.toPath()));
		// the app's provider resolves the URI to that file (opening it would need java.io opened to Robolectric)
		try (Cursor c = _app.getContentResolver().query(install.getData(), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(_installer.getName(), c.getString(0));
			// Column 0 is the file name and column 1 its size, as the app's provider reports them.
			assertEquals(_apk.length, c.getLong(1));
		}
	}

	@Test
	public void partlyDownloadedInstallerIsResumed() throws Exception {
		// this version was being downloaded: its info and the first 2000 bytes are kept
		Files.write(new File(_app.getFilesDir(), "com.callaren.json").toPath(), info(2, _apk).getBytes(UTF_8));
		Files.write(_installer.toPath(), Arrays.copyOf(_apk, 2000));
		// the server's first 2000 bytes are spoilt: only a "Range: bytes=2000-" request completes the right file
		byte[] served = _apk.clone();
		Arrays.fill(served, 0, 2000, (byte) 0);
		serve(2, served, _apk);
		start();
		assertArrayEquals(_apk, Files.readAllBytes(_installer.toPath()));
		assertTrue(ShadowToast.showedToast(_app.getString(R.string.app_update_msg)));
	}

	@Test
	public void wrongHashDeletesInstaller() throws Exception {
		// The MD5 and size describe bytes that differ from those served, so the check fails: no
		// file is kept, there is no toast and no install is started.
		serve(2, _apk, new byte[_apk.length]);
		start();
		assertFalse(_installer.exists());
		assertFalse(ShadowToast.showedToast(_app.getString(R.string.app_update_msg)));
		assertNull(shadowOf(_app).getNextStartedActivity());
	}

	@Test
	public void versionNotNewerDownloadsNothing() throws Exception {
		// A verCode of 1 is not newer, so neither the installer nor its info file is written.
		serve(1, _apk, _apk);
		start();
		assertFalse(_installer.exists());
		assertFalse(new File(_app.getFilesDir(), "com.callaren.json").exists());
	}

	// serves update.apk and an app info of verCode for the installer "hashed" (its MD5 and size)
	private void serve(int verCode, byte[] served, byte[] hashed) throws Exception {
		Files.write(new File(_served.getRoot(), "update.apk").toPath(), served);
		Files.write(new File(_served.getRoot(), "app_info.json").toPath(), info(verCode, hashed).getBytes(UTF_8));
	}

	/**
	 * Builds the app_info.json text for apk: hashCode is its MD5 as 32 lower-case hex digits, e.g.
	 * byte 0x0f gives "0f", and fileSize its length.
	 */
	private static String info(int verCode, byte[] apk) throws Exception {
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(apk))
			md5.append(String.format("%02x", b & 0xff));
		return "{\"verCode\":" + verCode + ",\"hashCode\":\"" + md5 + "\",\"installer\":\"http://127.0.0.1:18602/update.apk\","
			+ "\"fileSize\":" + apk.length + ",\"name\":\"1.1\",\"whatsNew\":\"fixes\",\"forceUpdate\":false}";
	}

	// starts the app, waits until the update thread has done one round and sleeps its retry time, runs what it posted
	private void start() throws Exception {
		Host.bindService();
		_ctl = Robolectric.buildActivity(CallarenActivity.class).setup();
		// The download thread is read by reflection from the one Update; with an Update already
		// made, getUpdate(null, null) returns that one.
		Thread t = (Thread) field("_downloadThread").get(Update.getUpdate(null, null));
		// TIMED_WAITING means the thread has finished a round and sleeps its retry time; this
		// polls for up to 10 s of real time and the assert fails if it never got there.
		for (long end = System.currentTimeMillis() + 10000; t.getState() != Thread.State.TIMED_WAITING
				&& System.currentTimeMillis() < end; )
			Thread.sleep(10);
		assertEquals(Thread.State.TIMED_WAITING, t.getState());
		// Only now do the toast and the install intent the thread posted to the main looper run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Field field(String name) throws Exception {
		Field f = Update.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
