/*
 * Plays 16-bit PCM audio on a background thread and keeps a playback clock from what the track has
 * consumed. Producers call rebuild with a media format, which queues a marker that makes the
 * thread build a new AudioTrack, and then postBuffer or postBuffers to queue PCM chunks. The
 * thread drains the shared list in order and writes each chunk in slices, recording each slice's
 * start timestamp in a TimePosQueue. After writes, onPeriodicNotification maps the play position
 * back to a timestamp, subtracts a latency and stores it with the nanoTime it was taken, so
 * getTimeStamp can extrapolate. Chunks taken while no track exists are dropped, so a rebuild must
 * come first.
 */
package welbetor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * onPeriodicNotification is also called directly from the play thread after writes, with the track
 * it just wrote to.
 */
class SoundPlayer implements AudioTrack.OnPlaybackPositionUpdateListener {
    /**
     * Invoked on the play thread after each successful clock update, outside the lock.
     */
    public interface OnAudioFeed {
        void onAudioFeed();
    }

    // Control
    private volatile boolean _quit;
    /**
     * While set, the play thread finishes its current buffer and then waits in 5 ms sleeps.
     */
    private volatile boolean _paused;
    private Thread _playThread;
    private OnAudioFeed _onAudioFeed;

    // Sync
    private long _timeStamp = -1;
    /**
     * Clock anchor: a timestamp in microseconds and the nanoTime at which it was stored; -1 in
     * either field means unset.
     */
    private long _timeStampSetTime = -1;

    // Track
    private AudioTrack _audioTrack;
    /**
     * Shared with onPeriodicNotification under this object's lock; replaced whenever a new track
     * is built.
     */
    private TimePosQueue _times;

    // Pending Buffer
    private List<SoundPlayerBuffer> _buffers;
    /**
     * Bytes of PCM queued but not yet taken by the play thread; updated under the _buffers lock
     * but read without it.
     */
    private int _queueBytes = 0;
    /**
     * Format of the most recently queued track marker, used by getPendingDuration.
     */
    NewTrackInfo _currentInputInfo;

    /**
     * Upper bound checked by full(); starts at 512 KiB and becomes 50 times the track's minimum
     * buffer size once a track is built.
     */
    private int _maxSize = 1024 * 512;
    /**
     * Minimum track buffer in bytes, which sets the write slice size.
     */
    private int _minSize = 16384;
    /**
     * Microseconds subtracted from the clock. -1 selects another mode: slices capped at 256
     * frames, clock taken from the newest slice, _bufferLatency subtracted, updates only after
     * slow writes.
     */
    private int _latency = 0;
    /**
     * Native frame count of the track converted to microseconds.
     */
    private int _bufferLatency = 0;
    /**
     * While true, setTimeStamp is ignored; set by rebuild and track creation, cleared by
     * setAudioEnd or a failed creation.
     */
    private boolean _usingTrack;

    public SoundPlayer(OnAudioFeed onAudioFeed, int latency) {
        _buffers = new LinkedList<SoundPlayerBuffer>();
        _onAudioFeed = onAudioFeed;
        _latency = latency;
        // The thread starts at once and polls the empty queue until data arrives.
        _playThread = new PlayThread(this);
        _playThread.start();
    }

    /**
     * The interrupt cuts short any 5 ms sleep, and join waits until the thread has released its
     * track before the fields are cleared.
     */
    void release() {
        _quit = true;
        try {
            _playThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            _playThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            _playThread = null;
        }
        _buffers.clear();
        _audioTrack = null;
        _onAudioFeed = null;
    }

