/*
 * Runs the app's main activity under Robolectric in a 1280 x 720 landscape television
 * configuration and reports what it shows. A licence server and a file server listen on local
 * ports while the activity starts, and the paused main looper then runs five seconds of posted
 * work. Afterwards the activity window and each dialog still showing are painted into one bitmap,
 * which is saved as a PNG. The loaded page URL, the texts of those dialogs and the latest toast
 * are printed. Both servers are stopped even when a step fails.
 */
package com.callaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FileServer;
import stubs.LicenseServer;

/**
 * The start: `mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false` runs the app under Robolectric as
 * a host would, writes target/start.png and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// the stand-in servers at the addresses of user_license_servers and app_update_url
		LicenseServer license = new LicenseServer();
		// Both servers listen before the service is bound and the activity is built, so requests
		// the app makes while starting can reach them.
		license.start(18601);
		FileServer files = new FileServer(new File("stubs/host/data"), 18602);
		try {
			Host.bindService();
			Activity activity = Robolectric.buildActivity(CallarenActivity.class).setup().get();
			// The main looper's clock is paused, so only work due within these 5 s runs; a capture
			// taken without this would show the screen before any delayed start-up steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

			// 1280 x 720 at mdpi equals the configured dp size, so one dp is one pixel of this
			// bitmap.
			Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			// The window is painted first so that dialogs drawn later in the loop land on top of
			// it.
			draw(activity.getWindow().getDecorView(), canvas, 1280, 720);
			System.out.println("Page: " + shadowOf(((android.webkit.WebView) activity.findViewById(R.id.webView))).getLastLoadedUrl());
			// Dismissed dialogs stay in this list, so only those still showing are printed and
			// drawn.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (!d.isShowing())
					continue;
				System.out.println("Dialog:" + texts(d.getWindow().getDecorView()));
				draw(d.getWindow().getDecorView(), canvas, 1280, 720);
			}
			if (ShadowToast.getLatestToast() != null)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			new File("target").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: target/start.png");
		} finally {
			// Stopping both servers here frees their fixed ports for the next test run in the same
			// JVM.
			files.stop();
			license.stop();
		}
	}

	// lays a window's view out within w x h and draws it centred
	private static void draw(View v, Canvas canvas, int w, int h) {
		// A view without layout params or with MATCH_PARENT width fills w x h exactly; anything
		// else gets AT_MOST, so a dialog shrinks to its content, e.g. 400 x 300 is drawn at
		// ((1280-400)/2, (720-300)/2) = (440, 210).
		boolean full = v.getLayoutParams() == null || v.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
		int mode = full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		// The translation is saved and restored because the same canvas is shared by every later
		// draw call.
		canvas.save();
		canvas.translate((w - v.getMeasuredWidth()) / 2, (h - v.getMeasuredHeight()) / 2);
		v.draw(canvas);
		canvas.restore();
	}

	/**
	 * Walks the tree depth first and joins the text of each visible TextView (EditText and Button
	 * included) in brackets; a hidden group's children are skipped entirely.
	 */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return " [" + ((TextView) v).getText() + "]";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
