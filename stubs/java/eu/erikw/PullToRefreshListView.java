/*
 * Stand-in for the PullToRefreshListView library (eu.erikw), which no registry here serves: a
 * ListView that calls its OnRefreshListener when the list is pulled down from its top, and takes
 * a new pull again once onRefreshComplete is called.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	/** Where a pull started; NaN while the list was not at its top. */
	private float pullStartY = Float.NaN;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pullStartY = atTop() ? event.getY() : Float.NaN;
			break;
		case MotionEvent.ACTION_UP:
			// A pull counts once the finger went down by a fifth of the list's height.
			if (event.getY() - pullStartY > getHeight() / 5 && !refreshing && onRefreshListener != null) {
				refreshing = true;
				onRefreshListener.onRefresh();
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
