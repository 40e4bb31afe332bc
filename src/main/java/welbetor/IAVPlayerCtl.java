package welbetor;

import zensaren.P2PSClient;

/**
 * What a track player calls on the player that feeds it: the shared clock (microseconds), the
 * release of frames it is done with, and notices of the stream format.
 */
public interface IAVPlayerCtl
{
	/** The running sync clock, or -1 while no time has been set. */
	long getSyncTime();
	/** Sets the clock; false when the audio track drives it and the time is not taken. */
	boolean setSyncTime(long time);
	/**
	 * Hands back a frame once the track is finished with it.
	 */
	void freeFrame(P2PSClient.DataItem frame);
	void notifyVideoInfo(int width, int height, int sarNum, int sarDen);
	void notifyAudioInfo(int sr, int channel);
	/** The audio clock moved, so a held video frame may be due. */
	void notifySyncTimeChanged();
}