    /**
     * Uses the format's channel mask when present and non-zero; otherwise builds one from the
     * channel count, e.g. 6 channels give stereo plus centre, LFE and back pair. Counts of 7 or
     * above 8 fall back to the default mask.
     */
    void rebuild(MediaFormat audioFormat){
        // New track;
        int sample_rate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channel = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int cfg = 0;
        try {
            if (audioFormat.containsKey("channel-mask"))
                cfg = audioFormat.getInteger("channel-mask");
        } catch (Error e) {
            e.printStackTrace();
        }
        if (cfg == 0) {
            if (channel == 1)
                cfg = AudioFormat.CHANNEL_OUT_MONO;
            else if (channel == 2)
                cfg = AudioFormat.CHANNEL_OUT_STEREO;
            else if (channel == 3)
                cfg = AudioFormat.CHANNEL_OUT_MONO | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
            else if (channel == 4)
                cfg = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            else if (channel == 5)
                cfg = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            else if (channel == 6)
                cfg = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            else if (channel == 8) {
                cfg = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
            }
            else
                cfg = AudioFormat.CHANNEL_OUT_DEFAULT;
        }
        NewTrackInfo audioTrackInfo = new NewTrackInfo();
        audioTrackInfo.chnlCfg = cfg;
        audioTrackInfo.sampleRate = sample_rate;
        audioTrackInfo.chnls = channel;
        // A buffer with no data but a trackInfo is the marker the play thread treats as a new
        // track.
        SoundPlayerBuffer newInfo = new SoundPlayerBuffer(null, 0);
        newInfo.trackInfo = audioTrackInfo;
        _usingTrack = true;
        synchronized (_buffers) {
            // Updated at enqueue time, so getPendingDuration applies the new format even to bytes
            // still queued ahead of the marker.
            _currentInputInfo = audioTrackInfo;

            _buffers.add(newInfo);
        }
    }

    void postBuffer(SoundPlayerBuffer buf) {
        synchronized (_buffers) {
            _buffers.add(buf);
            _queueBytes+=buf.buffer.length;
        }
    }

    /**
     * Stops at the first null entry, so a partly filled array can be passed; entries after a null
     * are ignored.
     */
    void postBuffers(SoundPlayerBuffer[] buf_array) {
        synchronized (_buffers) {
            for (int i = 0; i < buf_array.length; i++) {
                if (buf_array[i]==null) {
                    break;
                }
                _buffers.add(buf_array[i]);
                _queueBytes += buf_array[i].buffer.length;
            }
        }
    }

    int getPendingBytes() {
        return _queueBytes;
    }

    int getPendingDuration() {
        synchronized (_buffers) {
            if (_currentInputInfo==null) {
                return 0;
            }
            int chnls = _currentInputInfo.chnls;
            // Assumes 2 bytes per sample. Example: 176400 bytes of stereo at 44100 Hz gives
            // 176400*1000/4/44100 = 1000 ms; the 1000L keeps the product in long.
            return (int)(_queueBytes * 1000L / (chnls*2) / _currentInputInfo.sampleRate);
        }
    }

    /**
     * The caller can drive the clock only when no track is in use; returns false otherwise.
     */
    boolean setTimeStamp(long timestamp) {
        if (_usingTrack) {
            return false;
        }
        synchronized (this) {
            _timeStamp = timestamp;
            _timeStampSetTime = System.nanoTime();
        }
        return true;
    }

    void setAudioEnd() {
        _usingTrack = false;
    }

    long getFrameTimeStamp() {
        return _timeStamp;
    }

    long getTimeStamp() {
        // The same lock as onPeriodicNotification, which sets both clock fields together.
        synchronized (this) {
            if (_timeStamp == -1)
                return -1;
            if (_timeStampSetTime == -1)
                return -1;
            // Extrapolates from the anchor: 2,000,000 µs stored 3 ms ago gives 3,000,000 ns / 1000
            // + 2,000,000 = 2,003,000 µs.
            return (System.nanoTime() - _timeStampSetTime) / 1000L + _timeStamp;
        }
    }

    boolean full() {
        return _queueBytes > _maxSize;
    }

