/*
 * Stand-in for the native streaming engine (libp2psclient) behind zensaren.P2PSClient, as a
 * Robolectric shadow of its native methods. It keeps the play list it is given and the
 * play/pause/seek state, is ready once a file is added and answers port() with a port on
 * 127.0.0.1 that was free when the session opened; it sends no media, and reports an error for
 * a current file added with an empty URL. Compiled only for tests and the launcher.
 */
package zensaren;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(P2PSClient.class)
public class ShadowP2PSClient
{
	// each {url, streamer, opts, start, duration, type}, as P2PSPlayer.addFile gives them
	private final List<Object[]> _files = new ArrayList<Object[]>();
	private int _port, _seekTime;
	private double _timeCode;
	private boolean _playing;

	@Implementation
	public boolean open(Object ctx, P2PSManager manager, String mode)
	{
		_port = ShadowP2PSManager.freePort();
		return true;
	}

	@Implementation
	public void close()
	{
		_files.clear();
		_port = 0;
		_playing = false;
	}

	@Implementation
	public String getCurrentPlayVsid()
	{
		return _files.isEmpty() ? null : (String) _files.get(0)[0];
	}

	/**
	 * pos -1 (or out of range) appends, else inserts at pos.
	 */
	@Implementation
	public boolean addFile(String url, String streamer, String opts, int start, int duration, int pos, int type)
	{
		Object[] file = new Object[] { url, streamer, opts, start, duration, type };
		if (pos < 0 || pos > _files.size())
			_files.add(file);
		else
			_files.add(pos, file);
		return true;
	}

	@Implementation
	public String getStatus()
	{
		return "files: " + _files.size() + (_playing ? ", playing" : ", paused") + ", time: " + _seekTime;
	}

	@Implementation
	public int port()
	{
		return _port;
	}

	/**
	 * The duration the current file was added with; 0 when it has none (live).
	 */
	@Implementation
	public int duration()
	{
		return _files.isEmpty() ? 0 : Math.max(0, (Integer) _files.get(0)[4]);
	}

	@Implementation
	public boolean seekByTimeCode(double time, boolean seekOrPause, boolean start, boolean changePos)
	{
		_timeCode = time;
		_seekTime = 0;
		return ready();
	}

	@Implementation
	public boolean seek(int time)
	{
		_seekTime = time;
		return ready();
	}

	@Implementation
	public boolean seekToKeyFrame(int time)
	{
		return seek(time);
	}

	@Implementation
	public void play()
	{
		_playing = true;
	}

	@Implementation
	public void pause()
	{
		_playing = false;
	}

	@Implementation
	public boolean ready()
	{
		return !_files.isEmpty();
	}

	@Implementation
	public boolean stopped()
	{
		return _files.isEmpty();
	}

	@Implementation
	public boolean isLive()
	{
		return ready() && duration() == 0;
	}

	@Implementation
	public boolean noSignal()
	{
		return false;
	}

	@Implementation
	public int fileCount()
	{
		return _files.size();
	}

	@Implementation
	public boolean fileReady(int index)
	{
		return index >= 0 && index < _files.size();
	}

	@Implementation
	public boolean removeFile(int index)
	{
		if (!fileReady(index))
			return false;
		_files.remove(index);
		return true;
	}

	@Implementation
	public int inTimeShiftMode()
	{
		return 0;
	}

	/**
	 * The player's position counts from the last seek.
	 */
	@Implementation
	public int getOutSidePlayerStreamTime(int pos)
	{
		return _seekTime + pos;
	}

	@Implementation
	public double getOutSidePlayerTimeCode(int pos)
	{
		return _timeCode + (_seekTime + pos) / 1000.0;
	}

	@Implementation
	public boolean error()
	{
		return ready() && "".equals(_files.get(0)[0]);
	}

	/**
	 * Sends no media.
	 */
	@Implementation
	public int getRaw(List<P2PSClient.DataItem> items, int waitMsec)
	{
		return 0;
	}

	@Implementation
	public boolean bufferring()
	{
		return false;
	}

	@Implementation
	public void clear()
	{
		_files.clear();
	}

	@Implementation
	public boolean getFileTimeInfo(int index, FileTimeInfo info)
	{
		return fileReady(index);
	}
}
