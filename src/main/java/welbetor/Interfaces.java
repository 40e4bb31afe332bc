/*
 * Gathers the callback interfaces used to report player, download, service and HTTP events; the
 * class holds no state and only nests interfaces.
 */
package welbetor;

import java.util.Map;

public class Interfaces
{
	public interface OnErrorListener
	{
		void onError(Exception e, String message);
	}
	
	public interface OnPreparedListener 
	{
		void onPrepared();
	}
	
	public interface OnCompletionListener
	{
		void onCompletion();
	}
	
	public interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(int percentage);
	}
	
	public interface OnSeekCompleteListener
	{
		void onSeekComplete();
	}
	
	public interface OnVideoSizeChangedListener
	{
		void onVideoSizeChanged(int width, int height);	
	}
	
	public interface OnFileListChangedListener
	{
		void onChanged(String filesDescriptionJSON);
	}
	
	public interface OnFileDownloadCreatedListener
	{
		void onCreated(String vsid);
	}
	
	public interface OnFileDownloadFailedListener
	{
		void onFailed(String vsid);
	}
	
	public interface OnFileDownloadProgressListener
	{
		void onProgress(String vsid, int percent);
	}
	
	public interface OnFileDownloadFinishedListener
	{
		void onDownloadFinished(String vsid);
	}
	
	public interface OnServiceReadyListener
	{
		void onServiceReady();
	}
	
	public interface OnHttpProgressResponse
	{
		void onProgress(byte[] data, int size);
		void onResponseHeader(int statusCode, boolean contentLength, Map<String, String> headers, long length);
		void onResponseEnd(boolean success);
	}
	
	/**
	 * Passed to P2PSManager.readHttpRtmfpFile to receive the file's data.
	 */
	public interface OnHttpResponse
	{
		void onData(boolean begin, boolean end, byte[] data);
	}
}
