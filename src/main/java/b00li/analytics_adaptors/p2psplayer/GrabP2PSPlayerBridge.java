/*
 * Relays playback events from a P2PSPlayer into a GrabVideoSession and posts the session through
 * Grab at key points. The constructor opens the session, and loadOK starts a one-second heartbeat
 * Handler, sets _initialized and fills metadata from the player's current file info; the other
 * event methods do nothing until then. The _seeking and _buffering flags, shared by the seek,
 * pause, resume and buffering callbacks, make each seek or rebuffer reported as a single begin/end
 * pair. loadFailed and stop end the session, and stop also cancels the heartbeat and turns later
 * events into no-ops.
 */
package b00li.analytics_adaptors.p2psplayer;

import android.os.Handler;
import android.os.Message;

import b00li.analytics.Grab;
import b00li.analytics.GrabVideoMeta;
import b00li.analytics.GrabVideoSession;

import welbetor.P2PSMgr;
import welbetor.P2PSPlayer;

public class GrabP2PSPlayerBridge implements Handler.Callback {
    private GrabVideoSession _session;
    private P2PSPlayer _player;
    private boolean _initialized;
    private boolean _seeking;
    private boolean _buffering;
    private long _lastBufferStatusTime;

    private Handler _handler;
    final static int HEART_BEAT_INTERVAL = 1000;
    final static int MSG_PLAY_TIME_HEART_BEAT = 100;

    /**
     * Any Throwable from Grab is printed and swallowed, so a reporting failure never propagates
     * into the player callbacks that call this.
     */
    private void save() {
        try {
            Grab.getInstance().post(_session);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public GrabP2PSPlayerBridge(String url, String contentType, P2PSPlayer player) {
        _player = player;
        _session = Grab.getInstance().beginVideoSession(url, contentType);
    }

    public void loadOK() {
        // Handler(Callback) binds to the calling thread's Looper, so loadOK must run on a thread
        // that has one; heartbeats are then delivered there.
        _handler = new Handler(this);
        _handler.sendEmptyMessageDelayed(MSG_PLAY_TIME_HEART_BEAT, HEART_BEAT_INTERVAL);
        _initialized = true;

        // The load is finished before metadata is read, so it is recorded and saved even when file
        // info, streams or the matching stream are absent.
        _session.finishLoad(_player.currentPosition(), _player.getTimeCode(), _player.getStatus());
        P2PSMgr.P2PSFileInfo info = _player.getCurrentFileInfo();
        if (info == null) {
            save();
            return;
        }

        GrabVideoMeta meta = _session.meta;
        meta.name.setValue(info.name);
        meta.duration.setValue(info.duration);
        meta.vid.setValue(info.vid);
        meta.vsid.setValue(info.vsid);
        meta.live.setValue(info.live);

        if (info.streams == null) {
            save();
            return;
        }
        P2PSMgr.P2PFileSubStreamInfo stream = null;
        // There is no break, so if several sub-streams share the file's vsid the last one wins; if
        // none match, width and height stay unset.
        for (int i = 0; i < info.streams.length; i++) {
            if (info.streams[i].vsid.equals(info.vsid)) {
                stream = info.streams[i];
            }
        }
        if (stream == null) {
            save();
            return;
        }

        meta.width.setValue(stream.width);
        meta.height.setValue(stream.height);
        save();
    }

    public void loadFailed(String message, String code) {
        _session.errorLoad(message, code, _player.getStatus());
        try {
            Grab.getInstance().endSession(_session);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void bufferring(int percent) {
        if (!_initialized) return;
        // Buffering reported during a seek or while paused is not counted as a rebuffer.
        if (_seeking || _player.pausing()) return;
        if (percent < 100) {
            // Repeated percent < 100 reports during one stall open only one rebuffer.
            if (_buffering) {
                return;
            }
            _buffering = true;
            long now = System.currentTimeMillis();
            // Player status is attached to at most one rebuffer start per 30 s. With
            // _lastBufferStatusTime starting at 0, stalls at t=0 s, 10 s and 40 s get status,
            // null, then status.
            if (now - _lastBufferStatusTime > 30000) {
                _lastBufferStatusTime = now;
                _session.beginRebuffer(_player.currentPosition(), (long)_player.getTimeCode(), _player.getStatus());
            } else {
                _session.beginRebuffer(_player.currentPosition(), (long)_player.getTimeCode(), null);
            }
        } else {
            // A 100 percent report without an open rebuffer is ignored.
            if (!_buffering) {
                return;
            }
            _buffering = false;
            _session.endRebuffer();

        }
    }

    public void pause() {
        if (!_initialized) return;
        // Clearing the flags abandons any open seek or rebuffer: a later seekComplete returns
        // early and a later 100 percent report ends nothing.
        _seeking = false;
        _buffering = false;
        _session.pauseEvent(_player.currentPosition(), (long)_player.getTimeCode());
        save();
    }

    public void resume() {
        if (!_initialized) return;
        _seeking = false;
        _buffering = false;
        _session.resumeEvent(_player.currentPosition(), (long)_player.getTimeCode());
        save();
    }

    public void seek(int position, long timeCode) {
        if (!_initialized) return;
        // Setting _seeking suppresses rebuffer reports until seekComplete, which is also where the
        // seek gets saved.
        _seeking = true;
        _buffering = false;
        _session.beginSeek(position, timeCode);
    }

    public void seekComplete() {
        if (!_initialized) return;
        // Returns early unless seek ran since the last pause, resume or playEnd.
        if (!_seeking) return;
        _seeking = false;
        _buffering = false;
        _session.endSeek();
        save();
    }

    public void playEnd() {
        if (!_initialized) return;
        _seeking = false;
        _buffering = false;
        _session.playEndEvent(_player.currentPosition(), (long)_player.getTimeCode());
        save();
    }

    public void stop() {
        // _initialized is cleared first, so any heartbeat or event arriving afterwards is ignored.
        _initialized = false;
        _seeking = false;
        _buffering = false;
        try {
            _session.setPendingEventStatus(_player.getStatus());
            Grab.getInstance().endSession(_session);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_PLAY_TIME_HEART_BEAT) {
            // Removing queued messages before re-sending keeps a single heartbeat pending.
            // Rearming happens before the _initialized check; after stop _handler is null, so the
            // loop ends.
            if (_handler != null) {
                _handler.removeCallbacksAndMessages(null);
                _handler.sendEmptyMessageDelayed(MSG_PLAY_TIME_HEART_BEAT, HEART_BEAT_INTERVAL);
            }

            if (!_initialized) return false;

            _session.reportTimeInfo(_player.currentPosition(), _player.getTimeCode());
            _session.reportNoSignal(_player.noSignal());
            // A beat counts as use time only if the player is playing, not paused, not buffering,
            // not ended and ready.
            boolean play = !_player.pausing();
            if (!_player.playing()) play = false;
            if (_player.isBufferring()) play = false;
            if (_player.ended()) play = false;
            if (!_player.ready()) play = false;

            if (play) {
                _session.increaseUseTime(HEART_BEAT_INTERVAL);
            }
            // The session is saved once the accumulated useTimeDelta passes 30 000 ms, that is,
            // after about 31 counted one-second beats.
            if (_session.useTimeDelta.getValue() > 30 * 1000) {
                save();
            }
        }
        return false;
    }
}
