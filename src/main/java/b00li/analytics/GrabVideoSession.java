/*
 * Records one video playback as a stream of events pushed onto the session's events. Load, seek
 * and rebuffer are timed events kept open in their own fields. A begin call first flushes anything
 * open through submitPendingEvents, which pushes it unfinished, and the matching end, finish or
 * error call completes it with fin set and pushes it. Pause, resume, end and error events are
 * pushed at once. reportTimeInfo keeps maxTime and maxTC as running maxima, and many calls are
 * ignored once the session has ended.
 */
package b00li.analytics;

import java.util.Date;

public class GrabVideoSession extends GrabSession {

    public final GrabNumber maxTime;
    public final GrabNumber maxTC;

    public final GrabVideoMeta meta;
    public final GrabPlayerInfo player;
    /**
     * Open timed events, null when none is open; the load event is opened by the constructor.
     */
    GrabVideoCommonEvent _loadEvent;
    GrabVideoCommonEvent _seekEvent;
    GrabVideoCommonEvent _rebufferEvent;
    /**
     * Last reported state; while true, each timed event completed or flushed gets noSignal set.
     */
    boolean _noSignal;

    GrabVideoSession() {
        super("video");

        maxTime = defineProperty("maxTime", new GrabNumber(false));
        maxTC = defineProperty("maxTC", new GrabNumber(false));

        meta = defineProperty("meta", new GrabVideoMeta());
        player = defineProperty("player", new GrabPlayerInfo());

        _loadEvent = new GrabVideoCommonEvent("load");
    }

    @Override
    void endSession() {
        // submitPendingEvents runs after the superclass ends the session, and marks flushed events
        // exit when getEnded() is true.
        super.endSession();
        submitPendingEvents();
    }

    /**
     * Only the first open event in the order load, seek, rebuffer is updated.
     */
    public void setPendingEventStatus(String status) {
        if (getEnded()) {
            return;
        }

        if (_loadEvent != null) {
            _loadEvent.status.setValue(status);
        } else if (_seekEvent != null) {
            _seekEvent.status.setValue(status);
        } else if (_rebufferEvent != null) {
            _rebufferEvent.status.setValue(status);
        }
    }

    private void submitPendingEvents() {
        // Read once so every flushed event gets the same exit mark.
        boolean ended = getEnded();

        if (_loadEvent != null) {
            _loadEvent.fin.setValue(false);

            if (ended) {
                _loadEvent.exit.setValue(true);
            }

            // loadTime is now minus the event's time value, e.g. time 1000 and now 4500 give 3500.
            _loadEvent.loadTime.setValue((double) (new Date().getTime()) - _loadEvent.time.getValue());

            if (_noSignal) {
                _loadEvent.noSignal.setValue(true);
            }

            events.push(_loadEvent);
            _loadEvent = null;
        }

        if (_seekEvent != null) {
            _seekEvent.fin.setValue(false);
            if (ended) {
                _seekEvent.exit.setValue(true);
            }

            _seekEvent.loadTime.setValue((double) (new Date().getTime()) - _seekEvent.time.getValue());

            if (_noSignal) {
                _seekEvent.noSignal.setValue(true);
            }

            events.push(_seekEvent);
            _seekEvent = null;
        }

        if (_rebufferEvent != null) {
            _rebufferEvent.fin.setValue(false);
            if (ended) {
                _rebufferEvent.exit.setValue(true);
            }

            _rebufferEvent.loadTime.setValue((double) (new Date().getTime()) - _rebufferEvent.time.getValue());

            if (_noSignal) {
                _rebufferEvent.noSignal.setValue(true);
            }

            events.push(_rebufferEvent);
            _rebufferEvent = null;
        }
    }


    /**
     * Adds to the running total, e.g. 200 plus tick 50 gives 250; not blocked after the session
     * ends.
     */
    public void increaseUseTime(long tick) {
        useTimeDelta.setValue((double) tick + useTimeDelta.getValue());
    }

    /**
     * No-op once the load event has been pushed; a null status keeps the current one.
     */
    public void finishLoad(long playTime, long tc, String status) {
        if (_loadEvent == null) {
            return;
        }

        _loadEvent.fin.setValue(true);

        _loadEvent.loadTime.setValue((double) (new Date().getTime()) - _loadEvent.time.getValue());

        if (_noSignal) {
            _loadEvent.noSignal.setValue(true);
        }

        _loadEvent.playTime.setValue(playTime);
        _loadEvent.tc.setValue(tc);

        if (status != null) {
            _loadEvent.status.setValue(status);
        }

        events.push(_loadEvent);
        _loadEvent = null;
    }

