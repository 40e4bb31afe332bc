/*
 * Runs a bound Android service that owns one P2PSManager for its whole life and at most one
 * playback session at a time. onCreate opens the manager with a JSON configuration built from
 * SharedPreferences, and onDestroy closes it. beginPlay creates the session as a P2PSClient, plus
 * a P2PSMediaPlayer in "raw" mode, and endPlay tears it down. Remote callers reach every operation
 * through an AIDL stub that forwards to service methods, and nearly all of those synchronize on
 * the service instance. A main-thread Handler polls manager events every 500 ms while pulling is
 * enabled and relays player messages to remote listeners. Download permission is recomputed from
 * stored settings, the bind count, a background flag and the active network type.
 */
package welbetor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.FileTimeInfo;
import zensaren.P2PSClient;
import zensaren.P2PSManager;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpResponse;
import welbetor.aidl.OnVideoSizeChangedListener;

/**
 * Nearly all mutable state below is read and written while holding the service's own monitor,
 * because binder calls arrive on binder threads while handler messages and the connectivity
 * broadcast run on the main thread.
 */
public class P2PSService extends Service {
	/**
	 * onBind hands this single stub instance back to every binding, so all clients share one
	 * session and one set of listeners.
	 */
	private IP2PSRemote.Stub _intfPlay;
	private P2PSClient _client;
	private P2PSMediaPlayer _player;
	private P2PSManager _mgr;
	/**
	 * Raised in onBind and lowered in onUnbind; zero means no client is bound, and when background
	 * downloading is disabled that alone blocks downloads in updateAllowDownload.
	 */
	private int _appRefCount = 0;
	private Handler _handler;
	/**
	 * Kept so that a raw player created later in beginPlay receives the most recent surface passed
	 * to setSurface.
	 */
	private Surface _surface;
	static final String TAG = "P2PSService";
	private BroadcastReceiver _networkChangedReceiver;
	/**
	 * The user preference stored under "allow_p2p", which defaults to true. The manager never gets
	 * it directly; it always receives it ANDed with "network is not expensive".
	 */
	private boolean _allowP2P = false;
	/**
	 * Starts true and is forced back to true when the last client unbinds. Only setBackground sets
	 * it to false.
	 */
	private boolean _isBackground = true;
	/**
	 * Holds the last value computed by updateAllowDownload, so remote callers can read the
	 * effective permission without recomputing it.
	 */
	private boolean _currentAllowDownload = false;

