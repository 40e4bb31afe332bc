/*
 * Keeps a scrolling license message on screen and sizes it for the display. onStart creates a
 * handler whose CHECK_LICENSE_TEXT message copies the application's license message into
 * marqueenMessge and then queues itself again 15 seconds later. The refresh therefore repeats
 * until onStop or showMarqueeText(false) removes it. Subclasses set marqueenMessge, and
 * showMarqueeText needs onStart to have run first.
 */
package com.callaren;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import b00li.widget.MarqueenMessge;

public class BaseActivity extends Activity
{
	static public final int	CHECK_LICENSE_TEXT = 1003;
	
	protected MarqueenMessge marqueenMessge;
	private float	_xscale = 1.0f, _yscale = 1.0f;
	private Handler _handler;
	private CallarenApplication _app;

	@Override
	protected void onStart() 
	{
		super.onStart();

		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
					case CHECK_LICENSE_TEXT:
						if (_app == null) return;
						String message = _app.getUserLicense().getMessage();
						setMarqueenMessge(message);
						messageCheck();
						break;
				}
			}
		};
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		// Use the longer side as the landscape width
		if (w < h)
		{
			w = h;
		}
		// Scales are taken against a 1280x720 layout at 16:9. A 1080x1920 screen gives w=1920 and
		// h16_9=1080, so both scales are 1.5 and the marquee height is 54 pixels.
		int h16_9 = w * 9 / 16;
		_xscale = w / 1280.0f;
		_yscale = h16_9 / 720.0f;
		
		{
			this._app = (CallarenApplication)getApplication();
			
			this.messageCheck();
		}
	}
	
	@Override
	protected void onStop()
	{
		if (_handler != null)
			_handler.removeMessages(CHECK_LICENSE_TEXT);
		
		super.onStop();
	}
	
	protected void	showMarqueeText(boolean show)
	{
		if (marqueenMessge == null)	return;
		if (show)
		{
			_handler.removeMessages(CHECK_LICENSE_TEXT);
			// Removing first keeps a single pending refresh, and the first one comes 3 seconds
			// after showing.
			_handler.sendEmptyMessageDelayed(CHECK_LICENSE_TEXT, 3000);
			marqueenMessge.startScrollShow();
		}
		else
		{
			marqueenMessge.stopScroll();
			_handler.removeMessages(CHECK_LICENSE_TEXT);
		}
	}
	
	public void messageCheck() {
		_handler.sendEmptyMessageDelayed(CHECK_LICENSE_TEXT, 15 * 1000);
	}
	
	public void setMarqueenMessge(String msg) {
		if (marqueenMessge != null) {
			this.marqueenMessge.setMessage(msg);
			this.marqueenMessge.setHeight((int)(this._yscale * 36.0f));
			this.marqueenMessge.setTextSize(30.0f);
		}
	}
}