    /**
     * Closes the load event as failed, with fin false and the given error fields; no-op if it is
     * already closed.
     */
    public void errorLoad(String errcode, String msg, String status) {
        if (_loadEvent == null) {
            return;
        }

        _loadEvent.fin.setValue(false);
        _loadEvent.loadTime.setValue((double) (new Date().getTime()) - _loadEvent.time.getValue());
        _loadEvent.errcode.setValue(errcode);
        _loadEvent.msg.setValue(msg);
        _loadEvent.status.setValue(status);

        if (_noSignal) {
            _loadEvent.noSignal.setValue(true);
        }

        events.push(_loadEvent);
        _loadEvent = null;
    }

    /**
     * The first report is taken as is, later ones only if larger: with maxTime 30, a report of 20
     * keeps 30 and 45 replaces it.
     */
    public void reportTimeInfo(long time, long tc) {
        if (getEnded()) {
            return;
        }

        if (!maxTime.getHasValue()) {
            maxTime.setValue(time);
        } else if (maxTime.getValue() < time) {
            maxTime.setValue((double) time);
        }

        if (!maxTC.getHasValue()) {
            maxTC.setValue(tc);
        } else if (maxTC.getValue() < tc) {
            maxTC.setValue((double) tc);
        }
    }

    public void reportNoSignal(boolean noSignal) {
        _noSignal = noSignal;
    }

    public void beginSeek(long playTime, long tc) {
        if (getEnded()) {
            return;
        }

        // Any open event, including an earlier seek, is pushed unfinished before the new seek
        // opens.
        submitPendingEvents();

        reportTimeInfo(playTime, tc);

        _seekEvent = new GrabVideoCommonEvent("seek");
        _seekEvent.playTime.setValue(playTime);
        _seekEvent.tc.setValue(tc);
    }

    public void endSeek() {
        // Closes the seek as finished; nothing happens without an open seek.
        if (_seekEvent == null) {
            return;
        }

        _seekEvent.fin.setValue(true);

        _seekEvent.loadTime.setValue((double) (new Date().getTime()) - _seekEvent.time.getValue());

        if (_noSignal) {
            _seekEvent.noSignal.setValue(true);
        }

        events.push(_seekEvent);
        _seekEvent = null;
    }

    public void beginRebuffer(long playTime, long tc, String status) {
        if (getEnded()) {
            return;
        }

        // A rebuffer already open is kept rather than flushed, so repeated calls update one event:
        // begun at 10 and again at 12, it ends with playTime 12.
        if (_rebufferEvent == null) {
            submitPendingEvents();
        }

        reportTimeInfo(playTime, tc);

        if (_rebufferEvent == null) {
            _rebufferEvent = new GrabVideoCommonEvent("buffer");
        }

        _rebufferEvent.playTime.setValue(playTime);
        _rebufferEvent.tc.setValue(tc);

        if (status != null) {
            _rebufferEvent.status.setValue(status);
        }
    }

    public void endRebuffer() {
        // Same completion as endSeek, applied to the open rebuffer.
        if (_rebufferEvent == null) {
            return;
        }

        _rebufferEvent.fin.setValue(true);

        _rebufferEvent.loadTime.setValue((double) (new Date().getTime()) - _rebufferEvent.time.getValue());

        if (_noSignal) {
            _rebufferEvent.noSignal.setValue(true);
        }

        events.push(_rebufferEvent);
        _rebufferEvent = null;
    }

    public void pauseEvent(long time, long tc) {
        if (getEnded()) {
            return;
        }

        // Open timed events are flushed before the pause is pushed, so they precede it in events.
        submitPendingEvents();
        reportTimeInfo(time, tc);

        GrabVideoEvent event = new GrabVideoEvent("pause");
        event.playTime.setValue(time);
        event.tc.setValue(tc);
        events.push(event);
    }

    public void resumeEvent(long time, long tc) {
        if (getEnded()) {
            return;
        }

        submitPendingEvents();
        reportTimeInfo(time, tc);

        // Same flow as pauseEvent with a resume event.
        GrabVideoEvent event = new GrabVideoEvent("resume");
        event.playTime.setValue(time);
        event.tc.setValue(tc);
        events.push(event);
    }

    public void playEndEvent(long time, long tc) {
        if (getEnded()) {
            return;
        }

        submitPendingEvents();
        reportTimeInfo(time, tc);

        GrabVideoEvent event = new GrabVideoEvent("end");
        event.playTime.setValue(time);
        event.tc.setValue(tc);
        events.push(event);
    }

    public void playErrEvent(long time, long tc, String errcode, String msg, String status) {
        if (getEnded()) {
            return;
        }

        submitPendingEvents();

        GrabVideoPlayErrEvent event = new GrabVideoPlayErrEvent();
        reportTimeInfo(time, tc);
        event.playTime.setValue(time);
        event.tc.setValue(tc);
        // Null arguments leave the matching fields unset.
        if (errcode != null)
            event.errcode.setValue(errcode);
        if (msg != null)
            event.msg.setValue(msg);
        if (status != null)
            event.status.setValue(status);
        events.push(event);
    }
}
