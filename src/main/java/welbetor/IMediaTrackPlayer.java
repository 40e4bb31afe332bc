package welbetor;

import android.view.Surface;

import zensaren.P2PSClient;

/**
 * One decoding track (video or audio) fed with raw frames by P2PSMediaPlayer.
 */
interface IMediaTrackPlayer
{
	void start();
	void close();
	/** Queues a frame; null marks the end of the source. */
	void pushFrame(P2PSClient.DataItem frame);
	/**
	 * pause(false) resumes.
	 */
	void pause(boolean pause);
	void setSurface(Surface surface);
	/** The time of the last frame played, in microseconds, or -1. */
	long getTime();
	/** The queued duration in milliseconds. */
	int getBufferLength();
	boolean eof();
	void notifySyncTimeChanged();
}
