/*
 * Plays a stream that a bound background service supplies through IP2PSRemote, inside a
 * FrameLayout that stacks a video surface, debug and status text, and optional loading, pausing
 * and controller overlays. A local playlist mirrors every add, remove and clear into the service
 * and is replayed into each new service connection. Binding starts from resume() when no service
 * is connected; once connected, afterDataPrividerCreated() starts a 100 ms handler timer. In raw
 * mode the service draws straight onto the surface; otherwise a MediaPlayer pulls an HTTP stream
 * from the service's loopback port. The timer publishes position, fires the prepared and
 * seek-complete callbacks, retries player creation and detects end of stream and service errors,
 * while surface, error and completion callbacks close the player and restart it through
 * msgRestart.
 */
package welbetor;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zensaren.FileTimeInfo;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnVideoSizeChangedListener;

public class P2PSPlayer extends FrameLayout {
	/**
	 * Handler message codes, consecutive from 1000; every one is dispatched by the handler built
	 * in init().
	 */
	static final int msgRestart = 1000;
	static final int msgHideStatus = msgRestart + 1;
    static final int msgTimer = msgHideStatus + 1;
    static final int msgInvalidateDebugKey = msgTimer + 1;

    /**
     * Set once in init() from a hardware decoder probe and false if the probe throws;
     * setupPlayPolicy() forces traditional mode when it is false.
     */
    private boolean _hasHardAVC;
	/**
	 * Set in init() and left empty if the probe throws; returned as is by
	 * getSupportedVideoCodecList().
	 */
	private String _codecList;

	private Interfaces.OnPreparedListener _onPrepared;
	private Interfaces.OnCompletionListener _onComplete;
	private Interfaces.OnSeekCompleteListener _onSeekComplete;
	private Interfaces.OnVideoSizeChangedListener _onVideoSizeChanged;
	private Interfaces.OnBufferingUpdateListener _onBufferingUpdate;
	
	/**
	 * Resume request for the next createPlayer(): when set, _oldPos is sought in the service
	 * before a player or surface is attached, then the flag is cleared. It is set on surface loss
	 * while paused, on each ready timer tick for on-demand or time-shifted streams, and on player
	 * error or completion.
	 */
	private boolean _needSeekToOldPos = false;
	/**
	 * Last valid stream position seen by the timer; a tick whose position lookup fails leaves it
	 * unchanged.
	 */
	private int _currentPos = 0;
	private int _oldPos = 0;
	/**
	 * Stays 0 until set: 0 fills the view, a negative value follows the reported video size, and a
	 * positive value forces that width-to-height ratio in _updateAspect().
	 */
	private double _aspectRatio;
	private int _videoWidth;
	private int _videoHeight;
	/**
	 * -2 means no position has been sampled since the service last reported stopped; checkEOF()
	 * counts ticks with an unchanged position in _samePosCount.
	 */
	private int _lastCheckPos = -2;
	private int _samePosCount = 0;
	/**
	 * Whether the caller wants playback, set by resume() and the seeks and cleared by pause(),
	 * stop() and end of stream; playing() combines it with actual player state.
	 */
	private boolean _playing = false;
	private boolean _lastLoading = false;
	private boolean _ended = false;
	private SurfaceView _sf;
	private SurfaceHolder _holder;
	private IP2PSRemote _dataProvider;
	private MediaPlayer _player;
	private ServiceConnection _svcConn;
	/**
	 * True once the current player has been prepared; closePlayer() calls stop() only when it is
	 * set and the error handler clears it.
	 */
	private boolean _everReady = false;
	private boolean _usingRaw = false; //use raw buffer without player->decoder->surface pipeline.
	/**
	 * Number of MediaPlayer objects created and not yet released, used only in log lines; it rises
	 * in createPlayer() and falls wherever a player is released.
	 */
	private int _activePlayerCount = 0;

	/**
	 * Per-device playback switches; setupPlayPolicy() picks an entry by matching its name as a
	 * prefix of the Hardware line in /proc/cpuinfo.
	 */
	private static class AndroidBoxPolicy {
		public String name;
		public boolean vodUseTS;
		public boolean liveUseTS;
		public boolean padding;
		public boolean bufferEmptyToEnd;
		public boolean traditionalMode;
		public AndroidBoxPolicy(String name,boolean vodUseTS,boolean liveUseTS,boolean padding,boolean bufferEmptyToEnd,boolean traditionalMode) {
			this.name = name;
			this.vodUseTS = vodUseTS;
			this.liveUseTS = liveUseTS;
			this.padding = padding;
			this.bufferEmptyToEnd = bufferEmptyToEnd;
			this.traditionalMode = traditionalMode;
		}
	}
	/**
	 * The first prefix match wins, so order matters; setupPlayPolicy() replaces the second entry
	 * on Android O and later, and because the array is static that replacement lasts for the
	 * process.
	 */
	private static AndroidBoxPolicy[] gAndroidBoxPolicy = new AndroidBoxPolicy[] {
			new AndroidBoxPolicy("godbox",true,false,true,false,false),
			new AndroidBoxPolicy("Amlogic",true,true,true,true,true),
			new AndroidBoxPolicy("bigfish",true,true,true,true,false),
			new AndroidBoxPolicy("sun8i",false,false,false,true,true),
	};

	private boolean _enableDebugMsg = false;
	private boolean _enableDebugKey = false;
	private TextView _debugText;
	private TextView _statusText;
	/**
	 * Counts alternating volume-up and volume-down presses in onKeyDown(); msgInvalidateDebugKey
	 * clears it two seconds after the last press.
	 */
	private int _debugKeyCount = 0;
	private boolean _debugKeyStateDown = false;
	private boolean _pausing = false;
	private boolean _seeking = false;
	private boolean _preparing = false;
	/**
	 * Set when the raw-mode buffering listener reports 100 percent and cleared by
	 * afterDataPrividerCreated() and every successful seek; ready() in raw mode depends on it.
	 */
	private boolean _rawBufferFinish = false;
    /**
     * True for three seconds after showStatusText(); while false the status text is blanked.
     */
    private boolean _showingStatus = false;
	private boolean _timeShift = false;
    /**
     * Set when the service disconnects so the next raw-mode createPlayer() rebuilds the surface
     * instead of handing the old one to the new service.
     */
    private boolean _recoverFromCrash = false;
    /**
     * Cleared by pause, resume and seek, filled by the failure message of a remote or player call,
     * and shown first in the debug text.
     */
    private String _lastErrMsg = "";

	private GestureDetector _gesture;
    private SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss");
    /**
     * Tracks the surface lifecycle; createPlayer() does nothing while it is false.
     */
    private boolean _surfaceOK = false;

	private Interfaces.OnErrorListener _onPlayError = null;
	/**
	 * Local copy of the arguments of one addFile() call, kept so the list can be replayed into a
	 * service bound later or rebound after a crash.
	 */
	class PlayItem {
		public String url;
		public int start;
		public int duration;
		public String streamer;
		public String opts;
		public int type;
		public PlayItem(String url, String streamer, String opts, int start, int duration, int type) {
			this.url = url;
			this.start = start;
			this.duration = duration;
			this.type = type;
			this.streamer = streamer;
			this.opts = opts;
		}
	}
	private List<PlayItem> _items = new ArrayList<PlayItem>();

