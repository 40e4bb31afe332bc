package welbetor;

/**
 * The output format of an audio track: AudioFormat channel mask, sample rate and channel count.
 */
class NewTrackInfo
{
	int chnlCfg;
	int sampleRate;
	int chnls;
}
