/*
 * Provides the on-screen playback bar that the player drives through attachPlayer, updatePosition,
 * playSourceChanged and the show and hide calls. DPAD left/right and touch drags move the bar
 * locally while _preSeeking is set. The real seek is sent on key release, touch release or tap, or
 * when msgSeek fires after 1 second without input. While pre-seeking, player positions are
 * ignored; after a seek, _justSeeking lets the next position move the bar backwards. Auto-hide
 * after 5 seconds is checked on each position update.
 */
package com.callaren;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import b00li.widget.MarqueenTextView;

import welbetor.P2PSPlayer;

public class Controller extends FrameLayout implements P2PSPlayer.IController {

	private TextView	_title, _currentTime, _endTime;
	/**
	 * _justSeeking starts true so the first position update places the bar even if it is behind.
	 */
	private boolean		_preSeeking = false, _justSeeking = true;
	private int			_continueKey = 0;
	private ProgressBar	_processBar;
	private P2PSPlayer	_player;
	private Handler		_handler;
	private final int	msgSeek = 1;
	private boolean		_allowShowController = true, _show=false;
	private long		_showTime = 0;

	public Controller(Context context) {
		super(context);
	}

	public Controller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Controller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public Controller(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!_allowShowController) {
			return super.onKeyDown(keyCode, event);
		}

