package b00li.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the app's page. execWebScript may be called from any thread: the script is run in
 * the page on the main thread.
 */
public class AppWebView extends WebView {

	/**
	 * Main looper, so posts from any thread reach the thread the WebView must be used on.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());

	public AppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void execWebScript(final String script) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// null callback: the script's result is dropped.
				evaluateJavascript(script, null);
			}
		});
	}
}
