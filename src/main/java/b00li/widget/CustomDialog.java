package b00li.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * A dialog whose content is inflated from a layout. withTitle gives it a title bar (set by
 * setTitle), else it has none. Set noDIM before show() to keep what is behind it undimmed.
 */
public class CustomDialog extends Dialog {

	public boolean noDIM = false;
	private View _contentView;

	public CustomDialog(Context context, int layoutId, boolean withTitle) {
		super(context);
		// Must come before setContentView; the platform throws once content is added.
		if (!withTitle)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		// null root, so the layout root's own layout params get no parent to resolve against.
		_contentView = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(_contentView);
	}

	public View getContentView() {
		return _contentView;
	}

	@Override
	public void show() {
		if (noDIM)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		super.show();
	}

	/**
	 * Shows the dialog and returns only when it is hidden or dismissed; meanwhile the messages of
	 * this thread's queue are handled here.
	 */
	public void showModal() {
		show();
		try {
			// next is not public, so it is reached by reflection; it blocks until a message is due
			// and returns null when the looper quits.
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			MessageQueue queue = Looper.myQueue();
			// Checked after each message, so hide or dismiss ends the loop once the current
			// message is handled.
			while (isShowing()) {
				Message msg = (Message)next.invoke(queue);
				if (msg == null)
					return;
				msg.getTarget().dispatchMessage(msg);
			}
		} catch (ReflectiveOperationException e) {
			// If reflection fails, the dialog stays shown and the call returns at once.
			e.printStackTrace();
		}
	}
}
