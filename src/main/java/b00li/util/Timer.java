/*
 * Builds a repeating or single-shot timer on Android's CountDownTimer that calls the subclass's
 * onTimeout once per interval, in milliseconds. start, stop and restart drive one CountDownTimer.
 * setInterval replaces it and keeps it running if the timer was active.
 */
package b00li.util;

import android.os.CountDownTimer;

public abstract class Timer
{
    private boolean _active;
    private boolean _singleShot;
    private int _interval;
    private CountDownTimer _countTimer;

    public Timer()
    {
        _active = false;
        _singleShot = false;
        _interval = 1000;

        _buildTimer();
    }

    public Timer(int interval)
    {
        _active = false;
        _singleShot = false;
        _interval = interval;

        _buildTimer();
    }

    protected abstract void onTimeout();

    private void _buildTimer()
    {
        if (_countTimer != null)
            _countTimer.cancel();

        // onTimeout fires when each period of _interval ends; onFinish restarts the timer unless
        // it is single-shot.
        _countTimer = new CountDownTimer(_interval, _interval)
        {
            @Override
            public void onTick(long l)
            {
            }

            @Override
            public void onFinish()
            {
                // A single-shot timer is marked inactive before onTimeout runs, so onTimeout may
                // call start to arm it again. A repeating timer is rearmed first, so calling stop
                // inside onTimeout cancels the next period.
                if (_singleShot == true)
                    _active = false;
                else
                    _countTimer.start();
                onTimeout();
            }
        };

        if (_active)
            _countTimer.start();
    }

    public boolean isActive()
    {
        return _active;
    }

    public void start()
    {
        if (_active == true)
            return;

        _countTimer.start();

        _active = true;
    }

    public void stop()
    {
        _countTimer.cancel();

        _active = false;
    }

    public void setInterval(int interval)
    {
        // Setting the same interval does nothing. A new interval rebuilds the CountDownTimer and
        // starts it again only when the timer is active, beginning a fresh full period.
        if (interval == this._interval)
            return;

        this._interval = interval;
        _buildTimer();
    }

    public void setSingleShot(boolean singleShot)
    {
        this._singleShot = singleShot;
    }

    public void restart()
    {
        stop();
        start();
    }

}
