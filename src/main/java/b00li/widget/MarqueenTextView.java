package b00li.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls when it is wider than the view: only while focused, or
 * always after setFocusToScroll(false).
 */
public class MarqueenTextView extends TextView {

	public MarqueenTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		// MARQUEE takes effect only on a single line.
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
	}

	public void setFocusToScroll(boolean focusToScroll) {
		// a selected TextView scrolls its marquee without focus
		setSelected(!focusToScroll);
	}
}
