package welbetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import zensaren.P2PSClient;
import zensaren.P2PSClient.DataItem;

@RunWith(RobolectricTestRunner.class)
public class TrackPlayerTest {
	/** An engine client that hands out the given frames once and counts those given back. */
	static class Feed extends P2PSClient {
		final List<DataItem> frames = new ArrayList<DataItem>();
		int freed;
		boolean ends; // stopped once every frame is handed out; else only the type-8 frame ends the stream

		@Override public boolean ready() { return true; }
		@Override public synchronized boolean stopped() { return ends && frames.isEmpty(); }
		/**
		 * hands out everything at once and ignores wait, so later calls give nothing
		 */
		@Override public synchronized int getRaw(List<DataItem> items, int wait) {
			items.addAll(frames);
			int n = frames.size();
			frames.clear();
			return n;
		}
		/**
		 * only counts the returns, for the checks on freed
		 */
		@Override public synchronized void releaseDataItem(DataItem item) { ++freed; }

		void add(int type, int ms, byte[] data) {
			DataItem item = new DataItem(data.length, type);
			System.arraycopy(data, 0, item.data, 0, data.length);
			item.size = data.length;
			// pts and dts are the same, in ms
			item.pts = item.dts = ms;
			frames.add(item);
		}
	}

	@Test
	public void framesOfEachTypeDecodeToEndOfStream() throws Exception {
		final List<byte[]> decoded = new ArrayList<byte[]>();
		// the shadow decoder passes each input through unchanged and keeps a copy of it
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
			decoded.add(bytes(in));
			out.put(in);
		}));
		Feed feed = new Feed();
		// width 1000 is reported as 1008, the next multiple of 16
		feed.add(0, 0, "{\"mime\":\"video/h264\",\"width\":1000,\"height\":720}".getBytes());
		feed.add(1, 0, "{\"mime\":\"audio/aac\",\"sampleRate\":44100,\"channels\":2}".getBytes());
		// types 0 and 1 carry the formats as JSON, and type 2 carries the video header
		byte[] header = { 0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3 }; // SPS, PPS
		feed.add(2, 0, header);
		feed.add(3, 0, new byte[] { 0x12, 0x10 });
		// 48 pictures of type 4, each with sound of type 5, every 40 ms
		for (int i = 0; i < 48; ++i) {
			feed.add(4, i * 40, new byte[] { 0, 0, 1, 0x65, (byte) i });
			feed.add(5, i * 40, new byte[64]);
		}
		feed.add(8, 0, new byte[0]); // end of stream; 101 frames end the first buffering (100)

		final List<Integer> notes = new ArrayList<Integer>();
		P2PSMediaPlayer player = new P2PSMediaPlayer(RuntimeEnvironment.getApplication(), feed, null,
				new Handler(Looper.getMainLooper()) {
					public void handleMessage(Message msg) { notes.add(msg.what); }
				});
		player.start();
		// the pictures follow the audio clock, and may still render after eof()
		for (int i = 0; i < 1000 && !(player.eof() && player.getTime() >= 47 * 40 * 1000L); ++i)
			Thread.sleep(10);
		assertTrue(player.eof());
		assertTrue(player.getTime() >= 47 * 40 * 1000L); // pts in ms, the clock in us
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notes.toString(), notes.containsAll(List.of(P2PSMediaPlayer.MSG_VIDEO_SIZE, P2PSMediaPlayer.MSG_AUDIO_INFO, P2PSMediaPlayer.MSG_BUFFERR_FINISH)));
		assertEquals(1008, player.getWidth()); // widths rounded up to 16
		assertEquals(720, player.getHeight());
		player.stop();
		assertArrayEquals(header, decoded.get(0)); // the header goes first to a new decoder
		assertEquals(50, decoded.size()); // then every picture and the end
		// all 101 frames are given back: 4 leading frames, 96 pictures and sounds, and the end
		assertEquals(101, feed.freed);
	}

	private static P2PSMediaPlayer play(Feed feed) {
		P2PSMediaPlayer player = new P2PSMediaPlayer(RuntimeEnvironment.getApplication(), feed, null, new Handler(Looper.getMainLooper()));
		player.start();
		return player;
	}

	@Test
	public void aShortClipPlaysOutWhenTheEngineStops() throws Exception {
		Feed feed = new Feed();
		feed.ends = true;
		feed.add(1, 0, "{\"mime\":\"audio/aac\",\"sampleRate\":44100,\"channels\":2}".getBytes());
		feed.add(3, 0, new byte[] { 0x12, 0x10 });
		for (int i = 0; i < 10; ++i) // far fewer than the 100 frames of a first buffering
			feed.add(5, i * 40, new byte[64]);
		P2PSMediaPlayer player = play(feed);
		for (int i = 0; i < 300 && !player.eof(); ++i)
			Thread.sleep(10);
		assertTrue(player.eof());
		player.stop();
		// 1 format, 1 type-3 frame and 10 sounds make 12
		assertEquals(12, feed.freed); // every frame went through
	}

	@Test
	public void picturesAfterATimeJumpFollowTheResetClock() throws Exception {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		Feed feed = new Feed();
		feed.ends = true;
		feed.add(0, 0, "{\"mime\":\"video/h264\",\"width\":640,\"height\":360}".getBytes());
		feed.add(2, 0, new byte[] { 0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3 });
		feed.add(4, 0, new byte[] { 0, 0, 1, 0x65, 0 });
		for (int i = 0; i < 25; ++i) // 20 s on, then one second of pictures
			feed.add(4, 20000 + i * 40, new byte[] { 0, 0, 1, 0x65, (byte) i });
		long start = System.nanoTime();
		P2PSMediaPlayer player = play(feed);
		// 20960 ms is the last picture: 20000 + 24 × 40
		for (int i = 0; i < 500 && player.getTime() < 20960 * 1000L; ++i)
			Thread.sleep(10);
		assertTrue(player.getTime() >= 20960 * 1000L);
		// 24 gaps of 40 ms take 960 ms, and 800 leaves slack
		assertTrue((System.nanoTime() - start) / 1000000 >= 800); // paced at 40 ms, not all at once
		player.stop();
	}

	@Test
	public void aTrackTheSystemRejectsFallsBackToTheOutsideClock() throws Exception {
		SoundPlayer sound = new SoundPlayer(null, 0);
		sound.rebuild(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 1, 2)); // no track plays 1 Hz
		sound.postBuffer(new SoundPlayerBuffer(new byte[64], 0));
		for (int i = 0; i < 100 && !sound.empty(); ++i)
			Thread.sleep(10);
		assertTrue(sound.empty()); // the queue still drains
		// setTimeStamp still takes a time with no track
		assertTrue(sound.setTimeStamp(1000));
		sound.release();
	}

	private static byte[] bytes(ByteBuffer buf) {
		byte[] b = new byte[buf.remaining()];
		// duplicate leaves the position of in where it was, so out.put(in) still copies all of it
		buf.duplicate().get(b);
		return b;
	}

	@Test
	public void timePosQueueMapsPlayedFramesToTimes() {
		// 48000 frames a second, so a chunk of 480 frames is 10 ms
		SoundPlayer.TimePosQueue q = new SoundPlayer.TimePosQueue(48000);
		q.add(1000000, 480);
		q.add(2000000, 480);
		// 240 frames into the first chunk gives 1000000 + 5000 us
		assertEquals(1005000, q.pop(240));
		// 600 counts from the start, so it lands 120 frames, 2500 us, into the second chunk
		assertEquals(2002500, q.pop(600)); // the first chunk is dropped
		// 100 lies before the second chunk, which is all that is left
		assertEquals(-1, q.pop(100)); // before what is left
		// the time of the last chunk added
		assertEquals(2000000, q.popToLast());
	}
}
