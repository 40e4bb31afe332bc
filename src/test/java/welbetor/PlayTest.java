/*
 * Plays streams through the activity's player and checks what the system MediaPlayer, the page and
 * the service see. start() records every ShadowMediaPlayer in _mps as it is created, so the size
 * of _mps counts players built and _mps.get(0) is the first. The tests cover the engine URL handed
 * to the system player, the end of a stream, a recording resumed after its surface is rebuilt, a
 * play error, and the inner player that decodes in the service without any MediaPlayer.
 */
package welbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.callaren.CallarenActivity;
import com.callaren.Host;
import com.callaren.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PlayTest {

	private P2PSService _svc;
	private ActivityController<CallarenActivity> _ac;
	private P2PSPlayer _player;
	/**
	 * Filled by the create listener in start(), in the order the players are made.
	 */
	private final List<ShadowMediaPlayer> _mps = new ArrayList<ShadowMediaPlayer>();

	// binds the service, starts the activity and gives its player a surface, as the system does
	// (Robolectric's holder has no Surface, which only the inner player's service would take)
	private CallarenActivity start(boolean surface) {
		// Every data source gets a duration of 3600000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> _mps.add(shadow));
		_svc = Host.bindService();
		_ac = Robolectric.buildActivity(CallarenActivity.class).setup();
		_player = _ac.get().findViewById(R.id.videoView);
		SurfaceHolder h = _player.getSurfaceView().getHolder();
		// With surface false the callbacks are left alone, so the player never gets a surface.
		for (SurfaceHolder.Callback c : shadowOf(_player.getSurfaceView()).getFakeSurfaceHolder().getCallbacks())
			if (surface)
				c.surfaceCreated(h);
		idle(100);
		return _ac.get();
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@After
	public void end() {
		_ac.pause().stop().destroy();
	}

	@Test
	public void systemPlayerPlaysTheEngineUrlAndStopEndsIt() {
		CallarenActivity a = start(true);
		a.playVideo("p2p://stand-in/live/1", "", true, "News One", "1", false);
		idle(500);
		assertFalse(_svc.usingRaw());
		assertEquals(1, _mps.size());
		ShadowMediaPlayer mp = _mps.get(0);
		// The system player is fed the engine's local HTTP address on the service's port.
		assertEquals(DataSource.toDataSource("http://127.0.0.1:" + _svc.port() + "/live.m3u8"), mp.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		assertTrue(_player.playing());

		a.stopVideo();
		idle(100);
		assertEquals(ShadowMediaPlayer.State.END, mp.getState());
		assertFalse(_player.dataProviderCreated());
		// Stopping ends the MediaPlayer, drops the data provider and leaves the port at 0.
		assertEquals(0, _svc.port());
	}

	@Test
	public void theEndOfTheStreamReachesThePage() {
		CallarenActivity a = start(true);
		a.playVideo("p2p://stand-in/live/1", "", true, "News One", "1", false);
		idle(500);
		_svc.clear(); // the engine has handed out all it had
		_mps.get(0).invokeCompletionListener();
		// 4000 ms after completion, the player counts as ended and the page has been told through
		// videoPlayEnd().
		idle(4000);
		assertTrue(_player.ended());
		assertEquals("videoPlayEnd()", shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript());
	}

	@Test
	public void aRecordingGoesOnWhereItWasWhenItsSurfaceComesBack() {
		start(true);
		_player.setupPlayPolicy(false);
		_player.addFile("p2p://stand-in/vod/1", "", "{}", 0, 3600000, -1, 0);
		_player.resume();
		idle(500);
		// The position is set after playback starts, and the 300 ms lets the player take it in
		// before the pause.
		_mps.get(0).setCurrentPosition(60000);
		idle(300);
		_player.pause();
		SurfaceHolder h = _player.getSurfaceView().getHolder();
		for (SurfaceHolder.Callback c : shadowOf(_player.getSurfaceView()).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceDestroyed(h);
			// Destroying and re-creating the surface makes the player build a second MediaPlayer
			// on resume, which must start from at least 60000 ms.
			c.surfaceCreated(h);
		}
		_player.resume();
		idle(500);
		assertEquals(2, _mps.size());
		assertTrue(_player.currentPosition() + "", _player.currentPosition() >= 60000);
	}

	@Test
	public void playErrorShowsTheToastAndStopsThePage() {
		CallarenActivity a = start(true);
		// An empty URL fails at once: a toast, stopVideo() on the page, and no data provider.
		a.playVideo("", "", true, "No Source", "9", false);
		idle(300);
		assertEquals(a.getString(R.string.play_error_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("stopVideo()", shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript());
		assertFalse(_player.dataProviderCreated());
	}

	@Test
	public void innerPlayerDecodesRawFramesInTheService() {
		// a box with a hardware H.264 decoder, and the inner player chosen in the player settings
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.box.avc.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build())
				.build());
		// commit() writes the preference before the activity is built, so the inner player is
		// chosen.
		RuntimeEnvironment.getApplication().getSharedPreferences("PlayerSettingsDialog", Context.MODE_PRIVATE).edit()
				.putBoolean("use_system_player", false).commit();
		CallarenActivity a = start(false);
		a.playVideo("p2p://stand-in/live/1", "", true, "News One", "1", false);
		idle(300);
		// The service decodes raw frames itself, so no MediaPlayer is ever created.
		assertTrue(_svc.usingRaw());
		assertTrue(_mps.isEmpty());

		a.stopVideo();
		idle(100);
		assertFalse(_svc.usingRaw());
	}
}
