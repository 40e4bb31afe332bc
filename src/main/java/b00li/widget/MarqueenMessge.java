/*
 * Shows a one-line message whose marquee runs without focus; startScrollShow shows it and sets it
 * selected so it scrolls, and stopScroll stops scrolling and hides it.
 */
package b00li.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A one-line message that scrolls while shown.
 */
public class MarqueenMessge extends MarqueenTextView {

	public MarqueenMessge(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusToScroll(false);
	}

	public void setMessage(String msg) {
		setText(msg);
	}

	public void startScrollShow() {
		setVisibility(VISIBLE);
		setSelected(true);
	}

	public void stopScroll() {
		setSelected(false);
		setVisibility(INVISIBLE);
	}
}
