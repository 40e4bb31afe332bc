/*
 * Plays a P2PSClient stream by splitting its frames between an AudioTrackPlayer and a
 * VideoTrackPlayer, with a background PlayThread doing the fetching and routing. start() tears
 * down any earlier session, builds both track players, and then launches the thread. The thread
 * first fills an initial buffer and then keeps about 30 seconds of media queued in the track
 * players. It reports buffering, video and audio events to the caller's Handler as the MSG_
 * constants. The audio track's sound player is the sync clock that the video track follows through
 * the IAVPlayerCtl callbacks.
 */
package welbetor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.LinkedList;

import zensaren.P2PSClient;
import zensaren.P2PSManager;

public class P2PSMediaPlayer implements IAVPlayerCtl {
	
	private P2PSClient _client;
	private Handler _handler;
	
	private AudioTrackPlayer _aPlayer;
	private VideoTrackPlayer _vPlayer;

	private volatile boolean _quit;
	private Thread _playThread;
	private volatile boolean _paused;
	private volatile boolean _bufferring;
	
	private Surface _surface;
	/**
	 * Output latency in the same unit as getOutputLatency scaled by 1000; -1 when neither lookup
	 * gives a value.
	 */
	private int _latency = 0;
	
	private boolean _noVideo;
	
	public static final int MSG_VIDEO_SIZE = 100;
	public static final int MSG_AUDIO_INFO = 102;
	public static final int MSG_BUFFER_UPDATE = 101;
	public static final int MSG_BUFFERR_FINISH = 103;
	
