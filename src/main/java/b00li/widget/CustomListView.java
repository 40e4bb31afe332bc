/*
 * Backs the list with a BaseAdapter over the caller's IDataList, reusing row views and marking the
 * selected row, and rebuilds the rows whenever a layout is requested. A posted runnable hides the
 * target view after the auto-hide delay. Every key or touch posts it again, so the view hides only
 * after that much idle time. With setLoop, the D-pad up and down keys wrap the selection between
 * the two ends.
 */
package b00li.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A ListView filled from an IDataList through an item layout. The target view (the list, or its
 * parent with setHideParent(true)) is what callers show and hide; setAutoHide hides it after a
 * time without keys or touches.
 */
public class CustomListView extends ListView {

	public interface IDataList {
		public int getCount();
		public Object getItem(int position);
		/**
		 * v is a new or recycled row; highlight is true for the selected position.
		 */
		public void fillView(View v, int position, Object obj, boolean highlight);
	}

	private BaseAdapter _adapter;
	private boolean _hideParent;
	private boolean _loop;
	private int _autoHide;
	private boolean _refreshing;

	private Runnable _hide = new Runnable() {
		@Override
		public void run() {
			// INVISIBLE keeps the layout space; nothing in this class shows the view again.
			getTargetView().setVisibility(View.INVISIBLE);
		}
	};

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataAndView(final IDataList data, final int layoutId) {
		_adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return data.getCount();
			}

			@Override
			public Object getItem(int position) {
				return data.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// Inflating with the parent but not attaching gives the row the parent's layout
				// params.
				if (v == null)
					v = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
				data.fillView(v, position, data.getItem(position), position == getSelectedItemPosition());
				return v;
			}
		};
		setAdapter(_adapter);
	}

	@Override
	public void requestLayout() {
		// callers change the data and then ask for a layout: the rows follow the data
		// (notifyDataSetChanged asks for a layout itself)
		if (_adapter != null && !_refreshing) {
			// notifyDataSetChanged calls requestLayout again; the flag stops that inner call from
			// notifying once more.
			_refreshing = true;
			_adapter.notifyDataSetChanged();
			_refreshing = false;
		}
		super.requestLayout();
	}

	public void setHideParent(boolean hideParent) {
		_hideParent = hideParent;
	}

	public View getTargetView() {
		// With hideParent, the parent must be a View or this cast throws.
		if (_hideParent)
			return (View)getParent();
		return this;
	}

	public void setLoop(boolean loop) {
		_loop = loop;
	}

	public void setAutoHide(int ms) {
		_autoHide = ms;
		// Removing first keeps a single pending hide, due ms after the last call; 0 or less only
		// cancels it.
		removeCallbacks(_hide);
		if (ms > 0)
			postDelayed(_hide, ms);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (_autoHide > 0)
			setAutoHide(_autoHide);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_autoHide > 0)
			setAutoHide(_autoHide);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int count = getCount();
		// With 5 rows, up on row 0 selects row 4 and down on row 4 selects row 0; other keys and
		// positions go to ListView.
		if (_loop && count > 0) {
			int pos = getSelectedItemPosition();
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos == 0) {
				setSelection(count - 1);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && pos == count - 1) {
				setSelection(0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
