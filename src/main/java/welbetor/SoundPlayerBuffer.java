package welbetor;

/**
 * A block of 16-bit PCM for SoundPlayer with the time (microseconds) of its first sample. A block
 * with no buffer and a trackInfo marks a change of the output format.
 */
class SoundPlayerBuffer
{
	byte[] buffer;
	long timeStamp;
	NewTrackInfo trackInfo;

	/**
	 * trackInfo stays null, so this constructor makes only data blocks.
	 */
	SoundPlayerBuffer(byte[] buffer, long timeStamp)
	{
		this.buffer = buffer;
		this.timeStamp = timeStamp;
	}
}