	/**
	 * Returns true only when an active network exists and its type is neither Ethernet nor Wi-Fi,
	 * for example mobile data. When there is no active network, or the lookup throws, it returns
	 * false, so P2P is not suppressed and download mode 1 is not blocked in that case.
	 */
	private boolean isExpensiveNetwork()
	{
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		int type = ConnectivityManager.TYPE_WIFI;
		
		try
		{
			NetworkInfo network = connMgr.getActiveNetworkInfo();
			
			if (network == null)
			return false;
			
			type = network.getType();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return type != ConnectivityManager.TYPE_ETHERNET
		&& type != ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * Copies the stored set into a new TreeSet because the set returned by getStringSet must not
	 * be modified in place. Adding a path already present, or removing one that is absent, leaves
	 * the set unchanged. commit writes to disk synchronously before returning.
	 */
	private void saveCacheRoot(String path, boolean addRemove)
	{
		SharedPreferences pref = this.getSharedPreferences("P2PSService", Context.MODE_PRIVATE);
		Set<String> cache = new TreeSet<String>(pref.getStringSet("cache_root", new TreeSet<String>()));
		
		if (addRemove)
			cache.add(path);
		else
			cache.remove(path);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putStringSet("cache_root", cache);
		editor.commit();
	}
	
	/**
	 * Guards the pull loop: _startPullEvents returns early while this is true, and _pullEvents
	 * reschedules itself only while it stays true.
	 */
	private boolean _eventPullerStarted = false;
	
    @Override
    public void onCreate() {
		super.onCreate();

    	// The no-argument Handler binds to the looper of the thread running onCreate, which is the
    	// main thread, so every message below is handled there. MSG_PULL_EVENT is sent by this
    	// class; the other codes come from the P2PSMediaPlayer that beginPlay gives this handler.
    	_handler = new Handler() {
			   public void handleMessage(Message msg) {
				   if (msg.what == MSG_PULL_EVENT)
				   {
					   _pullEvents();
				   }
				   else if (msg.what == P2PSMediaPlayer.MSG_VIDEO_SIZE)
				   {
					   _handleVideoSize();
				   }
				   else if (msg.what == P2PSMediaPlayer.MSG_BUFFER_UPDATE)
				   {
					   _handleBufferUpdate(msg.arg1);
				   }
				   else if (msg.what == P2PSMediaPlayer.MSG_BUFFERR_FINISH)
				   {
					   // A finished buffer is reported to the listener as exactly 100 percent.
					   _handleBufferUpdate(100);
				   }
			   }
			};
			
		// On each connectivity change, recomputes download permission (mode 1 depends on the
		// network type) and pushes the P2P flag again, because the expensive-network test may have
		// changed. The lock keeps this consistent with binder calls that run concurrently.
		_networkChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
				{
					synchronized(P2PSService.this)
					{
						updateAllowDownload();
						P2PSManager mgr = _mgr;
						
						// _mgr becomes null after onDestroy, so a late broadcast only refreshes
						// the cached download flag.
						if (mgr == null)
							return;
						
						mgr.setAllowP2P(_allowP2P && !isExpensiveNetwork());
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(_networkChangedReceiver, intentFilter);
		
		// Settings are read before the manager is created because they feed its opening
		// configuration.
		SharedPreferences pref = this.getSharedPreferences("P2PSService", Context.MODE_PRIVATE);
		Set<String> userCacheRoots = pref.getStringSet("cache_root", null);
		_allowP2P = pref.getBoolean("allow_p2p", true);
		
		Log.v(TAG, "Service creating");

		_mgr = new P2PSManager();
		JSONObject obj = new JSONObject();
		
		// Saved roots are joined with "|" in iteration order, so {"/a", "/b"} becomes "/a|/b".
		// When no roots are saved, the "cache_root" key is left out of the configuration entirely.
		if (userCacheRoots != null && userCacheRoots.size() != 0)
		{
			String cacheRoots = null;
			
			for (String path : userCacheRoots)
			{
				if (cacheRoots == null)
				{
					cacheRoots = path;
				}
				else
				{
					cacheRoots = cacheRoots + "|" + path;
				}
			}
			
			try {
				obj.put("cache_root", cacheRoots);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Limits fall back to 256 pull requests and 32 files when the preferences hold no
			// values for them.
			int max_p2p_pull_requests = pref.getInt("max_p2p_pull_requests", 256);
			obj.put("max_p2p_pull_requests", max_p2p_pull_requests);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			int max_p2p_files = pref.getInt("max_p2p_files", 32);
			obj.put("max_p2p_files", max_p2p_files);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The initial P2P setting applies the same rule as later updates: the preference must
			// be on and the network must not be expensive.
			obj.put("allow_p2p", _allowP2P && !isExpensiveNetwork());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// With the defaults and two saved roots, the string sent to the manager looks like
		// {"cache_root":"/a|/b","max_p2p_pull_requests":256,"max_p2p_files":32,"allow_p2p":true,"proxy":{"enable":true}}.
		JSONObject config = new JSONObject();
		try {
			config.put("enable", true);
			obj.put("proxy", config);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The manager is opened once here and closed only in onDestroy. Every service method
		// checks it for null to cover the time after that.
		_mgr.open(obj.toString());
		
		// Each stub method forwards to the service method of the same name, and those methods take
		// the service lock themselves. The listener setters only store remote callbacks, which the
		// main-thread handler later invokes.
		_intfPlay = new IP2PSRemote.Stub() {

			@Override
			public boolean beginPlay(String mode) throws RemoteException {
				return P2PSService.this.beginPlay(mode);
			}

			@Override
			public boolean addFile(String url, String streamer, String opts,
					int start, int duration, int pos,
					int type) throws RemoteException {
				return P2PSService.this.addFile(url, streamer, opts, start, duration, pos, type);
			}

			@Override
			public boolean stopped() throws RemoteException {
				return P2PSService.this.stopped();
			}

			@Override
			public String getStatus() throws RemoteException {
				return P2PSService.this.getStatus();
			}

			@Override
			public boolean seek(int ms) throws RemoteException {
				return P2PSService.this.seek(ms);
			}
			
			@Override
			public boolean seekToKeyFrame(int ms) throws RemoteException {
				return P2PSService.this.seekToKeyFrame(ms);
			}
			
			@Override
			public boolean seekByTimeCode(double timeCode, boolean now,
					boolean preview, boolean exactly) throws RemoteException {
				return P2PSService.this.seekByTimeCode(timeCode, now, preview, exactly);
			}
			
			@Override
			public FileTimeInfo getFileTimeInfo(int id) throws RemoteException {
				return P2PSService.this.getFileTimeInfo(id);
			}

			@Override
			public boolean isLive() throws RemoteException {
				return P2PSService.this.isLive();
			}

			@Override
			public void pause() throws RemoteException {
				P2PSService.this.pause();
			}

			@Override
			public void play() throws RemoteException {
				P2PSService.this.play();
			}

			@Override
			public int duration() throws RemoteException {
				return P2PSService.this.duration();
			}

			@Override
			public boolean ready() throws RemoteException {
				return P2PSService.this.ready();
			}

			@Override
			public boolean error() throws RemoteException {
				return P2PSService.this.error();
			}

			@Override
			public int port() throws RemoteException {
				return P2PSService.this.port();
			}

			@Override
			public boolean noSignal() throws RemoteException {
				return P2PSService.this.noSignal();
			}

			@Override
			public double getOutSidePlayerTimeCode(int pos) throws RemoteException {
				return P2PSService.this.getOutSidePlayerTimeCode(pos);
			}

			@Override
			public int getOutSidePlayerStreamTime(int pos) throws RemoteException {
				return P2PSService.this.getOutSidePlayerStreamTime(pos);
			}

			@Override
			public int inTimeShiftMode() throws RemoteException {
				return P2PSService.this.inTimeShiftMode();
			}
			
			@Override
			public boolean removeFile(int id) throws RemoteException {
				return P2PSService.this.removeFile(id);
			}

			@Override
			public void clear() throws RemoteException {
				P2PSService.this.clear();
			}

			@Override
			public int fileCount() throws RemoteException {
				return P2PSService.this.fileCount();
			}

			@Override
			public boolean fileReady(int id) throws RemoteException {
				return P2PSService.this.fileReady(id);
			}

			@Override
			public void endPlay() throws RemoteException {
				P2PSService.this.endPlay();
			}

			@Override
			public boolean bufferring() throws RemoteException {
				return P2PSService.this.bufferring();
			}

			@Override
			public boolean usingRaw() throws RemoteException {
				return P2PSService.this.usingRaw();
			}

			@Override
			public void setSurface(Surface surface) throws RemoteException {
				P2PSService.this.setSurface(surface);
			}

			@Override
			public boolean isEof() throws RemoteException {
				return P2PSService.this.isEof();
			}

			@Override
			public int getRawTime() throws RemoteException {
				return P2PSService.this.getRawTime();
			}

			@Override
			public boolean rawBufferring() throws RemoteException {
				return P2PSService.this.rawBufferring();
			}

			@Override
			public long getRawBufferLength() throws RemoteException {
				return P2PSService.this.getRawBufferLength();
			}

			@Override
			public String getSupportedVideoCodecList() throws RemoteException {
				return P2PSService.this.getSupportedVideoCodecList();
			}

			@Override
			public void setMaxDownload(int count) throws RemoteException {
				P2PSService.this.setMaxDownload(count);
			}

			@Override
			public boolean setDownloadType(String vsid, int type, boolean onTop)
					throws RemoteException {
				return P2PSService.this.setDownloadType(vsid, type, onTop);
			}

			@Override
			public void setAllowP2P(boolean allow) throws RemoteException {
				P2PSService.this.setAllowP2P(allow);
			}

			@Override
			public boolean getAllowP2P() throws RemoteException {
				return P2PSService.this.getAllowP2P();
			}

			@Override
			public boolean removeFileByID(String vsid) throws RemoteException {
				return P2PSService.this.removeFileByID(vsid);
			}

			@Override
			public boolean removeCacheRoot(String path, boolean clean)
					throws RemoteException {
				return P2PSService.this.removeCacheRoot(path, clean);
			}

			@Override
			public int getMaxDownloads() throws RemoteException {
				return P2PSService.this.getMaxDownloads();
			}

			@Override
			public String getFiles() throws RemoteException {
				return P2PSService.this.getFiles();
			}

			@Override
			public String getFileInfo(String vsid) throws RemoteException {
				return P2PSService.this.getFileInfo(vsid);
			}

			@Override
			public String getCacheRoots() throws RemoteException {
				return P2PSService.this.getCacheRoots();
			}

			@Override
			public boolean existsFile(String vsid) throws RemoteException {
				return P2PSService.this.existsFile(vsid);
			}

			@Override
			public boolean createDownload(String vsid, String url,
					String eventOptions, int urlKind, int dataKind,
					final OnFileDownloadCreatedListener onCreated,
					final OnFileDownloadFailedListener onFailed)
					throws RemoteException {
				return P2PSService.this.createDownload(vsid, url, eventOptions, urlKind, dataKind, onCreated, onFailed);
			}
			
			@Override
			public boolean cacheSpaceTooSmall() throws RemoteException {
				return P2PSService.this.cacheSpaceTooSmall();
			}

			@Override
			public void allowDownload(int mode, boolean allowBackground)
					throws RemoteException  {
				P2PSService.this.allowDownload(mode, allowBackground);
			}

			@Override
			public boolean addCacheRoot(String path, boolean canBeRemoved)
					throws RemoteException {
				return P2PSService.this.addCacheRoot(path, canBeRemoved);
			}

			@Override
			public boolean enableLocalStorage(boolean enable, boolean isApp)
					throws RemoteException {
				return P2PSService.this.enableLocalStorage(enable, isApp);
			}

			@Override
			public int getAllowDownload() throws RemoteException {
				return P2PSService.this.getAllowDownload();
			}

			@Override
			public boolean getAllowDownloadBackground() throws RemoteException {
				return P2PSService.this.getAllowDownloadBackground();
			}

			@Override
			public void setBackground(boolean bg) throws RemoteException {
				P2PSService.this.setBackground(bg);
			}

			// Each setter replaces the previous listener; passing null stops the notifications.
			// onUnbind clears all of them.
			@Override
			public void setOnVideoSizeChangedListener(
					OnVideoSizeChangedListener onVideoSize)
					throws RemoteException {
				synchronized(P2PSService.this)
				{
					_onVideoSizeChanged = onVideoSize;
				}
			}

			@Override
			public void setOnFileListChangedListener(
					OnFileListChangedListener onFileListChanged)
					throws RemoteException {
				synchronized(P2PSService.this)
				{
					_onFileListChangedListener = onFileListChanged;
				}
			}

			@Override
			public void setOnFileDownloadProgressListener(
					OnFileDownloadProgressListener onProgressChanged)
					throws RemoteException {
				synchronized(P2PSService.this)
				{
					_onFileDownloadProgressListener = onProgressChanged;
				}
			}

			// Lets a client switch event polling on or off independently of binding. onBind starts
			// polling, and the last onUnbind stops it.
			@Override
			public void startPullEvents() throws RemoteException {
				synchronized(P2PSService.this)
				{
					_startPullEvents();
				}
			}

			@Override
			public void stopPullEvents() throws RemoteException {
				synchronized(P2PSService.this)
				{
					_stopPullEvents();
				}
			}

			@Override
			public void setOnBufferingUpdateListener(
					OnBufferingUpdateListener onBufferingUpdateListener)
					throws RemoteException {
				synchronized(P2PSService.this)
				{
					_onBufferUpdate = onBufferingUpdateListener;
				}
			}

			@Override
			public void setOnFileDownloadFinishedListener(
					OnFileDownloadFinishedListener onFileDownloadFinished)
					throws RemoteException {
				_onDownloadFinished = onFileDownloadFinished;
			}

			@Override
			public String getCurrentPlayVsid() throws RemoteException {			
				// Returns null when no playback session exists.
				synchronized(P2PSService.this)
				{				
					if (_client == null)
					return null;
					
					return _client.getCurrentPlayVsid();
				}
			}

			@Override
			public boolean isCurrentAllowDownload() throws RemoteException {
				// Reports the value cached by the last updateAllowDownload call instead of
				// recomputing it.
				return _currentAllowDownload;
			}

			@Override
			public void readHttpRtmfpFile(String url, String host,
					String vsid, final OnHttpResponse cb) throws RemoteException {
				// Without a manager, the callback gets a single call with begin true, end false
				// and null data. Otherwise a local adapter forwards each chunk to the remote
				// callback and catches RemoteException, so a client that has gone away does not
				// throw into the manager's callback.
				synchronized(P2PSService.this)
				{
					if (_mgr == null)
					{
						cb.onData(true, false, null);
						return;
					}
					
					_mgr.readHttpRtmfpFile(url, host, vsid, new Interfaces.OnHttpResponse() {
						
						@Override
						public void onData(boolean begin, boolean end, byte[] data) {
							try {
								cb.onData(begin, end, data);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public int getProxyPort() throws RemoteException {
				// Returns 0 as the port when the manager has been closed.
				synchronized(P2PSService.this)
				{
					if (_mgr == null)
					return 0;
					
					return _mgr.getProxyPort();
				}
			}
		};
		
		// The first computation of download permission runs only after _mgr exists, so the manager
		// receives the initial value.
		updateAllowDownload();
		
		Log.v(TAG, "Service creation is done");
    }
        
    /**
     * Restarts the raw player through start only when the client accepted the seek; a rejected
     * seek leaves the player untouched and returns false. seekByTimeCode and seek follow the same
     * pattern.
     */
    private boolean seekToKeyFrame(int ms) {
		synchronized(this)
		{
			P2PSClient client = _client;
			
			if (client == null)
			return false;
	
			if (client.seekToKeyFrame(ms))
			{
				P2PSMediaPlayer player = _player;
				
				if (player != null)
				{
					player.start();
				}
				
				return true;
			}
			
			return false;
		}
    }
    
    private boolean seekByTimeCode(double timeCode, boolean now, boolean preview, boolean exactly) {
		synchronized(this)
		{
			P2PSClient client = _client;
			
			if (client == null)
			return false;
	
			if (client.seekByTimeCode(timeCode, now, preview, exactly))
			{
				P2PSMediaPlayer player = _player;
				
				if (player != null)
				{
					player.start();
				}
				
				return true;
			}
			
			return false;
		}
    }
        
    /**
     * Fills a fresh FileTimeInfo through the client. Returns null when there is no session or when
     * the client reports failure for that id.
     */
    private FileTimeInfo getFileTimeInfo(int id)
    {
		synchronized(this)
		{
		
			if (_client == null)
			return null;
			
			FileTimeInfo info = new FileTimeInfo();
			
			if (!_client.getFileTimeInfo(id, info))
			return null;
			
			return info;
		}
    }
        
    /**
     * Changing the foreground or background state matters only when background downloading is
     * disallowed, so the permission is recomputed on every change.
     */
    protected void setBackground(boolean bg)
    {
		synchronized(this)
		{
			_isBackground = bg;
			updateAllowDownload();
		}
    }
    
    /**
     * Defaults to true when the setting has never been saved.
     */
    protected boolean getAllowDownloadBackground()
    {
		synchronized(this)
		{
			SharedPreferences pref = this.getSharedPreferences("P2PSService", Context.MODE_PRIVATE);
			return pref.getBoolean("allow_download_background", true);
		}
    }
    
    /**
     * Defaults to mode 2. updateAllowDownload treats only 0 (off) and 1 (no expensive network)
     * specially, so mode 2 allows downloads on any network.
     */
    protected int getAllowDownload()
    {
		synchronized(this)
		{
			SharedPreferences pref = this.getSharedPreferences("P2PSService", Context.MODE_PRIVATE);
			return pref.getInt("allow_download", 2);
		}
    }
            
    /**
     * Persists both settings in one synchronous commit; allowDownload calls updateAllowDownload
     * right after this to apply them.
     */
    protected void saveAllowDownload(int allowDownload, boolean allowDownloadBackground)
    {
		synchronized(this)
		{
			SharedPreferences pref = this.getSharedPreferences("P2PSService", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("allow_download", allowDownload);
			editor.putBoolean("allow_download_background", allowDownloadBackground);
			editor.commit();
		}
    }
    
    /**
     * Starts from "mode is not 0", then clears the flag in two cases: when background downloading
     * is disallowed and no client is bound or the app is in the background, and when mode 1 is on
     * an expensive network. Trace: mode 1, background disallowed, one bound foreground client, on
     * mobile data → true, still true, then false.
     */
    protected void updateAllowDownload()
    {
		synchronized(this)
		{
			int allowDownload = getAllowDownload();
			boolean allowDownloadBackground = getAllowDownloadBackground();
			
			boolean allow = allowDownload != 0;
			
			if (!allowDownloadBackground && (_appRefCount == 0 || _isBackground))
			{
				allow = false;
			}
				
			if (allowDownload == 1)
			{
				if (isExpensiveNetwork())
				{
					allow = false;
				}
			}
			
			_currentAllowDownload = allow;
			
			// After onDestroy the value is still cached but nothing is pushed to the manager.
			if (_mgr != null)
			{
				_mgr.allowDownload(allow);
			}
		}
    }
    
    /**
     * Returns "<external storage>/<package>/download", for example "/sdcard/pkg/download", only
     * while external storage is mounted. It returns null when storage is unmounted or the lookup
     * throws.
     */
    private String getInnerCachePath() {
		try
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				return Environment.getExternalStorageDirectory().toString() + "/" + getAppName() + "/download";
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A root inside the app's private data directory; it does not depend on external storage being
	 * mounted.
	 */
	private String getAppCachePath()
	{
		return this.getApplicationInfo().dataDir + "/p2psdownload";
	}
	
	/**
	 * Decodes as UTF-8 only what a single read of up to 65,536 bytes returns. It returns "" when
	 * the read yields nothing or an IOException occurs, and the stream is closed in every case.
	 */
	private static String readFileAsString(String filePath) 
	{
		String fileContent = "";
		File file = new File(filePath);
		
		FileInputStream fin = null;
		
		try {
			fin = new FileInputStream(file);
			
			byte[] buffer = new byte[1024*64];
			
			int size = fin.read(buffer);
			
			if (size <= 0)
				return "";
			
			fileContent = new String(buffer, 0, size, "UTF-8");
		} catch (IOException e) {
			return fileContent;
		}
		finally
		{
			if (fin != null)
			{
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return fileContent;
	}
	
	/**
	 * Each /proc/mounts line has the form "device mountpoint fstype options ...". Only vfat mounts
	 * are kept, mapped to "<mountpoint>/<package>/download". For example, "/dev/x /mnt/sd vfat rw
	 * 0 0" gives "/mnt/sd/pkg/download". Returns null rather than an empty list when nothing
	 * matches or parsing throws.
	 */
	private List<String> getExtCachePath() 
	{
		try
		{
			String mounts = readFileAsString("/proc/mounts");
			
			if (mounts == null || mounts.equals(""))
				return null;
			
			String[] mountList = mounts.split("\\n");
			
			if (mountList == null || mountList.length == 0)
				return null;
			
			List<String> list = null;
			
			for (int i = 0; i < mountList.length; ++i)
			{
				if (mountList[i] == null)
					continue;
				
				String item = mountList[i].trim();
				
				if (item.equals(""))
					continue;
				
				// Fields are split on single spaces; lines with fewer than three fields have no
				// file-system type and are skipped.
				String[] parts = item.split(" ");
				
				if (parts == null)
					continue;
				
				if (parts.length < 3)
					continue;
				
				if (parts[2].equals("vfat"))
				{
					if (list == null)
						list = new LinkedList<String>();
					
					list.add(parts[1] + "/" + getAppName() + "/download");
				}
				
			}
			
			return list;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	private String getAppName() 
	{
		return this.getApplication().getPackageName();
	}


	/**
	 * With usingAppCacheRoot false, it first processes every vfat mount root and then the
	 * external-storage root. With it true, it processes only the app data root. Missing
	 * directories are created, and paths that are still not directories are skipped. Enabling adds
	 * each root as removable and saves it; disabling removes it without cleaning and drops it from
	 * preferences. Returns true if at least one root changed.
	 */
	protected boolean enableLocalStorage(boolean enable, boolean usingAppCacheRoot) {
		synchronized(this)
		{
		if (_mgr == null)
		return false;
		
		boolean result = false;

		List<String> roots = null;
		
		if (!usingAppCacheRoot)
		{
			roots = this.getExtCachePath();
		}

		if (roots != null)
		{
			int i = 0;
			
			for (; i < roots.size(); ++i)
			{
				String root = roots.get(i);
				
				Log.v(TAG, "Using SD card root: " + root);
				
				try
				{
					File path = new File(root);
					
					if (!path.exists())
					{
						path.mkdirs();
						// isDirectory on the fresh File then tells whether mkdirs actually
						// produced the directory.
						path = new File(root);
					}
					
					// A failure on one root skips only that root; the loop and the later inner or
					// app root still run.
					if (!path.isDirectory())
					continue;
					
					if (enable)
					{
						if (_mgr.addCacheRoot(root, true))
						{
							saveCacheRoot(root, true);
							result = true;
						}
					}
					else
					{
						if (_mgr.removeCacheRoot(root, false))
						{
							saveCacheRoot(root, false);
							result = true;
						}
					}
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
		
		String root = null;
		
		if (usingAppCacheRoot)
		{
			root = this.getAppCachePath();
		}
		else
		{
			root = this.getInnerCachePath();
		}
		
		if (root != null)
		{
			Log.v(TAG, "Using user cache root: " + root);
			
			try
			{
				File path = new File(root);
				
				if (!path.exists())
				{
					path.mkdirs();
					path = new File(root);
				}
				
				if (path.isDirectory())
				{
					if (enable)
					{
						if (_mgr.addCacheRoot(root, true))
						{
							saveCacheRoot(root, true);
							result = true;
						}
					}
					else
					{
						if (_mgr.removeCacheRoot(root, false))
						{
							saveCacheRoot(root, false);
							result = true;
						}
					}
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}

		return result;
		}
	}


	/**
	 * Persisting first means the values read back by updateAllowDownload are the new ones.
	 */
	protected void allowDownload(int allowDownload, boolean allowDownloadBackground) {
		synchronized(this)
		{
		saveAllowDownload(allowDownload, allowDownloadBackground);
		updateAllowDownload();
		}
	}


	/**
	 * Failures are reported twice: through the false return value, and asynchronously through
	 * onFailed with an empty string, posted to the main-thread handler so the callback runs after
	 * this call returns. On success, the callbacks are retained only when eventOptions carries a
	 * non-empty "event_id"; _handleDownloadEvents later fires them.
	 */
	protected boolean createDownload(String vsid, String urls,
			String eventOptions, int urlKind, int dataKind,
			OnFileDownloadCreatedListener onCreated,
			OnFileDownloadFailedListener onFailed) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		{
			if (onFailed != null)
			{
				final OnFileDownloadFailedListener onFailedWrapper = onFailed;
				_handler.post(new Runnable()
				{

					@Override
					public void run() {
						try
						{
							onFailedWrapper.onFailed("");
						}
						catch(RemoteException e)
						{
							e.printStackTrace();
						}
					}

				});
			}
			return false;
		}
		
		if (!mgr.createDownload(vsid, urls, eventOptions, urlKind, dataKind))
		{
			if (onFailed != null)
			{
				final OnFileDownloadFailedListener onFailedWrapper = onFailed;
				_handler.post(new Runnable()
				{

					@Override
					public void run() {
						try
						{
							onFailedWrapper.onFailed("");
						}
						catch(RemoteException e)
						{
							e.printStackTrace();
						}
					}

				});
			}
			return false;
		}

		// For example, eventOptions {"event_id":"e1"} stores the callbacks under key "e1", and a
		// later create with the same id replaces them. A missing "event_id" makes getString throw,
		// which is caught, so the download still counts as created but no callbacks are kept.
		if (eventOptions != null && !eventOptions.equals(""))
		{
			try {
				JSONObject obj = new JSONObject(eventOptions);
				String eventID = obj.getString("event_id");

				if (eventID != null && !eventID.equals(""))
				{
					DownloadItem item = new DownloadItem();
					item.onCreate = onCreated;
					item.onFailed = onFailed;
					_downloadCallbacks.put(eventID, item);
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}

		return true;
		}
	}


	protected String getFileInfo(String vsid) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return null;

		return mgr.getFileInfo(vsid);
		}
	}


	protected int getMaxDownloads() {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return 0;

		return mgr.getMaxDownloads();
		}
	}


	protected boolean setDownloadType(String vsid, int type, boolean onTop) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return false;

		// The fourth argument is always passed as an empty string here.
		return mgr.setDownloadType(vsid, type, onTop, "");
		}
	}


	protected void setMaxDownload(int count) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return;

		mgr.setMaxDownload(count);
		}
	}


	/**
	 * Catching Error as well as Exception means even a failure to load the codec query yields ""
	 * instead of crashing the binder call.
	 */
	protected String getSupportedVideoCodecList() {
		try
		{
			return P2PSMediaPlayer.getSupportedVideoCodecList(true);
		}
		catch(Exception e)
		{
			return "";
		}
		catch(Error e)
		{
			return "";
		}
	}


	/**
	 * Returns 0 unless a session exists and it runs in raw mode with a player.
	 */
	protected long getRawBufferLength() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return 0;

		P2PSMediaPlayer player = _player;
		
		if (player == null)
		return 0;

		return player.getBufferLength();
		}
	}


	/**
	 * Reports the raw player's buffering state; without a session or player it returns false.
	 */
	protected boolean rawBufferring() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return false;

		P2PSMediaPlayer player = _player;
		
		if (player == null)
		return false;

		return player.bufferring();
		}
	}


	protected int getRawTime() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return -1;

		P2PSMediaPlayer player = _player;
		
		if (player == null)
		return -1;

		// Converts the player time from microseconds to milliseconds, for example 12,345,000 becomes 12,345.
		// Returns -1 when there is no session or no raw player.
		return (int)(player.getTime() / 1000L);
		}
	}


	/**
	 * With no session, playback counts as finished. In raw mode the player's eof decides;
	 * otherwise the client's stopped state decides. stopped() applies the identical rule.
	 */
	protected boolean isEof() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return true;
		
		P2PSMediaPlayer player = _player;
		
		if (player != null)
		{
			return player.eof();
		}
		
		return client.stopped();
		}
	}


	/**
	 * The surface is stored even when no player exists, so a player created by a later beginPlay
	 * picks it up.
	 */
	protected void setSurface(Surface surface) {
		synchronized(this)
		{
		_surface = surface;
		
		P2PSMediaPlayer player = _player;
		
		if (player != null)
		{
			player.setSurface(surface);
		}
		}
	}


	/**
	 * True exactly when a raw player exists, which beginPlay creates only for the "raw" mode.
	 */
	protected boolean usingRaw() {
		synchronized(this)
		{
		return _player != null;
		}
	}


	protected boolean bufferring() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		{
			Log.d(TAG, "bufferring no _client");
			return false;
		}

		return client.bufferring();
		}
	}


	protected boolean cacheSpaceTooSmall() {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return false;
		
		return mgr.cacheSpaceTooSmall();
		}
	}


	/**
	 * The root is persisted only when the manager accepts it, so the saved set matches what the
	 * manager actually holds. removeCacheRoot follows the same rule.
	 */
	protected boolean addCacheRoot(String path, boolean canBeRemoved) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return false;
		
		if (mgr.addCacheRoot(path, canBeRemoved))
		{
			saveCacheRoot(path, true);
			return true;
		}
		
		return false;
		}
	}


	protected boolean removeCacheRoot(String path, boolean clean) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return false;
		
		if (mgr.removeCacheRoot(path, clean))
		{
			saveCacheRoot(path, false);
			return true;
		}
		
		return false;
		}
	}


	protected String getCacheRoots() {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return null;
		
		return mgr.getCacheRoots();
		}
	}


	protected String getFiles() {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return null;
		
		return mgr.getFiles();
		}
	}


