/*
 * Stand-in for the native streaming engine (libp2psclient) behind zensaren.P2PSManager, as a
 * Robolectric shadow of its native methods. It keeps its config, cache roots and downloads and
 * answers from them: createDownload queues "download created" (carrying the event_id of its
 * options) and "file list changed"; while downloads are allowed each pulling round moves every
 * unfinished download 25 percent on (a progress event, at 100 a finished and a file list event).
 * No network, no media. Compiled only for tests and the launcher.
 */
package zensaren;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import welbetor.Interfaces;

@Implements(P2PSManager.class)
public class ShadowP2PSManager
{
	private JSONObject _config;
	private final TreeSet<String> _roots = new TreeSet<String>();
	// vsid -> {"vsid", "url", "type", "percent"}
	private final Map<String, JSONObject> _downloads = new LinkedHashMap<String, JSONObject>();
	// each {eventCode, eventId, vsid}
	private final LinkedList<Object[]> _events = new LinkedList<Object[]>();
	private boolean _eventsQueue, _allowDownload, _allowP2P, _stepped;
	private int _maxDownloads, _proxyPort;

	/** A port on 127.0.0.1 that was free a moment ago; 0 if none could be had. */
	static int freePort()
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	@Implementation
	public static int getAudioOutputLatency(int performance)
	{
		return 0;
	}

	@Implementation
	public boolean open(String config)
	{
		try
		{
			_config = new JSONObject(config);
		}
		catch (JSONException e)
		{
			return false;
		}
		for (String root : _config.optString("cache_root").split("\\|"))
		{
			if (!root.equals(""))
				_roots.add(root);
		}
		_allowP2P = _config.optBoolean("allow_p2p");
		JSONObject proxy = _config.optJSONObject("proxy");
		_proxyPort = proxy != null && proxy.optBoolean("enable") ? freePort() : 0;
		return true;
	}

	@Implementation
	public void close()
	{
		_config = null;
		_roots.clear();
		_downloads.clear();
		_events.clear();
		_proxyPort = 0;
	}

	private void _queue(int code, String id, String vsid)
	{
		if (_eventsQueue)
			_events.add(new Object[] { code, id, vsid });
	}

	@Implementation
	public boolean createDownload(String vsid, String url, String eventOptions, int urlKind, int dataKind)
	{
		String eventId = "";
		try
		{
			if (eventOptions != null && !eventOptions.equals(""))
				eventId = new JSONObject(eventOptions).optString("event_id");
			_downloads.put(vsid, new JSONObject().put("vsid", vsid).put("url", url).put("type", dataKind).put("percent", 0));
		}
		catch (JSONException e)
		{
			return false;
		}
		_queue(P2PSManager.evFileCreateDownloadOK, eventId, vsid);
		_queue(P2PSManager.evFileListChanged, "", getFiles());
		return true;
	}

	@Implementation
	public boolean setDownloadType(String vsid, int type, boolean onTop, String playVsid)
	{
		JSONObject d = _downloads.get(vsid);
		if (d == null)
			return false;
		try
		{
			d.put("type", type);
		}
		catch (JSONException e)
		{
			return false;
		}
		return true;
	}

	@Implementation
	public boolean removeFile(String vsid)
	{
		if (_downloads.remove(vsid) == null)
			return false;
		_queue(P2PSManager.evFileListChanged, "", getFiles());
		return true;
	}

	@Implementation
	public String getFiles()
	{
		return new JSONArray(_downloads.values()).toString();
	}

	@Implementation
	public String getCacheRoots()
	{
		return new JSONArray(_roots).toString();
	}

	@Implementation
	public String getFileInfo(String vsid)
	{
		JSONObject d = _downloads.get(vsid);
		return d == null ? null : d.toString();
	}

	@Implementation
	public boolean addCacheRoot(String path, boolean fallback)
	{
		return _roots.add(path);
	}

	@Implementation
	public boolean removeCacheRoot(String path, boolean clean)
	{
		return _roots.remove(path);
	}

	@Implementation
	public boolean existsFile(String vsid)
	{
		return _downloads.containsKey(vsid);
	}

	@Implementation
	public void setMaxDownload(int count)
	{
		_maxDownloads = count;
	}

	@Implementation
	public int getMaxDownloads()
	{
		return _maxDownloads;
	}

	@Implementation
	public int getProxyPort()
	{
		return _proxyPort;
	}

	/**
	 * Hands out the queued events in order. The first call of a pulling round (after the last one
	 * that found nothing) first moves the allowed downloads on.
	 */
	@Implementation
	public boolean pullEvent(P2PSManager.P2PSMgrEventInfo evInfo)
	{
		if (_events.isEmpty() && !_stepped)
		{
			_stepped = true;
			if (_allowDownload)
			{
				for (JSONObject d : _downloads.values())
				{
					int percent = d.optInt("percent");
					if (percent >= 100)
						continue;
					String vsid = d.optString("vsid");
					try
					{
						d.put("percent", percent + 25);
					}
					catch (JSONException e)
					{
						continue;
					}
					_queue(P2PSManager.evFileDownloadProgress, "", vsid);
					if (percent + 25 >= 100)
					{
						_queue(P2PSManager.evFileDownloadFinished, "", vsid);
						_queue(P2PSManager.evFileListChanged, "", getFiles());
					}
				}
			}
		}
		Object[] ev = _events.poll();
		if (ev == null)
		{
			_stepped = false;
			return false;
		}
		evInfo.eventCode = (Integer) ev[0];
		evInfo.eventId = (String) ev[1];
		evInfo.vsid = (String) ev[2];
		return true;
	}

	@Implementation
	public void enableEventsQueue(boolean enable)
	{
		_eventsQueue = enable;
		if (!enable)
			_events.clear();
	}

	@Implementation
	public void allowDownload(boolean allow)
	{
		_allowDownload = allow;
	}

	@Implementation
	public void setAllowP2P(boolean allow)
	{
		_allowP2P = allow;
	}

	/**
	 * Fetches nothing: answers as the service does when it has no manager.
	 */
	@Implementation
	public void readHttpRtmfpFile(String url, String host, String vsid, Interfaces.OnHttpResponse response)
	{
		response.onData(true, false, null);
	}

	@Implementation
	public boolean cacheSpaceTooSmall()
	{
		return false;
	}
}