	/**
	 * Returns an empty string when no service is bound or the remote call throws; the timer
	 * appends it to the debug text.
	 */
	public String getStatus() {
		try {
			if (_dataProvider!=null)
				return _dataProvider.getStatus();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean noSignal() {
		try {
			if (_dataProvider!=null)
				return _dataProvider.noSignal();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * pos -1 appends; otherwise 0 through the current size is accepted, so with two items pos 2
	 * appends and pos 3 returns false. The local list is updated even with no service bound, and
	 * afterDataPrividerCreated() later replays it in local order.
	 */
	public boolean addFile(String url, String streamer, String opts, int start, int duration, int pos, int type) {
		if (pos!=-1 && (pos<0 || pos>_items.size()))
			return false;
		PlayItem item = new PlayItem(url,streamer,opts,start,duration,type);
		if (pos==-1)
			_items.add(item);
		else
			_items.add(pos, item);

		if (_dataProvider!=null) {
			try {
				_dataProvider.addFile(url, streamer, opts, start, duration, pos, type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (_controllerView!=null)
			((IController)_controllerView).playSourceChanged();
		return true;
	}
	public int fileCount() {
		return _items.size();
	}
	/**
	 * Empties the local list first, so a later connection has nothing to replay even if the remote
	 * clear fails.
	 */
	public void clear() {
		_items.clear();
		if (_dataProvider!=null) {
			try {
				_dataProvider.clear();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView!=null)
			((IController)_controllerView).playSourceChanged();
	}
	/**
	 * The same index is sent to the service, which relies on the local and remote lists holding
	 * items in the same order.
	 */
	public boolean removeFile(int pos) {
		if (pos<0 || pos>=_items.size())
			return false;
		_items.remove(pos);
		if (_dataProvider!=null) {
			try {
				_dataProvider.removeFile(pos);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView!=null)
			((IController)_controllerView).playSourceChanged();
		return true;
	}
	/**
	 * False for an index out of range, with no service, or when the remote call throws.
	 */
	public boolean fileReady(int pos) {
		if (pos<0 || pos>=_items.size())
			return false;
		if (_dataProvider!=null) {
			try {
				return _dataProvider.fileReady(pos);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public P2PSPlayer(Context context) {
		super(context);
		init();
	}
	public P2PSPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	//////////////////////outside APIs//////////////////////////////////////////////////////////////////////
	
	//////////////////////file source/////////////////////////////////////////////////////////////////////////
	public boolean dataProviderCreated() {
		return _dataProvider!=null;
	}
	public IP2PSRemote getService() {
	    return _dataProvider;
    }
	public void setOnPlayError(Interfaces.OnErrorListener onError) {
		_onPlayError = onError;
	}
	public void setOnPreparedListener(Interfaces.OnPreparedListener onPrepared) {
		_onPrepared = onPrepared;
	}
	public void setOnCompletionListener(Interfaces.OnCompletionListener onComplete) {
		_onComplete = onComplete;
	}
	public void setOnSeekCompleteListener(Interfaces.OnSeekCompleteListener onSeek) {
		_onSeekComplete = onSeek;
	}
	public void setOnVideoSizeChangedListener(Interfaces.OnVideoSizeChangedListener onVideoSizeChanged) {
		_onVideoSizeChanged = onVideoSizeChanged;
	}
	public void setOnBufferingUpdateListener(Interfaces.OnBufferingUpdateListener onBufferUpdate) {
		_onBufferingUpdate = onBufferUpdate;
	}
	public boolean isLive() {
		if (!dataProviderCreated())
			return false;
		try {
			return _dataProvider.isLive();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * A provider value of 1 counts as being in time shift, while hasTimeShiftMode() below accepts
	 * any non-zero value.
	 */
	public boolean inTimeShiftMode() { //seek from a live source,so that we could watch before
		if (!dataProviderCreated())
			return false;
		try {
			return _dataProvider.inTimeShiftMode()==1;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean hasTimeShiftMode() {
		if (!dataProviderCreated())
			return false;
		try {
			return _dataProvider.inTimeShiftMode()!=0;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	//////////////////////play control/////////////////////////////////////////////////////////////////// 
	public void pause() {
        _lastErrMsg = "";
		_playing = false;
		_pausing = true;
        showStatusText();
		if (_controllerView!=null)
			((IController)_controllerView).statusChanged();
		if (_pausingView!=null) {
			_pausingView.setVisibility(View.VISIBLE);
			_pausingView.requestLayout();
		}
		if (_usingRaw) {
			if (_dataProvider!=null) {
				try {
					_dataProvider.pause();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}
     	if (_player==null)
    		return;
     	if (_preparing)
     		return;
     	try {
     		_player.pause();
     		try {
     			_dataProvider.pause();
     		} catch (RemoteException e) {
     			e.printStackTrace();
     			_lastErrMsg = e.getMessage();
     		}
     	}
     	catch(IllegalStateException ex) {
			_lastErrMsg = ex.getMessage();
     	}
	}
	/**
	 * With no service bound this starts a new binding and returns; playback then begins in
	 * afterDataPrividerCreated() because _playing is already true. In player mode a preparing
	 * player starts from its onPrepared handler, a missing one comes from the timer's
	 * createPlayer(), and a service that is not ready returns here for the timer to retry.
	 */
	public void resume() {
        _lastErrMsg = "";
		_playing = true;
		_pausing = false;
        showStatusText();
		if (_controllerView!=null)
			((IController)_controllerView).statusChanged();
		if (_pausingView!=null)
			_pausingView.setVisibility(View.INVISIBLE);
    	if (_dataProvider==null) {
			recreateDataProvider();
    		return;
    	}
		if (_usingRaw) {
			if (_dataProvider!=null) {
				try {
					_dataProvider.play();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}
     	if (_preparing)
     		return;
     	if (_player==null)
     		return;
     	try {
     		if (!_dataProvider.ready())
     			return;
     		_player.start();
     		_dataProvider.play();
     	}
     	catch(Exception ex) {
     		_lastErrMsg = ex.getMessage();
     		ex.printStackTrace();
     	}
	}
	/**
	 * Raw mode needs the service ready and a buffering report of 100 percent; player mode needs
	 * the service ready and no preparation in progress.
	 */
	public boolean ready() {
		if (_player==null && !_usingRaw)
			return false;
		if (_dataProvider==null)
			return false;
		boolean canPlay = false;
		try {
			canPlay = _dataProvider.ready();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		if (!canPlay)
			return false;
		if (_usingRaw) {
			return _rawBufferFinish;
		}
		return !_preparing;
	}
    public void seek(int msec) {  //auto play
		_pausing = false;
		innerSeek(msec,0,false,false,false);
	}
	public void seekToKeyFrame(int msec) {
		_pausing = false;
		innerSeek(msec,0,true,false,false);
	}
	public void seekByTimeCode(double timeCode,boolean recalculate,boolean hostClock,boolean hostIsUTC) {
		_pausing = false;
		innerSeek(0,timeCode,recalculate,hostClock,hostIsUTC);
	}
	/**
	 * Null when no service is bound or the remote call fails.
	 */
	public FileTimeInfo getFileTimeInfo(int id) {
		if (!dataProviderCreated())
			return null;
		try {
			return _dataProvider.getFileTimeInfo(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}
    /**
     * A non-zero timeCode selects a time-code seek, otherwise recalculate selects a key-frame
     * seek, otherwise a plain millisecond seek. The old player is closed before the service
     * repositions, and a fresh player is created after it. If the service refuses the seek the
     * method returns with the flags already set for playing, leaving the timer to build a player.
     * Clearing _onSeekCompleteCalled makes the next ready timer tick fire the seek-complete
     * callback.
     */
    private void innerSeek(int msec,double timeCode,boolean recalculate,boolean hostClock,boolean hostIsUTC) {
		Log.v("EnFocePlayer", "seek: "+msec);
		_lastErrMsg = "";
		if (!dataProviderCreated())
			return;
		if (!_usingRaw)
			closePlayer();
		_ended = false;
		_playing = true;
		_pausing = false;
		_needSeekToOldPos = false;
		_oldPos = msec;
		_onSeekCompleteCalled = false;
		if (_controllerView!=null)
			((IController)_controllerView).statusChanged();
		if (_pausingView!=null)
			_pausingView.setVisibility(View.INVISIBLE);

		try {
			if (timeCode!=0) {
				if (!_dataProvider.seekByTimeCode(timeCode,recalculate,hostClock,hostIsUTC))
					return;
				_rawBufferFinish = false;
			}
			else {
				if (recalculate) {
					if (!_dataProvider.seekToKeyFrame(msec))
						return;
					_rawBufferFinish = false;
				}
				else {
					if (!_dataProvider.seek(msec))
						return;
					_rawBufferFinish = false;
				}
			}
			// Raw mode leaves resuming output to the service; player mode asks it to play before
			// the new MediaPlayer connects.
			if (!_usingRaw) {
				_dataProvider.play();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			if (!_usingRaw) {
				closePlayer();
				createPlayer();
			}
            showStatusText();
		} catch (Exception e) {
			_lastErrMsg = e.getMessage();
			e.printStackTrace();
		}
	}
	public int duration() {
		if (!dataProviderCreated())
			return 0;
		try {
			return _dataProvider.duration();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * A result of 0 means no time code, and setTimeText() then omits the time line. Raw mode maps
	 * the service's raw time, where -1 means none; player mode maps the MediaPlayer position
	 * through the service.
	 */
	public double getTimeCode() {
		if (!dataProviderCreated())
			return 0;
		if (_usingRaw) {
			try {
				int t = _dataProvider.getRawTime();
				if (t==-1)
					return 0;
				return _dataProvider.getOutSidePlayerTimeCode(t);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return 0;
		}
    	if (_player==null)
    		return 0;
		if (_preparing)
			return 0;
		int pos = 0;
		try {
			pos = _player.getCurrentPosition();
		}
		catch(Exception e) {
    		return 0;
    	}
		try {
			return _dataProvider.getOutSidePlayerTimeCode(pos);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Returns -1, not 0, when no position is known, so the timer can keep the previous
	 * _currentPos. A known negative time is clamped to 0 before being mapped: a raw time of -1
	 * gives -1, while -5 is mapped as 0.
	 */
	private int currentPositionInner() {
		if (!dataProviderCreated())
			return -1;
		if (_usingRaw) {
			try {
				int pos = _dataProvider.getRawTime();
				if (pos==-1)
					return -1;
				if (pos<0)
					pos = 0;
				return _dataProvider.getOutSidePlayerStreamTime(pos);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return -1;
		}
        if (_player==null)
        	return -1;
		if (_preparing)
			return -1;
		int pos=0;
		try {
			pos = _player.getCurrentPosition();
		}
		catch(Throwable t) {
			return -1;
		}
		try {
			if (pos<0)
				pos = 0;
			return _dataProvider.getOutSidePlayerStreamTime(pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return -1;
	}
    /**
     * Public form of currentPositionInner() that reports an unknown position as 0.
     */
    public int currentPosition() {
    	int pos = currentPositionInner();
    	if (pos==-1)
    		return 0;
    	return pos;
    }
    /**
     * Raw mode reports false while the service is buffering; player mode needs a player object and
     * _playing set.
     */
    public boolean playing() { //does not check `ready()`
    	if (_dataProvider==null)
    		return false;
    	if (_player==null && !_usingRaw)
    		return false;
    	if (!_playing)
    		return false;
    	if (_usingRaw) {
    		try {
				return !_dataProvider.rawBufferring();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    	return _playing;
	}
	public boolean pausing() {
		return _pausing;
	}
	/**
	 * Outside raw mode this is true while seeking, or while playback is wanted but playing() is
	 * false and the player is neither paused nor ended, for example before the timer has created a
	 * player. In raw mode the service's buffering flag replaces that value.
	 */
	public boolean isBufferring() {
		boolean buffering = _seeking || (!playing() && !_pausing && !_ended && _playing);
		if (_usingRaw && _dataProvider!=null) {
			try {
				buffering = _dataProvider.rawBufferring();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return buffering;
	}
	public void enableStatusText(boolean enable) {
        if (enable)
            _statusText.setVisibility(View.VISIBLE);
        else
            _statusText.setVisibility(View.INVISIBLE);
        updateStatusText();
    }
	/**
	 * Turning it on installs new layout params with a zero top margin, discarding any offset from
	 * dragging or the volume keys.
	 */
	public void enableDebugText(boolean enable) {
		if (enable!=_enableDebugMsg) {
			if (enable) {
				FrameLayout.LayoutParams lpText = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				_debugText.setLayoutParams(lpText);
			}
		}
		_enableDebugMsg = enable;
		if (enable)
			_debugText.setVisibility(View.VISIBLE);
		else
			_debugText.setVisibility(View.INVISIBLE);
	}
	public void enableDebugKey(boolean enable) {
		_enableDebugKey = enable;
	}
	/**
	 * closeService() releases the player and unbinds the service. All handler messages, including
	 * the self-repeating timer, are removed, so ticks stop until afterDataPrividerCreated() runs
	 * again. Setting _onSeekCompleteCalled to true keeps a pending seek callback from firing
	 * later.
	 */
	public void stop() {
		if (_player!=null)
			Log.v("EnFocePlayer", "player: "+_player.hashCode()+",count="+_activePlayerCount);
		closeService();
        _playing = false;
        _preparing = false;
		_seeking = false;
        _pausing = false;
		_needSeekToOldPos = false;
		_currentPos = 0;
		_oldPos = 0;
		_videoWidth = 0;
		_videoHeight = 0;
		_everReady = false;
		_onPreparedCalled = false;
		_onSeekCompleteCalled = true;
		_lastLoading = false;
		_handler.removeCallbacksAndMessages(null);
		if (_controllerView!=null)
			((IController)_controllerView).statusChanged();
		if (_pausingView!=null)
			_pausingView.setVisibility(View.INVISIBLE);
		if (_loadingView!=null)
			_loadingView.setVisibility(View.INVISIBLE);
	}
	/**
	 * The surface is re-added at index 0 so it stays beneath the overlay children; detaching and
	 * reattaching destroys and recreates its surface, so the holder callbacks close and then
	 * recreate the player.
	 */
	public void clearScreen() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_sf.getLayoutParams();
		removeView(_sf);
		addView(_sf,0);
		_sf.setLayoutParams(lp);
		_holder = _sf.getHolder();
	}
	public P2PSMgr.P2PSFileInfo getCurrentFileInfo() {
		if (_dataProvider==null) {
			Log.e("P2PSService","Service is not init");
			return null;
		}
		try {
			return P2PSMgr.getFileInfo(_dataProvider,_dataProvider.getCurrentPlayVsid());
		}
		catch(Throwable tr) {
			tr.printStackTrace();
			return null;
		}
	}
	public boolean ended() {
		return _ended;
	}
	/**
	 * Same as stop(); the service binding is released and the view can be reused.
	 */
	public void release() {
		stop();
	}

	protected View _controllerView;
	protected View _loadingView;
	protected View _pausingView;
	/**
	 * A width or height of 0 means wrap content; passing the current view does nothing and passing
	 * null only removes the old one. Visibility is later driven by updateStatusText().
	 */
	public void setLoadingView(View view,int width,int height) {
		if (view==_loadingView)
			return;
		if (_loadingView!=null)
			removeView(_loadingView);
		_loadingView = view;
		if (_loadingView==null)
			return;
		if (width==0)
			width = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (height==0)
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(width,height);
		lp.gravity = android.view.Gravity.CENTER;
		addView(_loadingView);
		_loadingView.setLayoutParams(lp);
		_loadingView.requestLayout();
	}
	/**
	 * Same layout rules as setLoadingView(); the new view starts visible only if playback is
	 * paused.
	 */
	public void setPausingView(View view,int width,int height) {
		if (view==_pausingView)
			return;
		if (_pausingView!=null)
			removeView(_pausingView);
		_pausingView = view;
		if (_pausingView==null)
			return;
		if (width==0)
			width = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (height==0)
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(width,height);
		lp.gravity = android.view.Gravity.CENTER;
		addView(_pausingView);
		_pausingView.setLayoutParams(lp);
		_pausingView.requestLayout();
		if (_pausing) {
			_pausingView.setVisibility(View.VISIBLE);
		}
		else {
			_pausingView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The previous controller is detached and removed first; a view that does not implement
	 * IController is ignored and leaves no controller attached. A margin of 0 with both sizes 0
	 * gives a wrap-content bar centred horizontally.
	 */
	public void setControllerView(View view,int width,int height,int margin,boolean bottom) {
		if (view==_controllerView)
			return;
		if (_controllerView!=null) {
			((IController)_controllerView).detachPlayer();
			removeView(_controllerView);
			_controllerView = null;
		}
		if (!(view instanceof IController))
			return;
		_controllerView = view;
		if (width==0)
			width = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (height==0)
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(width,height);
		if (bottom) {
			lp.gravity = android.view.Gravity.BOTTOM|android.view.Gravity.CENTER_HORIZONTAL;
			lp.bottomMargin = margin;
		}
		else {
			lp.gravity = android.view.Gravity.TOP|android.view.Gravity.CENTER_HORIZONTAL;
			lp.topMargin = margin;
		}
		addView(view);
		view.setLayoutParams(lp);
		view.setVisibility(View.VISIBLE);
		view.requestLayout();
		((IController)view).attachPlayer(this);
	}
	public void showController(boolean show) {
		if (_controllerView!=null) {
			if (show)
				((IController)_controllerView).showController();
			else
				((IController)_controllerView).hideController();
		}
	}
	public SurfaceView getSurfaceView() {
		return _sf;
	}
	/**
	 * Layout changes only when the ratio differs; -1 makes _updateAspect() read the current view
	 * size.
	 */
	public void setDisplayAspectRatio(double r) {
		if (_aspectRatio!=r) {
			_aspectRatio = r;
			_updateAspect(-1,-1);
		}
	}
	public double getDisplayAspectRatio() {
		return _aspectRatio;
	}
	public int getVideoWidth() {
		return _videoWidth;
	}
	public int getVideoHeight() {
		return _videoHeight;
	}
	////////////inner api///////////////////////////////////////////////////////////////////////////////
	private void _updateAspect(int width,int height) {
		if (_sf==null)
			return;
		if (width==-1) {
			width = getWidth();
			height = getHeight();
		}
		double aspectRatio = _aspectRatio;
        if (width == 0 || height == 0)
        	aspectRatio = 0;        
        if (aspectRatio<0) {
	        if (_videoWidth!=0 && _videoHeight!=0)
	        	aspectRatio = _videoWidth/(double)_videoHeight;
	        else
	        	aspectRatio = 0;
        }
        if (aspectRatio==0) {
        	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        	_sf.setLayoutParams(lp);
        	return;
        }
		int realW, realH;
		// Width larger than the ratio allows means the height limits the picture; otherwise the
		// width does.
		if (width>(height*aspectRatio)) {
			realW = (int)(height*aspectRatio);
			realH = height;
		}
		else {
			realW = width;
			realH = (int)(width/aspectRatio);
		}
		LayoutParams lp = new LayoutParams(realW,realH);
		int topMargin = (height-realH)/2;
		int leftMargin = (width-realW)/2;
		// Integer truncation of realW or realH cannot make a margin negative here, but the clamp
		// keeps setMargins() non-negative.
		if (topMargin<0) topMargin = 0;
		if (leftMargin<0) leftMargin = 0;
		lp.setMargins(leftMargin, topMargin,leftMargin,topMargin);
		_sf.setLayoutParams(lp);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		_updateAspect(w,h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private Handler _handler;
	/**
	 * Makes the prepared callback fire once per play session, whichever of the timer or the
	 * MediaPlayer handler sees readiness first; only stop() clears it.
	 */
	private boolean _onPreparedCalled = false;
	/**
	 * False while a seek waits for its completion callback; the timer sets it back once the player
	 * is ready.
	 */
	private boolean _onSeekCompleteCalled = true;
	private void init() {
		try {
			// Any throwable from the probe counts as no hardware decoder.
			_hasHardAVC = P2PSMediaPlayer.hasHardwareCodecForType("video/avc");
		}
		catch(Throwable t) {
			_hasHardAVC = false;
		}
		try {
			_codecList = P2PSMediaPlayer.getSupportedVideoCodecList(true);
		}
		catch(Throwable t) {
			_codecList = "";
		}

		// The surface always measures to the size its measure spec offers, defaulting to 0, so the
		// layout params from _updateAspect() alone decide its size.
		SurfaceView sf = new SurfaceView(getContext()) {
	        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        	int w = getDefaultSize(0, widthMeasureSpec);
	            int h = getDefaultSize(0, heightMeasureSpec);
	            setMeasuredDimension(w,h);
	        }
		};
    	FrameLayout.LayoutParams lpSurface = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	addView(sf);
    	sf.setLayoutParams(lpSurface);

		_debugText = new TextView(getContext());
		_debugText.setVisibility(View.INVISIBLE);
		addView(_debugText);
		FrameLayout.LayoutParams lpText = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_debugText.setLayoutParams(lpText);
		_debugText.setTextColor(0xff00ff00);
		_debugText.setGravity(Gravity.LEFT);
		_debugText.setTextSize(20);
		// Dragging the visible debug text moves it vertically by the scroll distance.
		_gesture = new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
				if (_debugText.getVisibility()==View.VISIBLE) {
					FrameLayout.LayoutParams lpText = (FrameLayout.LayoutParams)_debugText.getLayoutParams();
					lpText.topMargin += distanceY;
					_debugText.setLayoutParams(lpText);
				}
				return true;
			}
		});
		_debugText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (_gesture!=null) {
					_gesture.onTouchEvent(event);
				}
				// Returning false lets the touch continue to other handlers.
				return false;
			}
		});

		_statusText = new TextView(getContext());
		_statusText.setLayoutParams(lpText);
		_statusText.setGravity(Gravity.LEFT);
		_statusText.setTextColor(0xff00ff00);
		_statusText.setTextSize(32);
		_statusText.setFocusable(false);
		addView(_statusText);

		_sf = sf;
        _sf.setFocusable(false);
        _holder = _sf.getHolder();
	    // A new surface may start a player; losing the surface while paused stores the position so
	    // the next player resumes there, and the player is closed because its display is gone.
	    _holder.addCallback(new SurfaceHolder.Callback() {
	        public void surfaceCreated(SurfaceHolder holder) {
				_surfaceOK = true;
	        	createPlayer();
	        }
	        public void surfaceDestroyed(SurfaceHolder holder) {
				_surfaceOK = false;
				if (pausing() && !_needSeekToOldPos) {
					_needSeekToOldPos = true;
					_oldPos = _currentPos;
				}
	        	closePlayer();
	        }
	        public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
	        }
	    });
	    _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        _player = null;
        
        // msgRestart closes the player, runs resume() and restarts the timer in 100 ms, since the
        // error and completion handlers remove the timer first. msgTimer runs one tick and
        // schedules the next, so a single message keeps the loop going until stop() clears it.
        _handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case msgRestart:
					closePlayer();
					resume();
					_handler.removeMessages(msgTimer);
					_handler.sendEmptyMessageDelayed(msgTimer, 100);
					break;
				case msgHideStatus:
                    _showingStatus = false;
					updateStatusText();
					break;
				case msgTimer:
					onTimer();
					_handler.removeMessages(msgTimer);
					_handler.sendEmptyMessageDelayed(msgTimer, 100);
					break;
				case msgInvalidateDebugKey:
					_debugKeyCount = 0;
					_debugKeyStateDown = false;
					break;
				}
			}
        };
		// Starts the service as soon as the view exists; binding waits for resume().
		try {
			Intent intent = new Intent(this.getContext(),
					P2PSService.class);
			this.getContext().startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs every 100 ms once a service is connected.
	 */
	private void onTimer() {
		if (_enableDebugMsg) {
			String debugMsg = _lastErrMsg+"\n";
			if (_usingRaw) {
				debugMsg += "RawBufferLength: ";
				if (_dataProvider!=null) {
					try {
						debugMsg += Long.toString(_dataProvider.getRawBufferLength() / 1000);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				else {
					debugMsg += "0";
				}
				debugMsg += "\n";
			}
			debugMsg += getStatus();
			_debugText.setText(debugMsg);
		}
		// Position, callbacks and resume points are only refreshed while ready() holds.
		if (ready()) {
			int pos = currentPositionInner();
			if (pos != -1)
				_currentPos = pos;
			if (_controllerView!=null && !_pausing) {
				((IController)_controllerView).updatePosition(_currentPos, duration());
			}
			// Live streams outside time shift never resume at a stored position; on-demand and
			// time-shifted streams remember the current position every tick, so a rebuilt player
			// continues from it.
			if (_dataProvider!=null) {
				try {
					if (_dataProvider.isLive() && _dataProvider.inTimeShiftMode() != 1)
						_needSeekToOldPos = false;
					else {
						_needSeekToOldPos = true;
						_oldPos = _currentPos;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Raw mode has no MediaPlayer callback, so this is where its prepared event fires.
			if (!_onPreparedCalled) {
				_onPreparedCalled = true;
				if (_controllerView != null)
					((IController)_controllerView).statusChanged();
				if (_onPrepared != null)
					_onPrepared.onPrepared();
			}
			if (!_onSeekCompleteCalled) {
				_onSeekCompleteCalled = true;
				if (_controllerView != null)
					((IController)_controllerView).statusChanged();
				if (_onSeekComplete != null)
					_onSeekComplete.onSeekComplete();
			}
		}
		// Retries player creation each tick; createPlayer() returns early while a player exists,
		// playback is not wanted, or the service is not ready.
		if (!_usingRaw) {
			createPlayer();
		}
		try {
			checkEOF();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		checkError();

		updateStatusText();
	}
	private boolean _errorFired;
	/**
	 * Reports a service error at most once until afterDataPrividerCreated() clears _errorFired;
	 * the service is closed before the listener is told, which receives an empty Exception and a
	 * null extra.
	 */
	private void checkError() {
		if (_dataProvider == null)
			return;
		if (_errorFired)
			return;
		try {
			if (_dataProvider.error()==true) {
				_errorFired = true;
				closeService();
				callError(new Exception(),null);
				if (_controllerView!=null) {
					((IController)_controllerView).statusChanged();
				}
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs only while playback is wanted and not paused or preparing; raw mode trusts the
	 * service's end flag, while player mode watches for the stall described below.
	 */
	private void checkEOF() {
        if (_dataProvider==null)
        	return;
        if (!_playing)
        	return;
		if (_pausing || _preparing)
			return;
		if (_usingRaw) {
			try {
				if (_dataProvider.isEof()) {
					_playing = false;
					_ended = true;
					if (_onComplete != null)
						_onComplete.onCompletion();
					if (_controllerView != null)
						((IController)_controllerView).statusChanged();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		try {
			if (_dataProvider.stopped()) {
				Log.v("EnFocePlayer", "data provider stop");
				// Once the provider has stopped, end of stream is declared only after the player
				// position stays unchanged for more than 30 timer ticks, about 3 seconds at the
				// 100 ms timer.
				// The completion handler may have closed the player already; no player means no
				// progress either.
				if (_player == null || _player.getCurrentPosition() == _lastCheckPos) {
					_samePosCount++;
					Log.v("EnFocePlayer", "data provider was stopped, same pos check: " + _samePosCount);
					if (_samePosCount > 30) {
						_playing = false;
						_ended = true;
						try {
							if (_player != null)
								_player.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (_onComplete != null)
							_onComplete.onCompletion();
						if (_controllerView != null)
							((IController)_controllerView).statusChanged();
					}
				} else {
					// Playback is still moving, so the stall count restarts; on devices whose
					// policy sets bufferEmptyToEnd, a stopped service that is buffering is treated
					// as the end at once.
					_lastCheckPos = _player.getCurrentPosition();
					_samePosCount = 0;
					if (bufferEmptyToEnd && _dataProvider.bufferring()) {
						_playing = false;
						_ended = true;
						try {
							_player.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (_onComplete != null)
							_onComplete.onCompletion();
						if (_controllerView != null)
							((IController)_controllerView).statusChanged();
					}
					Log.v("EnFocePlayer", "data provider was stopped, pos: " + _lastCheckPos);
				}
			} else {
				// While the service has not stopped, the stall detector is reset to its unsampled
				// state.
				_lastCheckPos = -2;
				_samePosCount = 0;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Playback policy filled by setupPlayPolicy(), which must run before playback starts: useTS
	 * and usePadding pick the stream path in createPlayer(), traditionalMode picks the mode passed
	 * to beginPlay(), and bufferEmptyToEnd is read by checkEOF().
	 */
	public boolean useTS = false;
	public boolean usePadding = false;
	public boolean bufferEmptyToEnd = false;
	public boolean traditionalMode = false;
	/**
	 * Setup order matters: the timer starts first, the size listener is registered, beginPlay()
	 * runs, and only afterwards does usingRaw() report which mode beginPlay() chose. Service
	 * callbacks are posted to _handler so view state changes on the handler's thread.
	 */
	private void afterDataPrividerCreated() { //call by service
		_handler.removeMessages(msgTimer);
    	_handler.sendEmptyMessage(msgTimer);
		_usingRaw = false;
		_rawBufferFinish = false;
		try {
			_dataProvider.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener.Stub() {
				@Override
				public void onVideoSizeChanged(final int width, final int height) throws RemoteException {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_videoWidth = width;
							_videoHeight = height;
							_updateAspect(-1, -1);
							if (_onVideoSizeChanged != null)
								_onVideoSizeChanged.onVideoSizeChanged(width, height);
						}
					});
				}
			});
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		try {
			// Null lets the service choose; traditionalMode asks for "tsserver".
			String playMode = null;
			if (traditionalMode)
				playMode = "tsserver";
			_dataProvider.beginPlay(playMode);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		try {
			_usingRaw = _dataProvider.usingRaw();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (_usingRaw) {
			try {
				_dataProvider.setOnBufferingUpdateListener(new OnBufferingUpdateListener.Stub() {
					@Override
					public void onBufferingUpdate(final int percent) throws RemoteException {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								if (percent==100)
									_rawBufferFinish = true;
								if (_onBufferingUpdate!=null)
									_onBufferingUpdate.onBufferingUpdate(percent);
							}
						});
					}
				});
			}
			catch(RemoteException e) {
				e.printStackTrace();
			}
		}
    	// Replays the local playlist by appending each item, which keeps the service's order equal
    	// to the local one.
    	for (int i=0;i<_items.size();i++) {
    		PlayItem item = _items.get(i);
    		try {
				_dataProvider.addFile(item.url, item.streamer, item.opts, item.start, item.duration, -1,item.type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}  
		// Raw mode attaches the surface before asking the service to play; player mode starts the
		// service first and then builds the MediaPlayer against it.
		if (_usingRaw) {
			_errorFired = false;
			createPlayer(); //begin if surface ok	
		}
		if (_playing) {
			try {
				_dataProvider.play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (!_usingRaw) {
			_errorFired = false;
			createPlayer(); //begin if surface ok
		}
	}

	private void callError(Exception e,String extra) {
		if (_onPlayError != null)
			_onPlayError.onError(e,extra);
	}
	
	/**
	 * The player is closed and the listener removed before endPlay(), and both fields are cleared
	 * before unbinding, so callbacks arriving afterwards see no service and unbinding runs at most
	 * once per connection.
	 */
	private void closeService() {
		closePlayer();
		if (_dataProvider!=null) {
			try {
				_dataProvider.setOnVideoSizeChangedListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_dataProvider.endPlay();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		ServiceConnection svc = _svcConn;
		_svcConn = null;
		_dataProvider = null;
		if (svc!=null) {
			try {
				getContext().unbindService(svc);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * Tears down any current connection, starts the service and binds again. On disconnect the
     * current position is kept and raw mode is flagged for surface recovery before rebinding.
     * Returns true whenever bindService() does not throw, even if it reports failure.
     */
    private boolean recreateDataProvider() {
    	closeService();
    	Intent it = new Intent(this.getContext(), P2PSService.class);
    	this.getContext().startService(it);
    	_svcConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				_dataProvider = IP2PSRemote.Stub.asInterface(service);
				afterDataPrividerCreated();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				_oldPos = _currentPos;
                _recoverFromCrash = true;
				closeService();
				recreateDataProvider();
			}
		};

    	Intent intent = new Intent(this.getContext(),
				P2PSService.class);
        try {
            if (!getContext().bindService(intent, _svcConn, Context.BIND_AUTO_CREATE)) {
                Log.e("P2PSService", "Bind to play failed");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
		return false;
    }
	/**
	 * A player that is still preparing is not released here; its reference is dropped, and when it
	 * finishes preparing its onPrepared handler sees it is no longer current and releases it.
	 * stop() is called only on a player that reached the prepared state.
	 */
	private void closePlayer() {
		if (_usingRaw && dataProviderCreated()) {
			try {
				_dataProvider.setSurface(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_player != null && !_preparing) {
			if (_everReady) {
				try {
					_player.stop();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				_player.reset();
				_player.setSurface(null);
			}
			catch(Throwable e){
				e.printStackTrace();
			}
			try {
				_player.release();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			_activePlayerCount--;
		}
		_ended = false;
		_player = null;
		_preparing = false;
		_lastLoading = false;
		if (_controllerView!=null)
			((IController)_controllerView).statusChanged();
		setKeepScreenOn(false);
	}
	/**
	 * Builds the pipeline for the current mode once both the surface and the service exist;
	 * surface creation, each timer tick, seeks and service setup all call it.
	 */
	private void createPlayer() { //create when surface create and file source addFile
		if (!_surfaceOK || !dataProviderCreated())
			return;
		if (_usingRaw) {
            // After a service crash the old surface is not reused: the view is re-added under the
            // overlays and _surfaceOK cleared, so attaching waits for the next surfaceCreated().
            if (_recoverFromCrash) {
                _surfaceOK = false;
                _recoverFromCrash = false;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_sf.getLayoutParams();
                removeView(_sf);
                addView(_sf,0);
                _sf.setLayoutParams(lp);
                _holder = _sf.getHolder();
                return;
            }
			try {
				Surface surface = _sf.getHolder().getSurface();
				// An invalid surface is only logged and still handed to the service.
				if (!surface.isValid()) {
					Log.v("P2PSService", "Surface for player is not valid");
				}
				_dataProvider.setSurface(surface);
				setKeepScreenOn(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				// Stored positions are applied only to non-live streams; the flag is cleared
				// either way.
				if (_needSeekToOldPos) {
					if (!_dataProvider.isLive()) {
						Log.v("EnFocePlayer","Seek to old pos: "+_oldPos);
						_dataProvider.seek(_oldPos);
					}
					_needSeekToOldPos = false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}

		if (_player!=null)
			return;
        showStatusText();
		// A stopped or paused-before-start session keeps no player; resume() or a seek sets
		// _playing and the timer then creates one.
		if (!_playing) //don't alloc player when stopped, leave a stub
			return;
     	if (_preparing) //already on preparing
     		return;
		boolean canPlay = false;
     	try {
			canPlay = _dataProvider.ready();
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
        if (!canPlay) //Not ready
        	return;
		try {
			if (_needSeekToOldPos) {
				if (!_dataProvider.isLive()) {
					Log.v("EnFocePlayer","Seek old position: "+_oldPos);
					_dataProvider.seek(_oldPos);
				}
				_needSeekToOldPos = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
     	// Set before prepareAsync() so that timer ticks and closePlayer() leave the preparing
     	// player alone.
     	_preparing = true;
		_activePlayerCount++;
     	_player = new MediaPlayer();
     	_player.setLooping(false);
     	_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
     	_player.setDisplay(_holder);
		Log.v("EnFocePlayer", "create player: "+_player.hashCode()+", playercount="+_activePlayerCount);
		MediaPlayer.OnPreparedListener prepared = new MediaPlayer.OnPreparedListener() {
      	   public void onPrepared(MediaPlayer player) {
				// A player that finished preparing after being replaced or closed is stopped and
				// released here instead.
				if (player!=_player) {
					Log.v("EnFocePlayer", "onPrepared close old player: "+ player.hashCode());
					try {
						player.stop();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						player.release();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					_activePlayerCount--;
					return;
				}
				_player.start();
				_preparing = false;
				_seeking = false;
				_everReady = true;
				if (!_onPreparedCalled) {
					_onPreparedCalled = true;
					if (_onPrepared!=null)
						_onPrepared.onPrepared();
				}
				// A pause that arrived while preparing is applied now that the player has started.
				if (_pausing)
					pause();
				try {
					_timeShift = _dataProvider.inTimeShiftMode()==1;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
                updateStatusText();
				if (_controllerView!=null)
					((IController)_controllerView).statusChanged();
     	   }
      	};
      	_player.setOnPreparedListener(prepared);
      	MediaPlayer.OnErrorListener err = new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what,int extra) {
				// A stale player is released and false is returned.
				if (player!=_player) {
					Log.v("EnFocePlayer","onError release old player: "+player.hashCode()+", playercount="+_activePlayerCount);
					try {
						player.release();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					_activePlayerCount--;
					return false;
				}
				// For on-demand or time-shifted streams the current position is kept so the
				// restarted player resumes there.
				if (_dataProvider!=null) {
					try {
						if (_dataProvider.isLive() && _dataProvider.inTimeShiftMode() != 1)
							_needSeekToOldPos = false;
						else {
							_needSeekToOldPos = true;
							_oldPos = _currentPos;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				_preparing = false;
				_everReady = false;
				Log.v("EnFocePlayer","onError "+what+","+extra+" close current player: "+_player.hashCode()+", playercount="+_activePlayerCount);
				// The failed player is closed, the timer stopped, and msgRestart then runs
				// resume() and restarts the timer; returning false leaves MediaPlayer to report
				// completion as well.
				closePlayer();
				_handler.removeMessages(msgTimer);
				_handler.sendEmptyMessage(msgRestart);
				return false;
			}
		};
		_player.setOnErrorListener(err);
		MediaPlayer.OnCompletionListener cpl = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (player!=_player) {
					player.release();
					return;
				}
				// Clearing _preparing first lets closePlayer() release this player.
				_preparing = false;
				closePlayer();
				if (_dataProvider!=null) {
					try {
						// Once every file has stopped nothing is restarted; checkEOF() decides the
						// end of playback.
						if (_dataProvider.stopped()) //all files stop
							return;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try {
						if (!_dataProvider.isLive() || _dataProvider.inTimeShiftMode()==1) {
							_needSeekToOldPos = true;
							_oldPos = _currentPos;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				_handler.removeMessages(msgTimer);
				_handler.removeMessages(msgRestart);
				_handler.sendEmptyMessage(msgRestart);
			}
		};
	   _player.setOnCompletionListener(cpl);
	   MediaPlayer.OnVideoSizeChangedListener sizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		  @Override
		  public void onVideoSizeChanged(MediaPlayer mp, int width,int height) {
			  _videoWidth = width;
			  _videoHeight = height;
			  _updateAspect(-1,-1);
			  if (_onVideoSizeChanged !=null)
				  _onVideoSizeChanged.onVideoSizeChanged(width, height);
		  }
	  };
	  _player.setOnVideoSizeChangedListener(sizeListener);
	  MediaPlayer.OnBufferingUpdateListener buffer = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (_onBufferingUpdate!=null)
				_onBufferingUpdate.onBufferingUpdate(percent);
	    }
	  };
	  _player.setOnBufferingUpdateListener(buffer);
	  if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	  	_sf.requestLayout();
      try {
    	    String url;
		// The player reads from the service over loopback HTTP at the port the service reports: TS
		// policy gives /livep.ts with padding or /live.ts without, otherwise /live.m3u8.
		String server = "http://127.0.0.1:"+Integer.toString(_dataProvider.port());
		if (useTS) {
			if (usePadding)
				url = server + "/livep.ts";
			else
				url = server+"/live.ts";
		}
		else
			url = server+"/live.m3u8";
    	// The service is asked to play before the player connects to the URL.
    	_dataProvider.play();
		_player.setDataSource(url);
		_player.prepareAsync();
      }
      catch(Exception e) {
    	     // Clearing _preparing first makes closePlayer() release the half-built player.
    	     _preparing = false;
    	     closePlayer();
    	     e.printStackTrace();
    	     return;      
      }
      setKeepScreenOn(true);
	}  
	/**
	 * Left-pads with zeros to at least n digits: (7,2) gives "07", and longer values are kept
	 * whole.
	 */
	private static String ToTextN(int value,int n) {
	    String txt = Integer.toString(value);
	    while(txt.length()<n) {
	    	txt = "0"+txt;
	    }
	    return txt;
	}
    /**
     * Whole seconds only: 3725000 ms is 3725 s, giving 01:02:05; hours do not wrap, so 100 hours
     * prints as "100".
     */
    private static String ToHHMMSS(int msec) {
    	msec /= 1000;
	    int hours = msec / 3600;
	    int minutes = (msec / 60) % 60;
	    int seconds = msec % 60;
	    return ToTextN(hours,2)+":"+ToTextN(minutes,2)+":"+ToTextN(seconds,2);
	}
    /**
     * Shows the status for three seconds; each call replaces the pending hide, extending the time.
     */
    private void showStatusText() {
            _showingStatus = true;
            updateStatusText();
            _handler.removeMessages(msgHideStatus);
            _handler.sendEmptyMessageDelayed(msgHideStatus, 3000);
    }
    /**
     * Chooses a label in priority order: seeking, then actually playing (live, time shift, ended
     * or on-demand), paused, ended, loading while playback is wanted, else empty. Seeking and
     * loading also set the loading flag, which raw mode replaces with the service's buffering
     * flag. The controller is notified only when that flag changes, and the loading view follows
     * it.
     */
    private void updateStatusText() {
        String buf;
		boolean loading = false;
		if (_seeking) {
			buf = "定位";
			loading = true;
		}
		else
		if (playing()) {
			if (isLive()) {
				if (_timeShift)
					buf = "回看";
				else
					buf = "直播";
			}
			else {
				if (_ended)
					buf = "结束";
				else
					buf = "点播";
			}
		}
		else
		if (_pausing) {
			buf = "暂停";
		}
		else
		{
			if (_ended)
				buf = "结束";
			else {
				if (_playing) {
					buf = "加载";
					loading = true;
				}
				else
					buf = "";
			}
		}
		if (_usingRaw && _dataProvider!=null) {
			try {
				loading = _dataProvider.rawBufferring();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_lastLoading!=loading) {
			_lastLoading = loading;
			if (_controllerView!=null)
				((IController)_controllerView).statusChanged();
		}

		if (_loadingView!=null) {
			if (loading)
				_loadingView.setVisibility(View.VISIBLE);
			else
				_loadingView.setVisibility(View.INVISIBLE);
		}

        if (!_showingStatus) {
            _statusText.setText("");
        }
        else {
            setTimeText(buf);
        }
    }
    /**
     * On-demand streams add position and duration; a non-zero time code is treated as epoch
     * milliseconds and shown as local HH:mm:ss.
     */
    private void setTimeText(String buf) {
        buf += "    \n";
        if (!isLive()) {
            buf += ToHHMMSS(currentPosition()) + " / " + ToHHMMSS(duration());
            buf += "    \n";
        }
        double timeCode = getTimeCode();
        if (timeCode!=0) {
            Date date = new Date();
            date.setTime((long)timeCode);
            buf += "时间: ";
            buf += _sdf.format(date);
            buf += "    \n";
        }
        _statusText.setText(buf);
    }
	/**
	 * With debug keys enabled, each alternating volume-up then volume-down press adds to a count;
	 * repeating a key or starting with volume-down resets it, and a count above 10 toggles the
	 * debug text. The volume keys also move the debug text 50 px. When handleKey is false the key
	 * is passed to the superclass but false is always returned; otherwise Enter or D-pad centre
	 * toggles pause, and the controller view gets the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (_enableDebugKey) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (_enableDebugMsg) {
						FrameLayout.LayoutParams lpText = (FrameLayout.LayoutParams) _debugText.getLayoutParams();
						lpText.topMargin -= 50;
						_debugText.setLayoutParams(lpText);
					}
					if (_debugKeyStateDown) {
						_debugKeyCount = 0;
						_debugKeyStateDown = false;
					} else {
						_debugKeyStateDown = true;
						_debugKeyCount++;
					}
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (_enableDebugMsg) {
						FrameLayout.LayoutParams lpText = (FrameLayout.LayoutParams) _debugText.getLayoutParams();
						lpText.topMargin += 50;
						_debugText.setLayoutParams(lpText);
					}
					if (_debugKeyStateDown) {
						_debugKeyCount++;
						_debugKeyStateDown = false;
					} else {
						_debugKeyStateDown = false;
						_debugKeyCount = 0;
					}
				}
				if (_debugKeyCount > 10) {
					_debugKeyStateDown = false;
					_debugKeyCount = 0;
					if (_enableDebugMsg) {
						enableDebugText(false);
					} else {
						enableDebugText(true);
					}
				}
				_handler.removeMessages(msgInvalidateDebugKey);
				// A two-second gap between presses invalidates the sequence.
				_handler.sendEmptyMessageDelayed(msgInvalidateDebugKey, 2000);
			}
		}
		if (!handleKey) {
			super.onKeyDown(keyCode, event);
			return false;
		}
		if (event.getAction()==KeyEvent.ACTION_DOWN && (keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER)) {
			if (!pausing()) {
				pause();
				showController(true);
			}
			else
				resume();
		}
		if (_controllerView!=null)
			return _controllerView.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Mirrors onKeyDown(): false whenever handleKey is off, otherwise the controller view decides.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!handleKey) {
			super.onKeyUp(keyCode, event);
			return false;
		}
		if (_controllerView!=null)
			return _controllerView.onKeyUp(keyCode,event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Off by default, so key presses are not consumed by the player.
	 */
	public boolean handleKey = false;
	/**
	 * Starts from m3u8 with padding and no early end, forcing traditional mode when no hardware
	 * AVC decoder was found. The first table entry whose name prefixes the hardware string then
	 * sets padding, early end and TS use for live or on-demand streams, and can switch traditional
	 * mode on but never off. With no match the defaults stay.
	 */
	public void setupPlayPolicy(boolean live) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			gAndroidBoxPolicy[1] = new AndroidBoxPolicy("Amlogic",false,false,false,true,true);
		}
		useTS = false;
		usePadding = true;
		bufferEmptyToEnd = false;
		traditionalMode = false;
		try {
			if (!_hasHardAVC) {
				traditionalMode = true;
			}
		}
		catch(Throwable t) {
			traditionalMode = true;
		}
		String hw = getBoxType();
		for (int i=0;i<gAndroidBoxPolicy.length;i++) {
			if (hw.startsWith(gAndroidBoxPolicy[i].name)) { 
				usePadding = gAndroidBoxPolicy[i].padding;
				bufferEmptyToEnd = gAndroidBoxPolicy[i].bufferEmptyToEnd;
				if (gAndroidBoxPolicy[i].traditionalMode) {
					traditionalMode = true;
				}
				if (live) {
					if (gAndroidBoxPolicy[i].liveUseTS)
						useTS = true;
					else
						useTS = false;
					
				}
				else {
					if (gAndroidBoxPolicy[i].vodUseTS)
						useTS = true;
					else
						useTS = false;
				}
				break;
			}
		}
	}
	/**
	 * Performs a single read of at most 65536 bytes, decoded as UTF-8; an empty file or an I/O
	 * error gives an empty string.
	 */
	private static String readFileAsString(String fileName) {
		File file = new File(fileName);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[65536];
			int n = fis.read(buffer);
			if (n > 0) {
				return new String(buffer, 0, n, "UTF-8");
			}
		} catch (IOException e){
		}
		finally {
			try {
				if (fis!=null)
					fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return "";
	}
	/**
	 * Returns the rest of the line after "Hardware\t: ", whose 11 characters are skipped; a
	 * missing label or line end gives an empty string, which matches no policy name.
	 */
	public static String getBoxType() {
		String data = readFileAsString("/proc/cpuinfo");
		int pos = -1;
		pos = data.indexOf("Hardware\t: ");
		if (pos==-1)
			return "";
		int pos2 = data.indexOf("\n",pos);
		if (pos2==-1)
			return "";
		return (String)data.subSequence(pos+11, pos2);
	}
	/**
	 * True when the UI mode is television, otherwise when an eth0 network interface exists; false
	 * only if both checks fail.
	 */
	public static boolean isTVBox(Context ctx) {
		try {
			UiModeManager uiServer = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
			if (uiServer.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
				return true;
		} catch(Throwable t){
			t.printStackTrace();
		}

		try {
			File netEth0 = new File("/sys/class/net/eth0");
			return netEth0.exists();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	/**
	 * No active network, ethernet or Wi-Fi count as not expensive; any other type, such as mobile
	 * data, counts as expensive, and a failed lookup returns false.
	 */
	public boolean isExpensiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo net = cm.getActiveNetworkInfo();
			if (net == null)
				return false;
			int type = net.getType();
			if (type == ConnectivityManager.TYPE_ETHERNET || ConnectivityManager.TYPE_WIFI == type)
				return false;
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public String getSupportedVideoCodecList() {
		return _codecList;
	}

	/**
	 * Controller views must implement this; the player calls attachPlayer() and detachPlayer()
	 * when the view is set or replaced, updatePosition() each ready timer tick, and the change
	 * methods on state, loading and playlist updates.
	 */
	public interface IController {
		public void attachPlayer(P2PSPlayer player);
		public void detachPlayer();
		public void updatePosition(int pos,int duration);
		public void statusChanged();
		public void playSourceChanged();
		public void showController();
		public void hideController();
	}
}