	   _handleFF(keyCode, event);
	   return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!_allowShowController) {
			return super.onKeyUp(keyCode, event);
		}
	   
	   _handleFF(keyCode, event);
	   return super.onKeyUp(keyCode, event);
	}
	
	// DPAD left/right moves the progress bar; the step grows while the key is held
	// and the actual seek happens on key release or after a short pause.
	private void _handleFF(int keyCode, KeyEvent event)
	{
		 if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE)
		 {
			 if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			 {
				 showController();
				 
				 _continueKey += 1;
				 if (_continueKey > 15)	_continueKey = 15;
    			
				 // The step is (_continueKey + 5) / 5 * 15 seconds in integer math. Presses 1-4
				 // give 15 s, 5-9 give 30 s, 10-14 give 45 s, and 15 or more give 60 s.
				 int pos = _processBar.getProgress() - (_continueKey + 5) / 5 * (15 * 1000);
				 if (pos < 0) pos = 0;
				 _processBar.setProgress(pos);
				 
				 _handler.removeMessages(msgSeek);
				 updateTimeText();
				 
				_handler.sendEmptyMessageDelayed(msgSeek, 1000);
    	
				 _preSeeking = true;
			 }
			 else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			 {
				 _continueKey += 1;
				 if (_continueKey > 15)	_continueKey = 15;
    			
				 showController();
				 int pos = _processBar.getProgress() + (_continueKey + 5) / 5 * (15 * 1000);
				 if (pos > _player.duration())	pos = _player.duration();
				 _processBar.setProgress(pos);
				 updateTimeText();
				 
				 _handler.removeMessages(msgSeek);
				 _handler.sendEmptyMessageDelayed(msgSeek, 1000);
    	
				 _preSeeking = true;
			 }
		 }
		 else if (event.getAction() == KeyEvent.ACTION_UP)
		 {
			 if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			 {
				 showController();
				 _handler.removeMessages(msgSeek);
				 
				 _preSeeking = false;
				 _continueKey = 0;
				 _justSeeking = true;
				 // Seeks to the bar's position, not the player's, so the accumulated steps apply
				 // at once.
				 _player.seek(_processBar.getProgress());
			 }
		 }
	}

    private int	_procBarX = 0;
    private void	movingSeek(int x, boolean seekNow)
    {
    	int w = _processBar.getWidth();
    	int delta = x;
    	if (delta < 0)	delta = 0;
    	if (delta > w)	delta = w;
    	
    	// Long math keeps delta * duration from overflowing int. With w=1000, a duration of
    	// 3,600,000 ms and x=250, pos is 900,000 ms (15:00).
    	int pos = (int)(((long)delta * _player.duration()) / w);

    	Log.v("callaren", "x=" + x + ",w=" + w + ",delta=" + delta + ",pos=" + pos);
    	
		 // Kept below the duration to stay within the bar's maximum of dur - 1. With a zero
		 // duration pos ends as -1 and the bar is left unchanged.
		 if (pos >= _player.duration())
			 pos = _player.duration() - 1;
    	
		 if (pos >= 0)
			 _processBar.setProgress(pos);
    	
		 _handler.removeMessages(msgSeek);
		 showController();
    	updateTimeText();
    	
    	if (seekNow)
    	{
	    	_preSeeking = false;
			 _continueKey = 0;
			 _justSeeking = true;
			 _player.seek(_processBar.getProgress());
    	}
    	else
    	{
	    	_preSeeking = true;
	    	_handler.sendEmptyMessageDelayed(msgSeek, 1000);
    	}
    }
	
	private void _init() {
		// channelTitle, currentTime, endTime
		_title = (TextView)findViewById(R.id.channelTitle);
		((MarqueenTextView)_title).setFocusToScroll(false);
		_currentTime = (TextView)findViewById(R.id.currentTime);
		_endTime = (TextView)findViewById(R.id.endTime);
		
		// Listeners and the handler are set up only once, even if attachPlayer runs again.
		if (_processBar == null)
		{
			// progress
			_processBar = (ProgressBar)findViewById(R.id.progress);

			_processBar.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
				    	_procBarX = (int)event.getX();
				    	// Returning false lets the ProgressBar's own touch handling run. With a
				    	// click listener set, a tap without a move ends in onClick, which seeks to
				    	// this saved x.
				    	return false;
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE)
					{
						movingSeek((int)event.getX(), false);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
				    	// A release without a prior move is left to the click handling.
				    	if (!_preSeeking)	return false;
				    	movingSeek((int)event.getX(), true);
					}
					else if (event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						_handler.removeMessages(msgSeek);
						_preSeeking = false;
						_continueKey = 0;
					}
					return true;
				}
				
			});
			_processBar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					movingSeek(_procBarX, true);
				}
			});

			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case msgSeek:
							_preSeeking = false;
							 _continueKey = 0;
							 _justSeeking = true;
							 _player.seek(_processBar.getProgress());
							break;
					}
				}
			};
		}
	}
	

	@Override
	public void attachPlayer(P2PSPlayer player) {
		_player = player;
		_init();
	}

	@Override
	public void detachPlayer() {
		// Dropping a queued seek keeps the handler from calling seek on the cleared player.
		_handler.removeMessages(msgSeek);
		_player = null;
	}
	
	public void	setAllowShowController(boolean b)
	{
		_allowShowController = b;
		// _show is not changed when showing is disallowed, so allowing it again brings back a
		// controller that was shown in the meantime.
		if (b && _show)
		{
			_showTime = System.nanoTime();
			setVisibility(View.VISIBLE);
		}
		else
		{
			setVisibility(View.INVISIBLE);
			_showTime = 0;
		}
	}

	@Override
	public void showController() {
		// Set even when showing is not allowed, so setAllowShowController(true) can show it later.
		_show = true;
		
		if (_allowShowController)
		{
			setVisibility(View.VISIBLE);
			_showTime = System.nanoTime();
		}
		else
			_showTime = 0;
	}
	
	@Override
	public void hideController() {
		_show = false;
		_showTime = 0;
		setVisibility(View.INVISIBLE);
	}
	
	static private String ToTextN(int n, int len)
	{
		String t = Integer.toString(n);
		while (t.length() < len)
		{
			t = "0" + t;
		}
		
		return t;
	}
	
	/**
	 * Turns milliseconds into MM:SS without wrapping hours: 3,725,000 ms is 3725 s, shown as
	 * 62:05.
	 */
	static private String ToMMSS(int pos)
	{
		pos /= 1000;
		
		int min = pos / 60, sec = pos % 60;
		return ToTextN(min, 2) + ":" + ToTextN(sec, 2);
	}
	
	private void	updateTimeText()
	{
		_currentTime.setText(ToMMSS(_processBar.getProgress()));
		_endTime.setText(ToMMSS(_processBar.getMax()));
	}

	@Override
	public void updatePosition(int pos, int dur) {
		if (_preSeeking)	return;
		// A zero or negative duration becomes 1, so the bar's maximum is 0.
		if (dur <= 0)	dur = 1;

		_processBar.setMax(dur - 1);
		if (_justSeeking)
		{
			_justSeeking = false;
			_processBar.setProgress(pos);
		}
		else if (_processBar.getProgress() < pos)
		{
			_processBar.setProgress(pos);
		}

		updateTimeText();
		
		// Auto-hide the controller after 5 seconds
		if (_showTime != 0 && _show)
		{
			long n = System.nanoTime();
			// 5,000,000,000 ns is 5 seconds, and the check runs only when the player reports a
			// position.
			if (n - _showTime > 5000000000L)
			{
				Log.v("callaren", "Hide controller: dt=" + (n - _showTime));
				hideController();
			}
		}
	}
	
	public void			setTitle(final String text)
	{
		_title.setText(text);
	}
	
	@Override
	public void playSourceChanged()
	{
		// Resetting the bar to 0 of 1 and setting _justSeeking lets the first position of the new
		// source place the bar.
		_justSeeking = true;
		_processBar.setProgress(0);
		_processBar.setMax(1);
	}

	@Override
	public void statusChanged() {
		
	}

}
