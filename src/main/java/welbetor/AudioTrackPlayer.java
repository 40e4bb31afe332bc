/*
 * Decodes queued audio items with MediaCodec on its own thread and hands the resulting PCM to a
 * SoundPlayer. Producers call pushFrame, which appends items under the object lock; a null item
 * marks the end of the source. On each step the run loop takes the head item: a MIME item becomes
 * a MediaFormat, a config item is kept as the header, and frames are fed to a decoder that is
 * created when first needed. dequeueFrame copies decoded output into a null-terminated batch,
 * which is posted once the lock is released. Items go back through IAVPlayerCtl.freeFrame when
 * they are consumed, dropped or cleared at close, and start must run first because it creates the
 * SoundPlayer that the other paths use.
 */
package welbetor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;

class AudioTrackPlayer extends Thread implements IMediaTrackPlayer, SoundPlayer.OnAudioFeed
{
	private IAVPlayerCtl _ctl;
	private SoundPlayer _audPlayer;
	/**
	 * These flags are volatile because run reads _quit and _pause outside the lock, and pause sets
	 * _pause before it takes the lock.
	 */
	private volatile boolean _quit;
	private volatile boolean _pause;
	private MediaCodec _dec;
	/**
	 * Index of a decoded output buffer taken from the codec but not yet copied, or -1; it stays
	 * held while the SoundPlayer or the batch is full, so no output is lost.
	 */
	private int _avlOutputBuf = -1;
	/**
	 * Set when the codec had no free input buffer, and cleared whenever input or output moves.
	 */
	private volatile boolean _inputDrain;
	/**
	 * releaseDec clears this flag, so each new decoder receives _header before its first frame.
	 */
	private boolean _headerSent;
	private P2PSClient.DataItem _header;
	/**
	 * _eof is the final state and is set only by checkEof; _srcEof means pushFrame received null;
	 * _eofSent means the codec was given end of stream or there was no codec to give it to.
	 */
	private boolean _eof;
	private boolean _srcEof;
	private boolean _eofSent;
	private List<P2PSClient.DataItem> _frames = new LinkedList<P2PSClient.DataItem>();
	private MediaCodec.BufferInfo _audioInfo = new MediaCodec.BufferInfo();
	private MediaFormat _format;
	private MediaFormat _outFormat;
	/**
	 * Batch of decoded chunks for one post; it is kept null-terminated, so at most 19 entries fill
	 * its 20 slots.
	 */
	private SoundPlayerBuffer[] _sndBufs = new SoundPlayerBuffer[20];
	private int _nextSndBufIdx;
	private int _sampleRate;
	private int _channels;
	private int _latency;
	
	public AudioTrackPlayer(IAVPlayerCtl ctl, int latency)
	{
		_ctl = ctl;
		_latency = latency;
	}
	
	/**
	 * Compares type, size and the first size bytes, which lets a repeated config item be dropped
	 * instead of restarting the decoder.
	 */
	private static boolean sameDataItem(P2PSClient.DataItem a, P2PSClient.DataItem b)
	{
		if (a == b) 
			return true;
		if (a == null)
			return false;
		if (b == null)
			return false;
		if (a.type != b.type)
			return false;
		if (a.size != b.size)
			return false;
		for (int i = 0; i < a.size; ++i)
		{
			if (a.data[i] != b.data[i])
				return false;
		}			
		return true;
	}
	
