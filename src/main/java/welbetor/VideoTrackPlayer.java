/*
 * Decodes a stream of video data items with an Android MediaCodec on its own thread and renders
 * them to a Surface, pacing output against a sync clock held by the controller. Producers call
 * pushFrame to append items, with null marking the end of the source, and the run loop takes the
 * same lock to alternate enqueueFrame and dequeueFrame. enqueueFrame turns info, header and
 * picture items into a MediaFormat, codec config and input buffers. dequeueFrame takes one output
 * buffer and renders it once its time is due. An info item or a changed header first drains and
 * releases the decoder, so a new one is built from the new format. close must come last: it stops
 * the thread, frees every held item, releases the decoder and drops the controller.
 */
package welbetor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient.DataItem;

class VideoTrackPlayer extends Thread implements IMediaTrackPlayer
{
	private IAVPlayerCtl _ctl;
	/**
	 * Volatile because the run loop reads these without the lock, and pause writes _pause without
	 * taking it.
	 */
	private volatile boolean _quit;
	private volatile boolean _pause;
	
	/**
	 * Set when the loop finds the queue empty and cleared by pushFrame; the loop skips its 5 ms
	 * sleep only while this is false and progress was made.
	 */
	private boolean _srcEmpty;
	private boolean _srcEof;
	private boolean _eof;
	
	private ReentrantLock _lock;
	
	//Built from the video info frame
	private MediaFormat _format;
	
	private MediaCodec _dec;
	/**
	 * Presentation time in microseconds of the last rendered frame, or -1 before any frame is
	 * rendered.
	 */
	private long _time;
	
	/**
	 * Last codec header item; the player owns it until a different header replaces it or close
	 * frees it.
	 */
	private DataItem _header;

	private Surface _sf;
	
	private boolean _headerSent;
	private boolean _eofSent;


	private MediaCodec.BufferInfo _videoInfo;
	private List<DataItem> _frames;
	
	/**
	 * Holds input timestamps so an output buffer whose own timestamp is 0 or invalid can be given
	 * one.
	 */
	private TimeQueue _vTimeQueue;
	private volatile boolean _firstFrameRendered;
	
	private int _sarNum, _sarDen;
	/**
	 * True while the decoder has no free input buffer; the run loop stops feeding until an output
	 * step clears it.
	 */
	private volatile boolean _inputDrain;
	/**
	 * Index of an output buffer that was dequeued but not yet rendered, or -1 when none is held;
	 * this lets a frame wait across loop passes until its time comes.
	 */
	private int _avlOutputBuf = -1;
	
	/**
	 * Items are equal when they are the same reference, or when type, size and the first size
	 * bytes all match; null never equals a non-null item.
	 */
	private static boolean sameDataItem(DataItem i1, DataItem i2)
	{
		if (i1 == i2) return true;
		if (i1 == null) return false;
		if (i2 == null) return false;
		if (i1.type != i2.type) return false;
		if (i1.size != i2.size) return false;
		for(int i=0; i<i1.size; i++)
		{
			if (i1.data[i] != i2.data[i]) return false;
		}
		return true;
	}

    public int getWidth() 
    {
        return _width;
    }

    public int getHeight() 
    {
        return _height;
    }

	private int _width;
	private int _height;
	
