/*
 * Turns a downward drag at the top of an expandable list into a refresh request, using a header
 * row whose top padding follows the finger. onTouchEvent tracks the start Y and hands the gesture
 * to the list until the pull is real. After that it takes the gesture over, cancels the list's own
 * handling and moves the header. setState keeps the arrow, label and spinner in step with three
 * states: PULL, RELEASE and REFRESHING. The header returns to its hidden padding from
 * onRefreshComplete, whether after a refresh or after an abandoned pull.
 */
package com.priravia.utils.pullToRefreshAndLoadMore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priravia.R;

/**
 * An ExpandableListView with a refresh header above the first row. The header is hidden by a
 * negative top padding; pulling down at the top of the list uncovers it, and releasing once it is
 * fully out calls onRefresh. The header stays open until onRefreshComplete.
 */
public class PullToRefreshListView extends ExpandableListView {
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * PULL means not pulled far enough, RELEASE means letting go now refreshes, and REFRESHING
	 * means waiting for onRefreshComplete.
	 */
	private static final int PULL = 0;
	private static final int RELEASE = 1;
	private static final int REFRESHING = 2;

	private OnRefreshListener onRefreshListener;
	private View header;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView text;
	private TextView updatedAt;
	/**
	 * The header's measured height with zero top padding; a top padding of minus this value hides
	 * it completely.
	 */
	private int headerHeight;
	private int state = PULL;
	// Y of the touch where the pull started, or -1 while no pull is tracked.
	private float pullStartY = -1;
	/**
	 * True once this gesture has moved the header; from then on the list's own touch handling has
	 * been cancelled.
	 */
	private boolean pulling;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.pull_to_refresh_arrow);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured before adding, since headerHeight is needed at once for the hiding padding.
		measureHeader();
		setHeaderPadding(-headerHeight);
		// The header is flat position 0 and cannot be selected.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	protected boolean isRefreshing() {
		return state == REFRESHING;
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		updatedAt.setText(lastUpdated);
		updatedAt.setVisibility(View.VISIBLE);
		// updatedAt has just become visible, so the header may be taller; it is measured again
		// before onRefreshComplete hides it with the new height.
		measureHeader();
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		setState(PULL);
		setHeaderPadding(-headerHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no listener, or during a refresh, every touch goes to the list unchanged.
		if(onRefreshListener == null || state == REFRESHING) return super.onTouchEvent(event);
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A gesture that starts below the top is not tracked at first; the ACTION_MOVE branch
			// can still pick it up later.
			pullStartY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull may also start in a gesture that first scrolled the list up to its top.
			if(pullStartY < 0 && isAtTop()) pullStartY = event.getY();
			if(pullStartY < 0) break;
			// Half the finger's travel, so the header follows with some resistance.
			int pulled = (int) Math.max(0, event.getY() - pullStartY) / 2;
			if(!pulling) {
				// A drag upward or with no movement yet is left to the list, so it scrolls
				// normally.
				if(pulled == 0) break;
				pulling = true;
				// The list itself must not scroll, click or long-click on this gesture any more.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			setHeaderPadding(pulled - headerHeight);
			setState(pulled > headerHeight ? RELEASE : PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			if(pulling) {
				pulling = false;
				// Only a real lift of the finger commits. ACTION_CANCEL, or letting go short of
				// RELEASE, collapses the header again.
				if(state == RELEASE && event.getAction() == MotionEvent.ACTION_UP) {
					setState(REFRESHING);
					// Zero padding holds the whole header on screen while the refresh runs.
					setHeaderPadding(0);
					onRefreshListener.onRefresh();
				} else {
					onRefreshComplete();
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		// An empty list counts as being at the top. Otherwise the first row must be position 0 and
		// its top must not be above the list's edge.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void measureHeader() {
		// UNSPECIFIED lets the header report its natural height with no limit from a parent.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(unspecified, unspecified);
		headerHeight = header.getMeasuredHeight();
	}

	private void setHeaderPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void setState(int newState) {
		// The header starts in PULL, so until the first change its label and arrow come from the
		// layout.
		if(newState == state) return;
		state = newState;
		switch(state) {
		case PULL:
			text.setText(R.string.pull_to_refresh_pull_label);
			arrow.setImageResource(android.R.drawable.arrow_down_float);
			break;
		case RELEASE:
			text.setText(R.string.pull_to_refresh_release_label);
			arrow.setImageResource(android.R.drawable.arrow_up_float);
			break;
		case REFRESHING:
			text.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		}
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
	}
}