    /**
     * The interrupt cuts short a sleep so the play thread reaches its paused wait sooner.
     */
    void pause() {
        synchronized (this){
            _paused=true;
            if (_playThread!=null) {
                _playThread.interrupt();
            }
            if (_audioTrack!=null) {
                try {
                    _audioTrack.pause();
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The interrupt wakes the play thread from its 5 ms sleep so writing resumes without delay.
     */
    void resume() {
        synchronized (this) {
            _paused = false;
            if (_playThread != null) {
                _playThread.interrupt();
            }
            if (_audioTrack != null)
                try {
                    _audioTrack.play();
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    boolean empty() {
        synchronized (_buffers) {
            return _buffers.isEmpty();
        }
    }

    /**
     * Each pass takes the head of the queue, rebuilds the track for a marker, writes data, waits
     * while paused, and sleeps 5 ms only if nothing was taken. On exit it releases its track.
     */
    private void _doRun() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NewTrackInfo newInfo = null;
        AudioTrack currentTrack = null;
        TimePosQueue times = null;
        while (!_quit) {
            SoundPlayerBuffer buf = null;
            synchronized (_buffers) {
                if (!_buffers.isEmpty()) {
                    buf = _buffers.get(0);
                    _buffers.remove(0);
                    if (buf.buffer!=null)
                        _queueBytes-=buf.buffer.length;
                }
            }
            // The old track is flushed, stopped and released before the new one is built.
            if (buf != null && buf.buffer == null && buf.trackInfo != null) {
                // New track.
                if (currentTrack != null) {
                    try {
                        currentTrack.flush();
                        currentTrack.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        currentTrack.release();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    currentTrack = null;
                }
                newInfo = buf.trackInfo;
                int minBufferSize = AudioTrack.getMinBufferSize(buf.trackInfo.sampleRate,
                        buf.trackInfo.chnlCfg,
                        AudioFormat.ENCODING_PCM_16BIT);
                _minSize = minBufferSize;
                Log.v("SoundPlayer", "minsize="+minBufferSize);
                try {
                    currentTrack = new SoundPlayerTrack(
                            AudioManager.STREAM_MUSIC,
                            buf.trackInfo.sampleRate,
                            buf.trackInfo.chnlCfg,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minBufferSize,
                            AudioTrack.MODE_STREAM);
                    currentTrack.play();
                    // Example: 1024 native frames at 48000 Hz give 1024*1000000/48000 = 21333 µs.
                    _bufferLatency = (int)(((SoundPlayerTrack)currentTrack).getHardwareFrameCount() * 1000000L / (long)buf.trackInfo.sampleRate);
                    _maxSize = minBufferSize * 50;
                    times = new TimePosQueue(buf.trackInfo.sampleRate);
                    _usingTrack = true;

                } catch (Error e){
                    e.printStackTrace();
                } catch (RuntimeException e){
                    e.printStackTrace();
                }
                // Published together under the lock that onPeriodicNotification holds, so its
                // identity check and its queue refer to the same track.
                synchronized (this) {
                    _audioTrack = currentTrack;
                    _times = times;
                }
                if (currentTrack == null)
                    _usingTrack = false;
            }
            if (currentTrack != null && buf != null && buf.buffer != null) {
                // Write.
                int total = buf.buffer.length;
                // size is bytes per frame, single is frames per slice and parts is bytes per
                // slice. Example: min size 14144, stereo: 3536 frames, 14144 bytes; a 100000-byte
                // buffer gives 7 slices (99008 bytes) and leaves 248 frames.
                int size = 2*newInfo.chnls;
                int single = _minSize / size;
                if (_latency==-1&&single>256)
                    single = 256;
                int wr = 0;
                int parts = single * size;
                total = total/parts;
                long startTimeStamp = buf.timeStamp;

                for (int i=0;i<total&&!_quit;i++) {
                    synchronized (this){
                        // Recorded before the write so the slice is already mapped when the
                        // notification reads the head position.
                        _times.add(startTimeStamp, single);
                    }
                    long start = System.nanoTime();
                    currentTrack.write(buf.buffer, wr, parts);
                    wr += parts;
                    // Recomputed from the buffer's start each time rather than accumulated, so
                    // rounding does not add up across slices.
                    startTimeStamp = buf.timeStamp
                            + (i+1) * single * 1000000L / (long)newInfo.sampleRate;
                    if (_latency!=-1)
                        onPeriodicNotification(currentTrack);
                    else if (System.nanoTime() - start > 1000000L) {
                        onPeriodicNotification(currentTrack);
                    }
                }
                // Remaining whole frames; a trailing partial frame is not written.
                int block = (buf.buffer.length - wr) / size;
                if (block!=0 && !_quit) {
                    synchronized (this) {
                        _times.add(startTimeStamp, block);
                    }
                    long start = System.nanoTime();
                    currentTrack.write(buf.buffer, wr, block * size);
                    if (_latency != -1)
                        onPeriodicNotification(currentTrack);
                    else if (System.nanoTime() - start > 1000000L) {
                        onPeriodicNotification(currentTrack);
                    }
                }
            }
            // The pause takes effect only between buffers, after the current one has been written.
            while (_paused&&!_quit){
                try{Thread.sleep(5);}catch (InterruptedException e){}
            }
            // Sleeps only when the queue was empty, so queued data is drained back to back.
            if (buf==null&&!_quit) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {}
            }
        }
        // Cleared before release so a notification no longer matches this track.
        synchronized (this) {
            _audioTrack = null;
        }
        if (currentTrack != null) {
            try {
                currentTrack.flush();
                currentTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                currentTrack.release();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        long ts = -1;
        synchronized (this) {
            if (track!=_audioTrack||_times==null)
                return;
            if (_latency!=-1) {
                // Maps the head position to the timestamp of the frame now playing.
                ts = _times.pop(track.getPlaybackHeadPosition());
            } else {
                ts = _times.popToLast();
            }
            if (ts!=-1) {
                long n = System.nanoTime();
                if (_timeStampSetTime==-1||(n-_timeStampSetTime>=5000000/*5ms*/)) {
                    // Example: ts 1,500,000 µs with _latency 50,000 stores 1,450,000 µs.
                    _timeStamp = ts-(_latency!=-1?_latency:_bufferLatency);
                    _timeStampSetTime = n;
                }
            } else {
                return;
            }
        }
        if (_onAudioFeed!=null){
            _onAudioFeed.onAudioFeed();
        }
    }

    /**
     * Maps cumulative frame positions of one track to timestamps; each node covers frames pos to
     * end and positions keep growing across adds.
     */
    static class TimePosQueue {
        static class TimePosNode {
            public long timestamp;
            public int pos;
            public int end;
        }
        private List<TimePosNode> _times;
        private int _pos;
        private int _sampleRate;

        TimePosQueue(int sampleRate){
            _times = new LinkedList<TimePosNode>();
            _sampleRate = sampleRate;
        }

        public void add(long ts, int size) {
            TimePosNode node = new TimePosNode();
            node.timestamp = ts;
            node.pos = _pos;
            _pos += size;
            node.end = _pos;
            _times.add(node);
        }

        /**
         * Nodes ending before pos are removed and the node containing pos is kept and
         * interpolated. Example: node 1000 to 2000 at 500,000 µs, 48000 Hz, pos 1480 gives 500,000
         * + 480*1000000/48000 = 510,000. Past every node, all are removed and -1 is returned.
         */
        public long pop(int pos) {
            int ptr = -1;
            long ts = -1;
            for(TimePosNode node: _times) {
                if (cmp(pos,node.pos)>=0) {
                    if (cmp(pos,node.end)<=0) {
                        ts = node.timestamp + (pos - node.pos) * 1000000L / (long)_sampleRate;
                        break;
                    }

                    ptr++;
                } else {
                    break;
                }
            }
            while (ptr-- >= 0) {
                _times.remove(0);
            }
            return ts;
        }

        /**
         * Keeps only the newest node and returns its start timestamp, leaving it for the next
         * call; -1 when the queue is empty.
         */
        public long popToLast(){
            long ts = -1;
            while (_times.size() > 1) {
                _times.remove(0);
            }
            if (_times.size() == 1) {
                ts = _times.get(0).timestamp;
            }
            return ts;
        }

        static int cmp(int a, int b) {
            return a - b;
        }
    }

    /**
     * Exposes the protected native frame count used for the latency estimate.
     */
    static class SoundPlayerTrack extends AudioTrack{

        public SoundPlayerTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) throws IllegalArgumentException {
            super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
        }

        public int getHardwareFrameCount(){
            return getNativeFrameCount();
        }
    }

    static class PlayThread extends Thread {
        private SoundPlayer _player;

        PlayThread(SoundPlayer player) {
            _player = player;
        }
        @Override
        public void run() {
            _player._doRun();
            // Drops the player reference once the loop has ended.
            _player = null;
            super.run();
            try {
                finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
