/*
 * Java side of a native client loaded from the "p2psclient" library, where most methods are native
 * declarations. The Java code adds a pool of reusable DataItem buffers grouped into size levels.
 * Level i takes buffers whose capacity is at least 256 << i, so any buffer stored there can serve
 * a request sized for that level. get2 fills one long-lived item through native fill.
 */
package zensaren;

import java.util.LinkedList;
import java.util.List;

public class P2PSClient {
	/**
	 * DataItem.type stores these ordinals, so the constant order must stay fixed; AudioTrackPlayer
	 * compares against ordinal() and against the literal values 1, 3 and 5.
	 */
	public enum RawDataType 
	{
		videoMime,	//string, video MIME type
		audioMime,	//JSON string with mime, sampleRate and channels
		videoCfgData,	//bytes, video configuration data
		audioCfgData, //bytes, audio configuration data
		videoFrame, //bytes, video frame
		audioFrame, //bytes, audio frame
		fileHeader,	//bytes, file header
		fileBody,	//bytes, file body
		fileTailer //bytes, file tailer
	};
	
	public static final int formatAuto = 0;
	public static final int formatFPV = 1;
	public static final int formatFLV = 2;
	public static final int formatMP4 = 3;
	public static final int formatTS = 4;
	public static final int formatHLS = 5;
	public static final int formatVMS = 6;
    
	/**
	 * Holds up to data.length bytes, of which the first size are valid; the no-argument form makes
	 * a 1 MiB fileBody item.
	 */
	public static class DataItem {
		public int type;
		public byte[] data;
		public int size;
		public int dts, pts;
		public DataItem() {
			data = new byte[0x100000];
			size = 0;
			type = RawDataType.fileBody.ordinal();
		}
		
		public DataItem(int capacity, int dataType) {
			data = new byte[capacity];
			size = 0;
			type = dataType;
		}
	};
	
	private long _handle;
	private DataItem _data = new DataItem();
	
	public native boolean open(Object ctx, P2PSManager manager, String playMode);	
	public native void close();
	public native String getCurrentPlayVsid();
	public native byte[] get();
	public native void fill(DataItem item);
	public native boolean addFile(String url, String streamer, String opts, int start, int duration, int pos, int type);
	public native String getStatus();
	public native int port();
	public native int duration();
	public native double getTimeCode();
	public native boolean seekByTimeCode(double time, boolean seekOrPause, boolean start, boolean changePos);
	public native int getTime();
	public native boolean seek(int time);
	public native boolean seekToKeyFrame(int time);
	public native void play();
	public native void pause();
	public native boolean ready();
	public native boolean stopped();
	public native boolean isLive();
	public native boolean noSignal();
	public native int fileCount();
	public native boolean fileReady(int index);
	public native boolean removeFile(int index);
	public native int inTimeShiftMode();
	public native int getOutSidePlayerStreamTime(int pos);
	public native double getOutSidePlayerTimeCode(int pos);
	public native boolean error();
	public native int getRaw(List<DataItem> items, int waitMsec);
	public native boolean bufferring();
	public native void clear();
	
	public native boolean getFileTimeInfo(int index, FileTimeInfo info);
	
	/**
	 * Field initializers run before this body, so _freeLists is already allocated when the loop
	 * fills it.
	 */
	public P2PSClient() {
		for (int i = 0; i < _freeLists.length; ++i) {
			_freeLists[i] = new LinkedList<DataItem>();
		}
	}

	private List<DataItem>[] _freeLists = new List[10];
	
	/**
	 * Picks the smallest level whose size 256 << i holds the request: 1000 bytes gives level 2
	 * (1024), and more than 131072 bytes gives -1, meaning no pooling.
	 */
	private int _calcSizeLevelToGet(int size) {
		int v = 0x100;
		for (int i = 0; i < _freeLists.length; ++i) {
			if (size <= v) {
				return i;
			}
			v <<= 1;
		}
		return -1;
	}
	
	/**
	 * Picks the largest level whose size the capacity reaches: a capacity of 1000 goes to level 1
	 * (512), and capacities below 256 or at least 262144 are not pooled.
	 */
	private int _calcSizeLevelToRelease(int size) {
		if (size >= 0x40000) {
			return -1;
		}
		int v = 0x20000;
		for (int i = _freeLists.length - 1; i >= 0; --i) {
			if (size >= v) {
				return i;
			}
			v >>= 1;
		}
		return -1;
	}
	
	/**
	 * Reuses the first pooled item of the level, or allocates one of exactly size; a reused item
	 * has only size and type reset, so dts and pts keep their old values.
	 */
	private DataItem _getDataItem(int size, int type) {
		int level = _calcSizeLevelToGet(size);
		if (level == -1) {
			return new DataItem(size, type);
		} else {
			List<DataItem> list = _freeLists[level];
			synchronized (this) {
				if (list.isEmpty()) {
					return new DataItem(size, type);
				} else {
					DataItem item = list.get(0);
					item.size = 0;
					item.type = type;
					list.remove(0);
					return item;
				}
			}
		}
	}
	
	public void releaseDataItem(DataItem item) {
		int level =_calcSizeLevelToRelease(item.data.length);
		if (level == -1) {
			return;
		} else {
			List<DataItem> list = _freeLists[level];
			int limit = 0x100000;
			// Caps each level at about 1 MiB: level 9 (131072 bytes per item) keeps at most 9
			// items and level 0 at most 4097, and items past the cap are simply not kept.
			int llimit = (int) Math.pow(2.0d, (level + 8));
			synchronized (this) {
				if (list.size() * llimit > limit) {
					return;
				} else {
					list.add(item);
				}
			}
		}
	}
	
	/**
	 * Empties every level; items already handed out are unaffected.
	 */
	public void freeAllDataItems() {
		synchronized (this) {
			for (int i = 0; i < _freeLists.length; ++i) {
				_freeLists[i].clear();
			}
		}
	}
	
	/**
	 * Returns the same _data object on every call, so the caller must finish with it before
	 * calling again.
	 */
	public DataItem get2() {
		fill(_data);
		return _data;
	}
	
	static {
		// A load failure is only printed, and the native methods then fail when they are called.
		try {
			System.loadLibrary("p2psclient");
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