	public P2PSMediaPlayer(Context ctx, P2PSClient client, Surface surface, Handler messager) {
		_client = client;
		_handler = messager;
		_surface = surface;
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// getOutputLatency is reached by reflection because it is not public API; any failure
		// falls back to the native lookup, and a -1 from that is kept unscaled.
		try {  
			Method m = am.getClass().getMethod("getOutputLatency", int.class);  
			_latency = (Integer) m.invoke(am, AudioManager.STREAM_MUSIC);  
			_latency *= 1000;
		} catch (Throwable e) {
			_latency = P2PSManager.getAudioOutputLatency(AudioManager.STREAM_MUSIC);
			if (_latency != -1) _latency *= 1000;
			e.printStackTrace();
		}
		Log.v("P2PSMediaPlayer", "Latency: "+_latency);
	}
	
	
	/**
	 * Returns true only if a decoder outside the OMX.google. software family lists exactly this
	 * MIME type; before API 16 it always answers false.
	 */
	public static boolean hasHardwareCodecForType(String mime_type) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return false;
		// Before API 21 codecs are read through the static index calls, and from 21 on through a
		// MediaCodecList instance.
		boolean old_api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? false : true;
		MediaCodecInfo[] decoders = null;
		int count;
		if (old_api) {
			count = MediaCodecList.getCodecCount();
		} else {
			MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
			decoders = mediaCodecList.getCodecInfos();
			count = decoders.length;
		}
		for (int i=0; i<count; ++i) {
			MediaCodecInfo codec;
			if (old_api) {
				codec = MediaCodecList.getCodecInfoAt(i);
			} else {
				codec = decoders[i];
			}
			if (codec.isEncoder()) continue;
			//OMX.google.h264.decoder
			String name = codec.getName();
			if (name.startsWith("OMX.google.")) {
				continue;
			}
			String[] types = codec.getSupportedTypes();
			
			if (types == null || types.length == 0) continue;
			for (int n=0; n<types.length; ++n) {
				String rt = types[n];
				if (rt.equals(mime_type)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Builds a comma-separated list of codec aliases from every decoder's video types, e.g. two
	 * AVC decoders give "h264,avc ,avc1,h264,avc ,avc1", so repeats are possible.
	 */
	public static String getSupportedVideoCodecList(boolean no_h265) {
		String out = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return out;
		boolean old_api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? false : true;
		MediaCodecInfo[] decoders = null;
		int count;
		if (old_api) {
			count = MediaCodecList.getCodecCount();
		} else {
			MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
			decoders = mediaCodecList.getCodecInfos();
			count = decoders.length;
		}
		for (int i=0; i<count; ++i) {
			MediaCodecInfo codec;
			if (old_api) {
				codec = MediaCodecList.getCodecInfoAt(i);
			} else {
				codec = decoders[i];
			}
			if (codec.isEncoder()) continue;
			{
				String[] types = codec.getSupportedTypes();
				String tmp = "";
				for (int n=0; types != null &&n<types.length; ++n) {
					String rt = types[n];
					tmp += rt;
					tmp += ",";
				}
				//OMX.google.h264.decoder
				String name = codec.getName();
				// With no_h265 only the Google software HEVC decoder is skipped, so a vendor HEVC
				// decoder still adds "h265,hevc".
				if (no_h265) {
					if (name.equals("OMX.google.hevc.decoder")) {
						continue;
					}
				}
			}
			if (codec.isEncoder()) continue;
			String[] types = codec.getSupportedTypes();
			if (types == null || types.length == 0) continue;
			for (int n=0; n<types.length; ++n) {
				String rt = types[n];
				if (!rt.startsWith("video/")) continue;
				
				if (rt.endsWith("/avc")) {
					if (out.length() != 0) out += ",";
					out += "h264,avc ,avc1";
				} else if (rt.endsWith("/hevc")) {
					if (out.length() != 0) out += ",";
					out += "h265,hevc";
				} else if (rt.endsWith("/mp4v-es")) {
					if (out.length() != 0) out += ",";
					out += "mp4v";
				} else if (rt.endsWith("/3gpp")) {
					if (out.length() != 0) out += ",";
					out += "h263 ";
				}

			}
		}
		return out;
	}
	
	public int getWidth() {
		if (_vPlayer == null) return 0;
		return _vPlayer.getWidth();
	}
	public int getHeight() {
		if (_vPlayer == null) return 0;
		return _vPlayer.getHeight();
	}
	
	public void setNoVideo(boolean v) {
		_noVideo = v;
	}
	
	public boolean getNoVideo() {
		return _noVideo;
	}
	
	/**
	 * Calls stop() first, so a second start() joins the old thread and closes the old players
	 * before new ones exist.
	 */
	public void start() {
		stop();
		_quit = false;
		_paused = false;
		_bufferring = true;
		_aPlayer = new AudioTrackPlayer(this, _latency);
		_aPlayer.start();
		_vPlayer = new VideoTrackPlayer(this);
		_vPlayer.setSurface(_surface);
		_vPlayer.start();
		_playThread = new PlayThread(this);
		_playThread.start();
	}
	
	protected void _doRun() {
		LinkedList<P2PSClient.DataItem> list = new LinkedList<P2PSClient.DataItem>();
		// Polls every 5 ms until the client is ready; stop() sets _quit to end this wait.
		while(!_client.ready() && !_quit) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				
			}
		}
		// fetched_stop makes sure the end marker (a null frame) reaches the players only once,
		// whether it comes from an empty stopped client or from a type 8 item.
		boolean fetched_stop = false;
		boolean buffer_full = false;
		// Wait passed to getRaw; -1 on the first fetch, then derived from the remaining buffer
		// room.
		int last_sleep_msec = -1;
		while(!_quit) {
			if (!buffer_full) {
				int size = list.size();
				_client.getRaw(list, last_sleep_msec);
				
				{
					boolean stop = (list.isEmpty() && _client.stopped()) ? true : false;
					
					//deliver stop frame
					if (stop && !fetched_stop) {
						_vPlayer.pushFrame(null);
						_aPlayer.pushFrame(null);
						fetched_stop = true;
					}
					
					// While buffering, keep fetching until 100 items are held or the stream stops;
					// what is held then plays out before the end frames go.
					// A progress message is sent only when the count changed in this round.
					if (_bufferring && list.size() < 100 && !_client.stopped()) {
						if (size != list.size()) {
							//buffer change event
							Message msg = new Message();
							msg.what = MSG_BUFFER_UPDATE;
							msg.arg1 = list.size();
							_handler.sendMessage(msg);
						}
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
						}
						continue;
					}
				}
			}
			
			// Records emptiness before the drain, since the drain always empties the list.
			boolean when_empty_sleep = list.isEmpty();
		
			while(!list.isEmpty()) {
				P2PSClient.DataItem di = list.get(0);
				list.remove(0);
				if (di.type == 8) fetched_stop = true;
				deliverFrame(di);
			}
			// The larger of the two track buffers, scaled by 1000 in getBufferLength.
			long dur = getBufferLength();
			// aim for about 30 seconds of buffered media; the remainder is the next fetch wait
			last_sleep_msec = 1000;
			if (dur >= 30*1000*1000) {
				buffer_full = true;
			} else {
				// Example: dur = 12,000,000 gives remain_msec = 18000, which becomes the next
				// getRaw wait.
				int remain_msec = (int) ((30*1000*1000 - dur)/1000);
				if (remain_msec > 0) {
					last_sleep_msec = remain_msec;
				}
				buffer_full = false;
			}
			// The first pass after filling ends buffering and reports it; later passes re-enter
			// buffering when the tracks hold under 100 units and no end marker has been seen.
			if (_bufferring) {
				_bufferring = false;
				_handler.sendEmptyMessage(MSG_BUFFERR_FINISH);
			} else {
				if (dur < 100 && !fetched_stop) {
					_bufferring = true;
					//start buffer event
					Message msg = new Message();
					msg.what = MSG_BUFFER_UPDATE;
					msg.arg1 = 0;
					_handler.sendMessage(msg);
					buffer_full = false;
					continue;
				}
			}
			
			// Sleeps 1 s when full (no fetch next round) or 5 ms when nothing arrived.
			if (when_empty_sleep || buffer_full) {
				if (!_quit) {
					try {
						if (buffer_full) {
							Thread.sleep(1000);
						} else {
							Thread.sleep(5);
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	public void setSurface(Surface surface) {
		// Locked so a surface swap from another thread and the player update happen together.
		synchronized(this) {
			_surface = surface;
			if (_vPlayer != null) _vPlayer.setSurface(surface);
		}
	}
	
	public boolean bufferring() {
		return _bufferring;
	}
	
	public void pause() {
		// _aPlayer and _vPlayer are created together in start() and nulled together in stop(), so
		// checking one covers both.
		if (_vPlayer != null) {
			_vPlayer.pause(true);
			_aPlayer.pause(true);
		}
		_paused = true;
	}
	
	/**
	 * Returns the later of the two track clocks, turning -1 (no time yet) into 0.
	 */
	public long getTime() {
		if (_vPlayer == null) return 0;
		//get sync time
		long vt = _vPlayer.getTime();
		long at = _aPlayer.getTime();
		if (at > vt) vt = at;
		if (vt == -1) vt = 0;
		return vt;
	}
	
	public long getBufferLength() {
		if (_vPlayer == null) return 0;
		long vbl = _vPlayer.getBufferLength()*1000;
		long abl = _aPlayer.getBufferLength()*1000;
		if (vbl > abl) return vbl;
		return abl;
	}
	
	/**
	 * Without live players this starts a new session rather than unpausing.
	 */
	public void resume() {
		_paused = false;
		if (_vPlayer != null) {
			_vPlayer.pause(false);
			_aPlayer.pause(false);
		} else {
			start();
		}
	}
	
	public boolean eof() {
		if (_vPlayer == null) return false;
		return _vPlayer.eof() && _aPlayer.eof();
	}
	
	public void stop() {
		// _quit and interrupt() break the thread's sleeps and loops; joining before close() keeps
		// the thread from pushing frames into closed players.
		_quit = true;
		if (_playThread != null) {
			_playThread.interrupt();
			try {
				_playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_playThread = null;
		}
		if (_vPlayer != null) {
			_vPlayer.close();
		}
		if (_aPlayer != null) {
			_aPlayer.close();
		}
		_vPlayer = null;
		_aPlayer = null;
		_bufferring = false;
	}
	
	/**
	 * Types 0, 2 and 4 go to video and 1, 3 and 5 to audio; all other types return to the client,
	 * and type 8 first ends both tracks.
	 */
	private void deliverFrame(P2PSClient.DataItem frame) {
		if (frame.type == 0
				|| frame.type == 2
				|| frame.type == 4) {
	    	//deliver to video track player
			if (_noVideo) _client.releaseDataItem(frame);
			else {
				_vPlayer.pushFrame(frame);
			}
		} else if (frame.type == 1
				|| frame.type == 3
				|| frame.type == 5) {
	    	//deliver to audio track player
			_aPlayer.pushFrame(frame);
		} else {
			//other frame, use client free api
	    	if (frame.type == 8) {
	    		_aPlayer.pushFrame(null);
	    		_vPlayer.pushFrame(null);
	    	}
	    	_client.releaseDataItem(frame);
		}
	}
	
	/**
	 * The audio sound player's timestamp is the master clock; these calls need players from
	 * start().
	 */
	@Override
	public long getSyncTime() {
		return _aPlayer.getSoundPlayer().getTimeStamp();
	}

	@Override
	public boolean setSyncTime(long time) {
		return _aPlayer.getSoundPlayer().setTimeStamp(time);
	}

	@Override
	public void freeFrame(P2PSClient.DataItem frame) {
		_client.releaseDataItem(frame);
	}

	/**
	 * Only the event is posted; the handler reads the size back through getWidth() and
	 * getHeight().
	 */
	@Override
	public void notifyVideoInfo(int width, int height, int sarNum, int sarDen) {
		_handler.sendEmptyMessage(MSG_VIDEO_SIZE);
	}

	@Override
	public void notifyAudioInfo(int sr, int channel) {
		_handler.sendEmptyMessage(MSG_AUDIO_INFO);
	}

	@Override
	public void notifySyncTimeChanged() {
		_vPlayer.notifySyncTimeChanged();
	}
	
	static class PlayThread extends Thread {
		private P2PSMediaPlayer _player;
		PlayThread(P2PSMediaPlayer player) {
			_player = player;
		}
		
		@Override
		public void run() {
			// Raises priority to the urgent-audio level; a failure leaves the default priority.
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			} catch (Throwable e) {
			}
			
			_player._doRun();
			// Drops the player reference once the loop returns.
			_player = null;
			
			super.run();
	        try {
				this.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
