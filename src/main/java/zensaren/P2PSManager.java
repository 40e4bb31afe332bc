/*
 * Java face of a native manager in the "p2psclient" library; every method here is declared native.
 * Events can be pulled one at a time into a P2PSMgrEventInfo, and the ev constants give the codes
 * 0 to 10.
 */
package zensaren;

import welbetor.Interfaces;

public class P2PSManager {
	/**
	 * Holds the same three kinds of value as the arguments of dispatchEvent: an int code and two
	 * strings.
	 */
	public static class P2PSMgrEventInfo
	{
		public int eventCode;
		public String eventId;
		public String vsid;		
	};
	
	public final static int evMgrCose = 0;
	public final static int evFileOpen = 1;
	public final static int evFileClose = 2;
	public final static int evFileCreatePlayOK = 3;
	public final static int evFilePlayHeadChanged = 4;
	public final static int evFileCreatePlayFailed = 5;
	public final static int evFileCreateDownloadOK = 6;
	public final static int evFileCreateDownloadFailed = 7;
	public final static int evFileListChanged = 8;
	public final static int evFileDownloadProgress = 9;
	public final static int evFileDownloadFinished = 10;

	private long _handle;	
	
	/**
	 * Being static, it can be called without any manager instance.
	 */
	public static native int getAudioOutputLatency(int performance);
	public native boolean open(String config);
	public native void close();
	public native boolean createDownload(String vsid, String url, String eventOptions, int urlKind, int dataKind);
	public native boolean setDownloadType(String id, int type, boolean manual, String vsid);
	public native boolean removeFile(String fileName);
	public native String getFiles();
	public native String getCacheRoots();
	public native String getFileInfo(String vsid);
	public native boolean addCacheRoot(String path, boolean fallback);
	public native boolean removeCacheRoot(String path, boolean fallback);
	public native boolean existsFile(String vsid);
	public native void dispatchEvent(int code, String id, String vsid);
	public native void setMaxDownload(int count);
	public native int getMaxDownloads();
	
	public native int getProxyPort();
	
	public native boolean pullEvent(P2PSMgrEventInfo evInfo);
	
	public native void enableEventsQueue(boolean enable);
	
	//call allowDownload to stop/continue download and peers discovering all together
	public native void allowDownload(boolean allow);
	
	//call setAllowP2P to stop/continue peers discovering
	public native void setAllowP2P(boolean allow);
	
	/**
	 * Takes an Interfaces.OnHttpResponse as the callback for the read.
	 */
	public native void readHttpRtmfpFile(String rtmfp, String saveFile, String p2pFile, Interfaces.OnHttpResponse response);
	
	public native boolean cacheSpaceTooSmall();
	
	/**
	 * Loads the same library as P2PSClient; loading a library that the same class loader has
	 * already loaded is a no-op, so either class may be loaded first.
	 */
	static
	{
		try
		{
			System.loadLibrary("p2psclient");
		}
		catch (Error e)
		{
			e.printStackTrace();
		}
	}
}