	protected boolean removeFileByID(String vsid) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return false;
		
		return mgr.removeFile(vsid);
		}
	}


	protected boolean existsFile(String vsid) {
		synchronized(this)
		{
		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return false;
		
		return mgr.existsFile(vsid);
		}
	}


	/**
	 * The preference is saved and cached even after the manager is gone; while the manager exists,
	 * it receives the flag ANDed with "not an expensive network".
	 */
	protected void setAllowP2P(boolean allow) {
		synchronized(this)
		{
		SharedPreferences pref = this.getSharedPreferences("P2PSService", Context.MODE_PRIVATE);
		pref.edit().putBoolean("allow_p2p", allow).commit();

		_allowP2P = allow;

		P2PSManager mgr = _mgr;
		
		if (mgr == null)
		return;
		
		mgr.setAllowP2P(allow && !isExpensiveNetwork());
		}
	}


	protected boolean getAllowP2P() {
		return _allowP2P;
	}


	/**
	 * Only one session may exist, so a second call fails until endPlay runs.
	 */
	protected boolean beginPlay(String playMode) {
		synchronized(this)
		{
		
		if (_client != null)
		{
			Log.d(TAG, "_client is there");
			return false;
		}
		
		if (_mgr == null)
		{
			Log.d(TAG, "_mgr is not created");
			return false;
		}
		
		_client = new P2PSClient();
		
		// Only "tsserver" is always accepted, and "raw" is accepted only on API 16 or newer.
		// Anything else becomes null. For example, "raw" on API 15 falls back to "tsserver", and
		// "foo" on API 21 becomes "raw".
		if (playMode != null && 
		(playMode.equals("tsserver") || (playMode.equals("raw") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)))
		{
		}
		else
		{
			playMode = null;
		}
		
		if (playMode == null || playMode.equals(""))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				playMode = "raw";
			}
			else
			{
				playMode = "tsserver";
			}
		}
		
		// On open failure the half-built client is closed and cleared, so _client is non-null only
		// for an opened session.
		if (!_client.open(this, _mgr, playMode))
		{
			Log.d(TAG, "_client.open failed");
			_client.close();
			_client = null;
			return false;
		}

		// Any player left from earlier is stopped before a new one is attached.
		P2PSMediaPlayer player = _player;
		
		if (player != null)
		{
			player.stop();
			_player = null;
		}
		
		if (playMode.equals("raw"))
		{
			// The player gets the application context, the new client, the last stored surface and
			// the handler it uses to post size and buffering messages.
			_player = new P2PSMediaPlayer(getApplicationContext(), _client, _surface, _handler);
		}
		
		Log.d(TAG, "beginPlay ok");

		return true;
		}
	}


	/**
	 * Teardown order: stop the player, then close the client, free its data items, and only then
	 * drop the reference. Callers that arrive afterwards see the no-session defaults.
	 */
	protected void endPlay() {
		synchronized(this)
		{
		
		if (_client == null)
		{
			Log.d(TAG, "endPlay no _client");
			return;
		}

		P2PSMediaPlayer player = _player;
		
		if (player != null)
		{
			player.stop();
			_player = null;
		}
		
		_client.close();
		_client.freeAllDataItems();
		_client = null;
		
		Log.d(TAG, "endPlay OK");
		}
	}


	/**
	 * Returns 0 when no session exists; getOutSidePlayerTimeCode returns 0.0 in the same case.
	 */
	protected int getOutSidePlayerStreamTime(int pos) {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return 0;

		return client.getOutSidePlayerStreamTime(pos);
		}
	}


	protected double getOutSidePlayerTimeCode(int pos) {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return 0.0;

		return client.getOutSidePlayerTimeCode(pos);
		}
	}


	protected int port() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return 0;

		return client.port();
		}
	}


	protected boolean ready() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return false;

		return client.ready();
		}
	}


	protected String getStatus() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return null;

		return client.getStatus();
		}
	}


	protected boolean stopped() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return true;
		
		P2PSMediaPlayer player = _player;

		if (player != null)
		{
			return player.eof();
		}
		
		return client.stopped();
		}
	}


	/**
	 * Requires a session from beginPlay; without one the file is rejected and false is returned.
	 */
	protected boolean addFile(String url, String streamer, String opts,
			int start, int duration, int pos,
			int type) {
		synchronized(this)
		{
		
		if (_client == null)
		{
			Log.d(TAG, "addFile no _client");
			return false;
		}
		
		Log.d(TAG, "addFile: " + url);

		return _client.addFile(url, streamer, opts, start, duration, pos, type);
		}
	}


	/**
	 * Reports whether the file with this id is ready; without a session it returns false.
	 */
	protected boolean fileReady(int fileID) {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return false;

		return client.fileReady(fileID);
		}
	}


	protected int fileCount() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return 0;

		return client.fileCount();
		}
	}


	/**
	 * With no session, this logs and returns without doing anything.
	 */
	protected void clear() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		{
			Log.d(TAG, "clear no _client");
			return;
		}

		client.clear();
		
		Log.d(TAG, "clear OK");
		}
	}


	protected boolean removeFile(int id) {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return false;

		return client.removeFile(id);
		}
	}


	protected int inTimeShiftMode() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return 0;

		return client.inTimeShiftMode();
		}
	}


	/**
	 * With no session, reports no signal (true), whereas error reports false.
	 */
	protected boolean noSignal() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return true;

		return client.noSignal();
		}
	}


	protected boolean error() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return false;

		return client.error();
		}
	}


	protected int duration() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return 0;

		return client.duration();
		}
	}


	/**
	 * Resumes the client before the raw player; pause mirrors this order.
	 */
	protected void play() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return;

		client.play();
		
		P2PSMediaPlayer player = _player;

		if (player != null)
		{
			player.resume();
		}
		}
	}


	protected void pause() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return;

		client.pause();
		
		P2PSMediaPlayer player = _player;

		if (player != null)
		{
			player.pause();
		}
		}
	}


	protected boolean isLive() {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return false;

		return client.isLive();
		}
	}


	/**
	 * A raw player is restarted only after the client accepts the new position.
	 */
	protected boolean seek(int ms) {
		synchronized(this)
		{
		P2PSClient client = _client;
		
		if (client == null)
		return false;

		boolean result = client.seek(ms);
		
		if (result)
		{
			P2PSMediaPlayer player = _player;

			if (player != null)
			{
				player.start();
			}
		}
		
		return result;
		}
	}

	/**
	 * Pairs the created and failed callbacks registered for one download, keyed by event id in
	 * _downloadCallbacks.
	 */
	static class DownloadItem
	{
		OnFileDownloadCreatedListener onCreate;
		OnFileDownloadFailedListener onFailed;
	}


	/**
	 * Entries are removed when their create event arrives or all at once in onUnbind. All access
	 * happens under the service lock.
	 */
	Map<String, DownloadItem> _downloadCallbacks = new HashMap<String, DownloadItem>();
	
	/**
	 * The handler dispatches on msg.what alone, so this value must not collide with the
	 * P2PSMediaPlayer message codes.
	 */
	protected static final int MSG_PULL_EVENT = 0;
	
	private OnFileListChangedListener _onFileListChangedListener;
	
	/**
	 * Callers hold the service lock. Removing queued messages before sending one ensures that only
	 * one self-rescheduling pull loop exists, even if a stale delayed message is pending.
	 */
	private void _startPullEvents()
	{
		if (_eventPullerStarted)
		return;
		
		_eventPullerStarted = true;
		_handler.removeMessages(MSG_PULL_EVENT);
		_handler.sendEmptyMessage(MSG_PULL_EVENT);
		_mgr.enableEventsQueue(true);
	}
	
	/**
	 * Clearing the flag also stops a pull that is already running from scheduling the next one.
	 */
	private void _stopPullEvents()
	{
		_eventPullerStarted = false;
		_handler.removeMessages(MSG_PULL_EVENT);
		_mgr.enableEventsQueue(false);
	}
	
	/**
	 * Drains every queued event in one pass, reusing a single info object, then schedules the next
	 * pass 500 ms later while polling remains enabled. It runs on the main thread under the
	 * service lock.
	 */
	protected void _pullEvents()
	{
		synchronized(this)
		{
			P2PSManager.P2PSMgrEventInfo info = new P2PSManager.P2PSMgrEventInfo();
			
			while(_mgr.pullEvent(info))
			{
				_handleEvents(info);
			}
			
			if (_eventPullerStarted)
			{
				_handler.sendEmptyMessageDelayed(MSG_PULL_EVENT, 500);
			}
		}				
	}
	
	/**
	 * Unknown event codes fall through the switch and are ignored.
	 */
	private void _handleEvents(P2PSManager.P2PSMgrEventInfo info)
	{
		switch(info.eventCode)
		{
		case P2PSManager.evFileCreateDownloadOK: // download created
		case P2PSManager.evFileCreateDownloadFailed: // download failed
			_handleDownloadEvents(info);
			break;
		case P2PSManager.evFileListChanged: // file list changed
			if (_onFileListChangedListener != null)
			{
				try {
					_onFileListChangedListener.onChanged(info.vsid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		case P2PSManager.evFileDownloadProgress: // download progress
			if (_onFileDownloadProgressListener != null)
			{
				// The percentage comes from the manager's file-info JSON, so {"percent":42}
				// produces onProgress(vsid, 42). Empty or unparsable info skips the notification.
				String fileInfo = _mgr.getFileInfo(info.vsid);
				
				if (fileInfo != null && !fileInfo.equals(""))
				{
					try
					{
						JSONObject info2 = new JSONObject(fileInfo);
						_onFileDownloadProgressListener.onProgress(info.vsid, info2.getInt("percent"));
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			break;
		case P2PSManager.evFileDownloadFinished: // download finished
			if (_onDownloadFinished != null)
			{
				try {
					_onDownloadFinished.onDownloadFinished(info.vsid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	/**
	 * Events without an id, or with an id that has no registered callbacks, are ignored. The entry
	 * is removed before any callback runs, so each id fires at most once. The event code selects
	 * which single callback is invoked.
	 */
	private void _handleDownloadEvents(P2PSManager.P2PSMgrEventInfo info)
	{
		if (info.eventId == null || info.eventId.equals(""))
		return;
		
		DownloadItem item = _downloadCallbacks.get(info.eventId);
		
		if (item == null)
		return;
		
		_downloadCallbacks.remove(info.eventId);
		
		try
		{
			if (item.onCreate != null && info.eventCode == P2PSManager.evFileCreateDownloadOK)
			{
				item.onCreate.onCreated(info.vsid);
			}
			
			if (item.onFailed != null && info.eventCode == P2PSManager.evFileCreateDownloadFailed)
			{
				item.onFailed.onFailed(info.vsid);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	protected OnVideoSizeChangedListener _onVideoSizeChanged;

	protected OnFileDownloadProgressListener _onFileDownloadProgressListener;

	protected OnBufferingUpdateListener _onBufferUpdate;

	protected OnFileDownloadFinishedListener _onDownloadFinished;
	
	/**
	 * Reads the current width and height from the raw player when the handler receives its size
	 * message. Nothing is reported without a player or a listener.
	 */
	private void _handleVideoSize()
	{
		synchronized(this)
		{
			P2PSMediaPlayer player = _player;
			
			if (player == null)
			return;
			
			OnVideoSizeChangedListener onVideoSize = _onVideoSizeChanged;
		
			if (onVideoSize != null)
			{
				try {
					onVideoSize.onVideoSizeChanged(player.getWidth(), player.getHeight());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Values above 100 are clamped, so 130 is reported as 100; values at or below 100 pass through
	 * unchanged.
	 */
	private void _handleBufferUpdate(int updated)
	{
		synchronized(this)
		{
			P2PSMediaPlayer player = _player;
			
			if (player == null)
			return;
			
			OnBufferingUpdateListener onBufferUpdate = _onBufferUpdate;
		
			if (onBufferUpdate != null)
			{
				if (updated > 100)
					updated = 100;
				
				try {
					Log.v(TAG, "Buffering: " + updated);
					onBufferUpdate.onBufferingUpdate(updated);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the service object itself; onBind hands out _intfPlay rather than this binder.
	 */
	public class P2PSBinder extends Binder {
		public P2PSService getService() {
			return P2PSService.this;
		}
	}

	/**
	 * Stops polling, then closes the player, the client and the manager in that order, so nothing
	 * still uses the manager when it closes. The receiver is unregistered after the lock is
	 * released.
	 */
	@Override
	public void onDestroy()
	{
		Log.v(TAG, "Service is destroying");
		synchronized(this)
		{
			_stopPullEvents();
			
			P2PSMediaPlayer player = _player;
		
			if (player != null)
			{
				player.stop();
				_player = null;
			}
		
			P2PSClient client = _client;
		
			if (client != null)
			{
				client.close();
				_client = null;
			}
		
			P2PSManager mgr = _mgr;
		
			if (mgr != null)
			{
				mgr.close();
				_mgr = null;
			}
		}
		
		unregisterReceiver(_networkChangedReceiver);
		Log.v(TAG, "Service destroy");
		
		super.onDestroy();
	}
	
	/**
	 * Each bind raises the count and makes sure polling runs. The same stub is returned every
	 * time.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Service bind");
		
		synchronized(this)
		{
			++_appRefCount;
			_startPullEvents();
		}
		
		return _intfPlay;
	}
   
    /**
     * When the last binding goes, the service is marked as background and polling stops. Download
     * permission is then recomputed, and all listeners and pending download callbacks are dropped.
     * endPlay is called after the lock is released because it takes the lock itself.
     */
    @Override
    public boolean onUnbind(Intent intent) {
		Log.v(TAG, "Service unbind");
		
		synchronized(this)
		{
			if (--_appRefCount == 0)
			{
				_isBackground = true;
				_stopPullEvents();
			}
			
			updateAllowDownload();
		
			_onVideoSizeChanged = null;
			_onFileListChangedListener = null;
			_onFileDownloadProgressListener = null;
			_onBufferUpdate = null;
			_onDownloadFinished = null;
			_downloadCallbacks.clear();
		}
		
		endPlay();
		
		return super.onUnbind(intent);
    }
}