	/**
	 * stop and release are guarded separately, so release still runs when stop throws; resetting
	 * the held buffer and the header flag lets the next frame build a fresh decoder, and the
	 * SoundPlayer is told that audio has ended.
	 */
	private void releaseDec()
	{
		if (_dec != null)
		{
			try 
			{
				_dec.stop();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			try
			{
				_dec.release();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			_dec = null;
		}
		_avlOutputBuf = -1;
		_headerSent = false;
		_inputDrain = false;
		_audPlayer.setAudioEnd();
	}
	
	/**
	 * Returns false only when no input buffer was free, so the caller leaves _eofSent unset and
	 * retries; a missing or failing decoder counts as done.
	 */
	private boolean sendEofToDec()
	{
		if (_dec == null) return true;
		int inBuf;
		try 
		{
			inBuf = _dec.dequeueInputBuffer(0);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			releaseDec();
			return true;
		}
		if (inBuf != -1)
		{
			try
			{
				_dec.queueInputBuffer(inBuf, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				releaseDec();
				return true;				
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Sets _eof only when the source has ended, the queue is empty, end of stream was sent, no
	 * output buffer is held and the SoundPlayer reports empty.
	 */
	private void checkEof()
	{
		if (_eof) return;
		if (!_srcEof) return;
		if (!_frames.isEmpty()) return;
		if (!_eofSent) return;
		if (_avlOutputBuf != -1) return;
		if (_audPlayer != null && !_audPlayer.empty()) return;
		_eof = true;
	}
	
	/**
	 * Called before a format or header change: it sends end of stream if it can and posts at most
	 * one decoded chunk. It then releases the decoder unless that chunk stayed held because the
	 * SoundPlayer was full. A false result tells the caller to keep its item and retry.
	 */
	private boolean flushDec()
	{
		if (_dec == null) return true;
		sendEofToDec();
		_nextSndBufIdx = 0;
		_sndBufs[_nextSndBufIdx] = null;
		dequeueFrame();
		_audPlayer.postBuffers(_sndBufs);
		_nextSndBufIdx = 0;
		_sndBufs[_nextSndBufIdx] = null;
		if (_avlOutputBuf == -1)
		{
			releaseDec();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Copies one item into a free codec input buffer without waiting; false means no buffer was
	 * free, or the codec failed and was released, and in both cases the caller keeps the item
	 * queued.
	 */
	private boolean deliverFrame(P2PSClient.DataItem frame)
	{
		if (_dec == null) return false;
		int inBuf;
		try 
		{
			inBuf = _dec.dequeueInputBuffer(0);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			releaseDec();
			return false;
		}
		if (inBuf < 0)
		{
			_inputDrain = true;
			return false;
		}
		else
		{
			_inputDrain = false;
		}
			
		try
		{
			ByteBuffer buf;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				buf = _dec.getInputBuffer(inBuf);
			else
				buf = _dec.getInputBuffers()[inBuf];
			buf.put(frame.data, 0, frame.size);
			if (frame.type == P2PSClient.RawDataType.videoFrame.ordinal() || 
				frame.type == P2PSClient.RawDataType.audioFrame.ordinal())
			{
				// The cast comes before the multiplication so large values do not overflow int;
				// for example pts 3,000,000 becomes 3,000,000,000 in the microsecond unit that
				// queueInputBuffer takes.
				long pts = ((long)frame.pts)*1000l;
				_dec.queueInputBuffer(inBuf, 0, frame.size, pts, 0);					
			}
			else if (frame.type == P2PSClient.RawDataType.videoCfgData.ordinal() ||
				frame.type == P2PSClient.RawDataType.audioCfgData.ordinal())
			{												
				// Config bytes carry the CODEC_CONFIG flag and no timestamp.
				_dec.queueInputBuffer(inBuf, 0, frame.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			releaseDec();
			return false;
		}
		return true;
	}
	
	/**
	 * Takes one output buffer if none is held, handles a format change by rebuilding the
	 * SoundPlayer and reporting rate and channels, then copies the held buffer into the batch;
	 * true means a chunk was added.
	 */
	private boolean dequeueFrame()
	{
		if (_dec == null) return false;
		if (_avlOutputBuf == -1)
		{
			int outBuf = -1;
			try 
			{
				outBuf = _dec.dequeueOutputBuffer(_audioInfo, 0);
				if (outBuf == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					_inputDrain = false;
					_outFormat = _dec.getOutputFormat();
					_sampleRate = _outFormat.getInteger("sample-rate");
					_channels = _outFormat.getInteger("channel-count");
					_audPlayer.rebuild(_outFormat);
					_ctl.notifyAudioInfo(_sampleRate, _channels);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				releaseDec();
			}
			if (outBuf >= 0)
			{
				_inputDrain = false;
				_avlOutputBuf = outBuf;
			}
		}
		
		if (_avlOutputBuf != -1)
		{
			// The buffer stays held rather than being released, so a later pass copies it; the
			// last slot is kept for the null terminator.
			if (_audPlayer.full() || (_nextSndBufIdx >= (_sndBufs.length-1)))
				return false; //no buffer space
			_inputDrain = false;
			try
			{
				ByteBuffer buf;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					buf = _dec.getOutputBuffer(_avlOutputBuf);
				else
					buf = _dec.getOutputBuffers()[_avlOutputBuf];
				// The bytes from offset to offset plus size are copied out because the codec gets
				// the buffer back right after.
				byte[] raw = new byte[_audioInfo.size];
				buf.position(_audioInfo.offset);
				buf.get(raw, 0, _audioInfo.size);
				_sndBufs[_nextSndBufIdx++] = new SoundPlayerBuffer(raw, _audioInfo.presentationTimeUs);
				_sndBufs[_nextSndBufIdx] = null;
				_dec.releaseOutputBuffer(_avlOutputBuf, false);
			}
			catch (Throwable e)
			{
				try {
					releaseDec();
				} finally {
					_avlOutputBuf = -1;
				}
			}
			_avlOutputBuf = -1;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Handles the head of _frames and returns true when progress was made, false when the item
	 * must wait or nothing is pending. The case labels are RawDataType ordinals: 1 is audioMime, 3
	 * is audioCfgData and 5 is audioFrame. Items of any other type are freed and skipped.
	 */
	private boolean enqueueFrame()
	{
		if (_frames.isEmpty()) 
		{ 
			if (_eof) return false;
			// After the source ends, end of stream is sent once; with no decoder there is nothing
			// to signal.
			if (_srcEof)
			{
				if (!_eofSent)
				{						
					if (_dec != null)
					{
						if (sendEofToDec())
						{
							_eofSent = true;
						}						
					}
					if (_dec == null)
					{
						_eofSent = true;
					}
				}
			}
			// With no items left to drive decoding, each call drains at most one chunk and posts
			// it at once.
			if (_srcEof)
			{
				boolean rd;
				_nextSndBufIdx = 0;
				_sndBufs[_nextSndBufIdx] = null;
				rd = dequeueFrame();
				_audPlayer.postBuffers(_sndBufs);
				_nextSndBufIdx = 0;
				_sndBufs[_nextSndBufIdx] = null;
				return rd;
			}
			else
			{
				return false;
			}
		}
			
		P2PSClient.DataItem frame = _frames.get(0);
		switch (frame.type)
		{
		case 1:	//audioMime
		{
			// The old decoder must be drained and released before the new format applies; on false
			// the item stays at the head of the queue.
			if (!flushDec()) return false;
			String s = new String(frame.data, 0, frame.size);
			int sampr = 0, channels = 0;
			String mime = "";
			try 
			{
				JSONObject jf = new JSONObject(s);
				mime = jf.getString("mime");
				sampr = jf.getInt("sampleRate");
				channels = jf.getInt("channels");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Missing or zero fields fall back to 48000 Hz and 2 channels.
			if (sampr == 0)
			{
				sampr = 48000;
			}
			if (channels == 0)
			{
				channels = 2;
			}
			
			// Maps to the MIME names MediaCodec uses for AAC and MP3.
			if (mime.equals("audio/aac"))
			{
				mime = "audio/mp4a-latm";
			}
			else if (mime.equals("audio/mp3"))
			{
				mime = "audio/mpeg";
			}
			try
			{
				_format = new MediaFormat();
				_format.setString("mime", mime);
				// Sized from the stream: 2 channels at 48000 Hz give 2*48000*4*8 = 3,072,000
				// bytes.
				_format.setInteger("max-input-size", channels*sampr*4*8);
				_format.setInteger("channel-count", channels);
				_format.setInteger("sample-rate", sampr);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				releaseDec();
			}
			
			_frames.remove(0);
			_ctl.freeFrame(frame);
			return true;
		}
		case 3:
		{
			if (_format == null)
			{
				_frames.remove(0);
				_ctl.freeFrame(frame);
				return false;
			}
			else
			{
				// An identical header is dropped without touching the decoder.
				if (sameDataItem(_header, frame))
				{
					_frames.remove(0);
					_ctl.freeFrame(frame);
					return true;
				}
				else
				{
					if (!flushDec()) return false;
					if (_header != null)
						_ctl.freeFrame(_header);
					// The new header is kept rather than freed, so it can be sent to every decoder
					// created later.
					_header = frame;
					_frames.remove(0);
					return true;
				}
			}				
		}
		case 5:
		{
			if (_format == null)
			{
				_frames.remove(0);
				_ctl.freeFrame(frame);
				return false;
			}
			if (_dec == null)
			{
				try
				{
					// For AAC the named software decoder is tried first, falling back to any
					// decoder for the MIME type.
					if (_format.getString("mime").equals("audio/mp4a-latm"))//aac
					{
						try
						{
							_dec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
						}
						catch (Throwable e) {}
					}
					
					if (_dec == null)
					{
						_dec = MediaCodec.createDecoderByType(_format.getString("mime"));
					}		
					// getName is available from API 18.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						Log.v("P2PSMediaPlayer", "Using audio decoder: " + _dec.getName());
					_dec.configure(_format, null, null, 0);
					_dec.start();				
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					releaseDec();
				}
			}
			if (_dec == null)
			{
				_ctl.freeFrame(frame);
				_frames.remove(0);
				return false;
			}
			// The header goes in once per decoder; if no input buffer is free, both the header and
			// the frame are retried on a later call.
			if (!_headerSent)
			{
				if (_header != null)
				{
					if (!deliverFrame(_header))
					{
						return false;
					}
				}
				_headerSent = true;
			}
			if (!deliverFrame(frame))
			{
				return false;
			}
			else
			{
				_ctl.freeFrame(frame);
				_frames.remove(0);
				return true;
			}
		}
		default:
		{
			_ctl.freeFrame(frame);
			_frames.remove(0);
			return true;
		}
		}
	}
	
	SoundPlayer getSoundPlayer()
	{
		return _audPlayer;
	}
	
	/**
	 * Loops until close. While paused it polls every 5 ms; otherwise it makes up to 19 enqueue and
	 * decode steps under the lock, then posts the batch outside the lock.
	 */
	@Override
	public void run()
	{
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
				
		while (true)
		{
			if (_pause && !_quit)
			{
				try 
				{
					Thread.sleep(5);
				} 
				catch (InterruptedException e) {}
				continue;
			}
			if (_quit) break;
			boolean framesEmpty = false;
			boolean rd = false;
			_nextSndBufIdx = 0;
			_sndBufs[_nextSndBufIdx] = null;
			synchronized (this)
			{				
				for (int i = 0; i < _sndBufs.length-1; ++i)
				{
					if (framesEmpty) break; //no pending frames left
					// The non-short-circuit | makes decoded output drain even in steps that also
					// queued input.
					rd = enqueueFrame() | dequeueFrame();						
					framesEmpty = _frames.isEmpty();
					if (!rd) break;					
				}
				checkEof();				
			}
			_audPlayer.postBuffers(_sndBufs);
			_nextSndBufIdx = 0;
			_sndBufs[_nextSndBufIdx] = null;
			// Sleeps 100 ms when nothing is queued or the SoundPlayer is full, 10 ms when a step
			// made no progress, and otherwise loops again at once.
			if (framesEmpty || _audPlayer.full())
			{
				try 
				{
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {}					
			}
			else
			{
				try 
				{
					if (!rd) Thread.sleep(10);
				} 
				catch (InterruptedException e) {}
			}
		}			
		// Thread.run does nothing here because the thread has no target.
		super.run();
	}

	/**
	 * Adds the SoundPlayer's pending duration to the dts span of the queued items: a first dts of
	 * 1000 and a last of 1400 add 400, and a negative span adds nothing.
	 */
	@Override
	public int getBufferLength()
	{
		int bl;
		synchronized (this)
		{
			bl = _audPlayer.getPendingDuration();
			if (_frames.size() < 1)
				return bl;
			int idx = _frames.size()-1;
			int firstDts = _frames.get(0).dts;
			int lastDts = _frames.get(idx).dts;
			int diff = lastDts-firstDts;
			if (diff < 0)
				return bl;
			bl += diff;
		}
		return bl;
	}

	/**
	 * The flag is set before locking, so the run loop sees it even while another call holds the
	 * lock.
	 */
	@Override
	public void pause(boolean pause)
	{
		_pause = pause;
		synchronized (this)
		{
			if (_quit) return;
			if (_pause) 
			{
				_audPlayer.pause();
			}
			else 
			{
				_audPlayer.resume();
			}
		}
	}

	/**
	 * Takes ownership of frame, and null marks the end of the source; once closed, finished or
	 * past source end, incoming items are freed at once.
	 */
	@Override
	public void pushFrame(P2PSClient.DataItem frame)
	{
		synchronized (this)
		{
			if (_quit || _eof)
			{
				if (frame != null)
					_ctl.freeFrame(frame);
				return;
			}
			if (_srcEof && frame != null)
			{
				_ctl.freeFrame(frame);
				return;
			}
			if (frame == null)
			{
				_srcEof = true;
			}
			else
			{
				_frames.add(frame);
			}
		}
	}

	@Override
	public boolean eof()
	{
		return _eof;
	}

	@Override
	public void start()
	{
		_audPlayer = new SoundPlayer(this, _latency);
		super.start();
	}

	/**
	 * Runs only once. interrupt cuts short the loop's sleeps, and join waits for the loop to stop
	 * before the queue, header, decoder and SoundPlayer are freed, so teardown does not race the
	 * decoding thread.
	 */
	@Override
	public void close()
	{
		synchronized (this)
		{
			if (_quit) return;
			_quit = true;
		}
		interrupt();
		try
		{
			join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		synchronized (this)
		{
			if (_header != null)
			{
				_ctl.freeFrame(_header);
				_header = null;				
			}
			while (!_frames.isEmpty())
			{
				_ctl.freeFrame(_frames.get(0));
				_frames.remove(0);			
			}
			releaseDec();
			_audPlayer.release();
			_ctl = null;
		}
	}

	/**
	 * start builds the SoundPlayer with this object as its feed listener, and each call is
	 * forwarded to the controller.
	 */
	@Override
	public void onAudioFeed()
	{
		_ctl.notifySyncTimeChanged();		
	}

	/**
	 * Returns -1 until start has created the SoundPlayer.
	 */
	@Override
	public long getTime()
	{
		synchronized (this)
		{
			if (_audPlayer == null)
				return -1;
			return _audPlayer.getFrameTimeStamp();			
		}
	}

	/**
	 * Audio needs no surface, so this method and notifySyncTimeChanged are empty.
	 */
	@Override
	public void setSurface(Surface surf)
	{
	}

	@Override
	public void notifySyncTimeChanged()
	{
	}
}