	/**
	 * stop and release are guarded separately, so release still runs when stop throws. The
	 * per-decoder state is reset as well, so the next picture creates a fresh decoder and sends
	 * the header again.
	 */
	private void releaseDec()
	{
		if(_dec != null)
		{
			try
			{
				_dec.stop();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			
			try
			{
				_dec.release();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			
			_dec = null;
		}
		_avlOutputBuf = -1;
		
		_headerSent = false;
		
		_vTimeQueue.reset(); 
		_inputDrain = false;
	}
	
	/**
	 * Returns true when EOF was queued, or when the decoder is gone or failed and there is nothing
	 * left to wait for. Returns false when no input buffer is free, and the caller retries on a
	 * later pass.
	 */
	private boolean sendEofToDec() {
		if (_dec == null) return true;
		
		int index;
		try {
			index = _dec.dequeueInputBuffer(0);
		} catch (Throwable e) {
			e.printStackTrace();
			releaseDec();
			return true;
		}
		
		if (index != -1) {
			// EOF.
			try {
				_dec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} catch (Throwable e) {
				e.printStackTrace();
				releaseDec();
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets eof only when the source has ended, the queue is empty, EOF has reached the decoder and
	 * no output buffer is still held.
	 */
	private void checkEof() {
		if ( _eof ) return;
		
		if (!_srcEof) return;
		
		if (!_frames.isEmpty()) return;
		
		if(!_eofSent) return;
		
		if (_avlOutputBuf != -1) return;
		
		_eof = true;
	}
	
	/**
	 * One drain step: it tries to queue EOF, then renders one held output if it is due. The
	 * decoder is released, and true returned, only when no output buffer is held after that step.
	 * On false the caller keeps its item and retries.
	 */
	private boolean flushDec() {
		if (_dec == null) return true;
		
		sendEofToDec();
		
		dequeueFrame();

		if (_avlOutputBuf == -1) {
			releaseDec();
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the item into a free input buffer. Returns false when no buffer is free, which sets
	 * _inputDrain, or when decoding failed, which releases the decoder.
	 */
	private boolean deliverFrame(DataItem item)
	{
		if (_dec == null) return false;
		
		int index;
		try
		{
			index = _dec.dequeueInputBuffer(0);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			releaseDec();
			return false;
		}

		if (index < 0)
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
			ByteBuffer buf = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				buf = _dec.getInputBuffer(index);
			}
			else 
			{
				ByteBuffer[] bufs = _dec.getInputBuffers();
				buf = bufs[index];
			}
			
			buf.put(item.data, 0, item.size);
			
			// coded pictures
			if (item.type == 4 || item.type == 5)
			{
				// Item pts is scaled by 1000 into MediaCodec microseconds: pts 40 becomes 40000.
				long pts = ((long)item.pts) * 1000;
				_vTimeQueue.enqueue(pts);
				_dec.queueInputBuffer(index, 0, item.size, pts, 0);
			}
			// codec configuration data
			else if(item.type == 2 ||
					item.type == 3)
			{
				// Config data carries no timestamp, so nothing is enqueued in the time queue for
				// it.
				_dec.queueInputBuffer(index, 0, item.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			}
			return true;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			releaseDec();
		}
		return false;
	}

	private boolean dequeueFrame()
	{
		if (_dec == null) return false;

		if (_avlOutputBuf == -1) {
			int res = -1;
			try {
				res = _dec.dequeueOutputBuffer(_videoInfo, 0);
				// The displayed size is enlarged along one axis by the sample aspect ratio. For
				// 1440x1080 with sar 4/3, h = 1080*3/4 = 810 < 1080, so width becomes 1440*4/3 =
				// 1920. With sar 3/4, h = 1440, so height becomes 1440.
				if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat df = _dec.getOutputFormat();
					_width = df.getInteger(MediaFormat.KEY_WIDTH);
					_height = df.getInteger(MediaFormat.KEY_HEIGHT);
					if (_sarNum != 0 && _sarDen != 0 && _width != 0) {
						int h = _height * _sarDen / _sarNum;
						if (h < _height) {
							_width = _width * _sarNum / _sarDen;
						} else {
							_height = h;
						}
					}
					_ctl.notifyVideoInfo(_width, _height, _sarNum, _sarDen);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				releaseDec();
			}
			
			_inputDrain = false;
			if (res >= 0) {
				_avlOutputBuf = res;
				// A usable decoder timestamp is passed to dequeueFrom. Otherwise the next queued
				// input time is used, then the last output time, then 0.
				if (_videoInfo.presentationTimeUs != 0 && _videoInfo.presentationTimeUs != TimeQueue.INVALID_TIME) {
					_vTimeQueue.dequeueFrom(_videoInfo.presentationTimeUs);
				} else {
					long time = _vTimeQueue.dequeue();
					if(time != TimeQueue.INVALID_TIME || (time = _vTimeQueue.getLastOutputTime()) != TimeQueue.INVALID_TIME) {
					} else {
						time = 0;
					}
					_videoInfo.presentationTimeUs = time;
				}
			}
		}
		
		if (_avlOutputBuf == -1) return false;
		
		long syncTime = _ctl.getSyncTime();
		boolean render = false;

		// Once a frame has been shown, a frame ahead of the clock by at most 10 s is held for a
		// later pass. With the clock at 1,000,000 and pts at 1,040,000, the frame waits. Late
		// frames render at once, and so do frames more than 10 s away, which also move the clock
		// to their pts. The first frame always renders.
		if (_firstFrameRendered 
			&& syncTime != -1L 
			&& syncTime < _videoInfo.presentationTimeUs 
			&& Math.abs(_videoInfo.presentationTimeUs - syncTime) <= 10000000L) {
			render = false;
		} else {
			if (syncTime != -1L && Math.abs(_videoInfo.presentationTimeUs - syncTime) <= 10000000L) {
				_ctl.setSyncTime(syncTime);
			} else {
				_ctl.setSyncTime(_videoInfo.presentationTimeUs);
			}
			_firstFrameRendered = true;
			_time = _videoInfo.presentationTimeUs;
			render = true;
		}

		if (render) {
			try {
				// Passing true sends the buffer to the Surface configured on the decoder.
				_dec.releaseOutputBuffer(_avlOutputBuf, true);
				_inputDrain = false;
				_avlOutputBuf = -1;
				return true;
			} catch (Throwable e) {
				e.printStackTrace();
				releaseDec();
			}
		}
		return false;
	}
	
	/**
	 * From Lollipop on, the platform is first asked for a decoder matching the full format.
	 * Otherwise the codec list is scanned in order, skipping encoders and the two named software
	 * decoders. The first codec whose supported types include the mime is returned, and
	 * IOException is thrown when none matches.
	 */
	private MediaCodec createProperCodec(MediaFormat mf) throws IOException
	{
		String mime = mf.getString(MediaFormat.KEY_MIME);
		int codecCount = 0;
		boolean useNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		MediaCodecInfo[] infos = null;
		if (useNewApi)
		{
			MediaCodecList l = new MediaCodecList(MediaCodecList.ALL_CODECS);
			String codecName = l.findDecoderForFormat(mf);
			if (codecName != null) 
			{
				return MediaCodec.createByCodecName(codecName);
			}
			infos = l.getCodecInfos();
			codecCount = infos.length;
		}
		else
		{
			codecCount = MediaCodecList.getCodecCount();
		}
		
		for (int i = 0; i < codecCount ; i += 1) 
		{
			MediaCodecInfo ci = null;
			if (useNewApi)
			{
				ci = infos[i];
			}
			else
			{
				ci = MediaCodecList.getCodecInfoAt(i);
			}
			if (!ci.isEncoder()) 
			{
				String name = ci.getName();
				if (name.equals("OMX.google.h264.decoder") || name.equals("OMX.google.hevc.decoder")) 
				{
					//Ignore software codecs
					continue;
				}
				String[] types = ci.getSupportedTypes();
				if (types != null)
				{
					for (int j = 0; j < types.length; j += 1) 
					{
						if (mime.equals(types[j])) 
						{
							Log.v("VideoTrackPlayer", "Found codec: " + ci.getName());
							return MediaCodec.createByCodecName(ci.getName());
						}
					}
				}
			}
		}
		
		throw new IOException("No codec to handle this mime");
	}
	
	/**
	 * Splits the header at 00 00 01 or 00 00 00 01 start codes. Each NAL unit runs, start code
	 * included, to the next start code or the end. Type 7 units are SPS, for example header byte
	 * 0x67 & 0x1F = 7, and go to cs0. Type 8 units are PPS (0x68) and go to cs1. Returns true only
	 * when both are found.
	 */
	private boolean parseAVCSPSPPS()
	{
		if (_header == null || _format == null) return false;

		int pos = 0;
		int last = -1;
		int nal_header = -1;
		
		int len = _header.size;

		ByteBuffer sps = null,pps = null;
		
		for(;pos < len; pos += 1)
		{
			int remain = len - pos;
			if (!(
				_header.data[pos] == 0
				&&
				remain >= 5
				&&
				(
					(_header.data[pos+1] == 0 && _header.data[pos+2] == 1)
					||
					(_header.data[pos+1] == 0 && _header.data[pos+2] == 0 && _header.data[pos+3] == 1)
				) 
			)) continue;

			// The NAL header byte follows a 4-byte or a 3-byte start code.
			int next_nal_header = pos + (_header.data[pos + 1] == 0 && _header.data[pos + 2] == 0 && _header.data[pos + 3] == 1 ? 4 : 3);
			if (last != -1)
			{
				if ((_header.data[nal_header] & 0x1F) == 7)
				{
					// Each buffer is sized to the whole header, so repeated units of one type are
					// appended without overflow.
					if (sps == null) sps = ByteBuffer.allocate(_header.size);
					sps.put(_header.data, last, pos - last);
				}
				else if((_header.data[nal_header] & 0x1F) == 8)
				{
					if (pps == null) pps = ByteBuffer.allocate(_header.size);
					pps.put(_header.data, last, pos - last);
				}
			}

			nal_header = next_nal_header;

			last = pos;
			// The loop increment then moves one further, past the NAL header byte.
			pos = next_nal_header;
		}

		// The last unit found runs to the end of the header.
		if (last != -1)
		{
			if ((_header.data[nal_header] & 0x1F) == 7)
			{
				if (sps == null) sps = ByteBuffer.allocate(_header.size);
				sps.put(_header.data, last, len - last);
				_format.setByteBuffer("cs0", sps);
			}
			else if((_header.data[nal_header] & 0x1F) == 8)
			{
				if (pps == null) pps = ByteBuffer.allocate(_header.size);
				pps.put(_header.data, last, len - last);
			}
		}

		if (sps == null || pps == null) return false;
		_format.setByteBuffer("cs0", sps);
		_format.setByteBuffer("cs1", pps);
		return true;
	}

	/**
	 * Only AVC headers are parsed. When both parameter sets land in the format, the header counts
	 * as sent and is not queued as config.
	 */
	private void _fillCS0CS1()
	{
		if(_format == null || _header == null) return;

		String mime = _format.getString(MediaFormat.KEY_MIME);
		if (mime == null) return;
		
		if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC))
		{
			_headerSent = parseAVCSPSPPS();
		}
	}
	
	/**
	 * Handles the item at the head of the queue and returns true when progress was made. An item
	 * that cannot be handled yet stays at the head and is retried.
	 */
	private boolean enqueueFrame()
	{
		if(_frames.isEmpty())
		{
			_srcEmpty = true;

			if (_eof) return false;

			// EOF is sent once; while no input buffer is free, the attempt is repeated on later
			// passes.
			if(_srcEof && !_eofSent)
			{
				if(_dec != null && sendEofToDec())
				{
					_eofSent = true;
				}
				// With no decoder there is nothing to flush, so EOF counts as sent and checkEof
				// can finish.
				if(_dec == null)
				{
					_eofSent = true;
				}
			}
			
			// After the source ends, empty passes keep draining output frames.
			if(_srcEof) return dequeueFrame();
			return false;
		}
		
		DataItem c = _frames.get(0);
		
		switch(c.type)
		{
			// video info (JSON)
			case 0:
			{
				// The old decoder must be fully drained and released before the format changes.
				if (!flushDec()) return false;

				String jscfg = new String(c.data, 0, c.size);
				String mime = "";
				int w = 0;
				int h = 0;
				try {
					JSONObject obj = new JSONObject(jscfg);
					mime = obj.getString("mime");
					w = obj.getInt("width");
					h = obj.getInt("height");
					_sarNum = obj.optInt("sarNum", 0);
					_sarDen = obj.optInt("sarDen", 0);
					Log.v("P2PSMediaPlayer", "video info, size=" + w + "x" + h + ", sar=" + _sarNum + "/" + _sarDen);
					// Width is rounded up to a multiple of 16: 1366 becomes 1366 + 16 - 6 = 1376.
					if (w != 0 && h != 0 && w % 16 != 0) {
						w += 16 - w % 16;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// A missing size, or JSON that failed to parse, falls back to 1280x720.
				boolean defaultSize = (w == 0 || h == 0);
				if (defaultSize) {
					w = 1280;
					h = 720;
				}

				// Any other mime leaves the earlier format in place.
				if (mime.equals("video/h264")){
					try {
						_format = new MediaFormat();
						_format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
						// Max input size is one byte per pixel: 1280*720 = 921600.
						_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, w * h);
						_format.setInteger(MediaFormat.KEY_WIDTH, w);
						_format.setInteger(MediaFormat.KEY_HEIGHT, h);
					}
					catch(Throwable t) {
						t.printStackTrace();
						releaseDec();
					}
				}
				else if(mime.equals("video/h265")) {
					try {
						_format = new MediaFormat();
						_format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
						_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, w * h);
						_format.setInteger(MediaFormat.KEY_WIDTH, w);
						_format.setInteger(MediaFormat.KEY_HEIGHT, h);
					}
					catch(Throwable t) {
						t.printStackTrace();
						releaseDec();
					}

				}
				_frames.remove(0);
				_ctl.freeFrame(c);
				return true;
			}
			// codec header
			case 2:
			{
				// Headers that arrive before any format are dropped.
				if (_format == null)
				{
					_frames.remove(0);
					_ctl.freeFrame(c);
					return false;
				}
				
				// A different header forces a drain and release, so a new decoder receives it. The
				// item itself moves into _header instead of being freed.
				if (!sameDataItem(_header, c))
				{
					if (!flushDec()) return false;
					
					//We have to recreate decoder when changing H264 SS bitstream.
					if (_header != null)
					{
						_ctl.freeFrame(_header);
					}
					
					_frames.remove(0);
					_header = c;
					return true;
				}
				else
				{
					_ctl.freeFrame(c);
					_frames.remove(0);
					return true;
				}
			}
			// coded picture
			case 4:
			{
				// Pictures that arrive before any format are dropped. Otherwise the decoder is
				// created here, drawing onto the current Surface.
				if (_format == null)
				{
					_frames.remove(0);
					_ctl.freeFrame(c);
					return false;
				}
				
				if (_dec == null)
				{
					try {
						_dec = MediaCodec.createDecoderByType(_format.getString(MediaFormat.KEY_MIME));
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						{
							Log.v("P2PSMediaPlayer", "Using video decoder: " + _dec.getName());
						}
						
						_dec.configure(_format, _sf, null, 0);
						_dec.start();
					} 
					catch(Throwable t)
					{
						t.printStackTrace();
						releaseDec();
					}
				}
				if (_dec == null)
				{
					_ctl.freeFrame(c);
					_frames.remove(0);
					return false;
				}
				
				// With no header stored, there is nothing to send first.
				if (!(_headerSent || _header != null))
				{
					_headerSent = true;
				}
				
				// The header is queued as config ahead of the first picture. With no free input
				// buffer the picture waits at the head of the queue.
				if (!_headerSent)
				{
					if (!deliverFrame(_header))
					{
						return false;
					}
					_headerSent = true;
				}
				
				if (!deliverFrame(c))
				{
					return false;
				}
				
				_ctl.freeFrame(c);
				_frames.remove(0);
				
				return true;
			}
		}
		
		// Any other item type is freed and removed.
		_ctl.freeFrame(c);
		_frames.remove(0);
		return true;
	}

	public VideoTrackPlayer(IAVPlayerCtl ctl)
	{ 
		_videoInfo = new MediaCodec.BufferInfo();
		_vTimeQueue = new TimeQueue();
		_frames = new LinkedList<DataItem>();
		_time = -1;
		_lock = new ReentrantLock();
		_ctl = ctl;
		_srcEmpty = true;
	}

	/**
	 * Raises thread priority, then loops. While paused after the first frame, it only sleeps.
	 * Otherwise, under the lock, it feeds one item unless input is drained, tries output when that
	 * made no progress, and checks for EOF. It sleeps 5 ms unless the queue is non-empty and
	 * progress was made. close and notifySyncTimeChanged interrupt the sleep.
	 */
	public void run()
	{
		try
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		for(;;)
		{
			if (_pause && !_quit && _firstFrameRendered) 
			{
				try
				{
					Thread.sleep(5);
				}
				catch(InterruptedException e){}
			}
			else 
			{
				if (_quit)
				{
					break;
				}

				boolean adv = false;
				_lock.lock();
				if (!_inputDrain)
				{
					if(enqueueFrame())
					{
						adv = true;
					}
				}

				if (!adv && dequeueFrame()) 
				{
					adv = true;
				}

				checkEof();

				_lock.unlock();

				if (!_srcEmpty && adv) 
				{
					continue;
				}

				try
				{
					Thread.sleep(5);
				}
				catch(InterruptedException e){}
			}
		}
		super.run();
	}

	/**
	 * Span of dts from the first to the last queued item, or 0 when the queue is empty or the span
	 * is negative: dts 1000 and 1400 give 400.
	 */
	public int getBufferLength() {
		_lock.lock();
		try {
			if (_frames.size() < 1) return 0;
			
			int time = _frames.get(_frames.size() - 1).dts - _frames.get(0).dts;
			if (time < 0) return 0;
			
			return time;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * A new Surface releases the decoder, so the next picture builds one that renders to it.
	 */
	public void setSurface(Surface sf)
	{
		_lock.lock();
		try {
			if (_sf == sf) return;
			_sf = sf;
			releaseDec();
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Lock-free flag; the run loop honours it only after the first frame has rendered.
	 */
	public void pause(boolean ps)
	{
		_pause = ps;
	}

	/**
	 * Takes ownership of c. c is freed at once while quitting, at eof, or after the source has
	 * ended. Null marks the end of the source.
	 */
	public void pushFrame(DataItem c) {
		_lock.lock();
		try {
			if (_quit)
			{
				if (c != null)
				{
					_ctl.freeFrame(c);
				}
				return;
			}
			
			if (_eof)
			{
				if (c != null)
				{
					_ctl.freeFrame(c);
				}
				return;
			}

			if( _srcEof && c != null)
			{
				_ctl.freeFrame(c);
				return;
			}

			if( c == null)
			{
				_srcEof = true;
				return;
			}

			_srcEmpty = false;
			_frames.add(c);
		} finally {
			_lock.unlock();
		}
	}
	
	public boolean eof() {
		return _eof;
	}

	public long getTime()
	{
		return _time;
	}
	
	public void start()
	{
		super.start();
	}

	/**
	 * Setting _quit under the lock makes a second close return early. The interrupt wakes the
	 * loop's sleep, and join waits for the loop to exit before cleanup. After this the controller
	 * reference is null, so no further calls should be made.
	 */
	public void close()
	{
		{
			_lock.lock();
			try {
				if (_quit) return;
				_quit = true;
			} finally {
				_lock.unlock();
			}
		}

		interrupt();
		try {
			join();
		} catch (InterruptedException e) {}

		_lock.lock();
		try {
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
			
			_ctl = null;
		} finally {
			_lock.unlock();
		}
	}


	@Override
	public void notifySyncTimeChanged() {
		// With input drained and no output held, no frame's render choice depends on the clock, so
		// the loop is not woken.
		if (_inputDrain && _avlOutputBuf == -1) return;
		
		try
		{
			interrupt();
		}
		catch(Throwable t) {}
	}
}
