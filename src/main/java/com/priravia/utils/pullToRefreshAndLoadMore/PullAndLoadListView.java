/*
 * Adds paging to the pull-to-refresh list: when the user scrolls the last row into view, a footer
 * spinner appears and the next page is requested. The footer is inflated and added once in init,
 * and the list listens to its own scroll events. onScroll sets loadingMore and shows the footer
 * before it calls onLoadMore. onLoadMoreComplete clears both, so no second request can fire in
 * between. A load is also held back while the parent list is refreshing.
 */
package com.priravia.utils.pullToRefreshAndLoadMore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.priravia.R;

/**
 * Adds load-more to the pull-to-refresh list: scrolling to the bottom shows the footer spinner
 * and calls onLoadMore, once until onLoadMoreComplete.
 */
public class PullAndLoadListView extends PullToRefreshListView implements AbsListView.OnScrollListener {
	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * Null means scrolling never asks for more rows.
	 */
	private OnLoadMoreListener onLoadMoreListener;
	private View footerContent;
	private boolean loadingMore;
	/**
	 * Starts idle, so layout passes before the first touch cannot start a load.
	 */
	private int scrollState = SCROLL_STATE_IDLE;

	public PullAndLoadListView(Context context) {
		super(context);
		init(context);
	}

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		footerContent = footer.findViewById(R.id.load_more_content);
		// The footer row always stays in the list and cannot be selected; only footerContent is
		// shown or hidden.
		addFooterView(footer, null, false);
		// AbsListView keeps one scroll listener, so another setOnScrollListener call would replace
		// this one and turn paging off.
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		footerContent.setVisibility(View.GONE);
	}

	/**
	 * Brings the given flat position (the header counts as position 0) to the top once the list
	 * has been laid out, so the row opened before the first layout is the one on screen.
	 */
	public void setInitialOpenIndex(final int index) {
		// Posting queues setSelection behind the layout that is already scheduled on the UI
		// thread.
		post(new Runnable() {
			public void run() {
				setSelection(index);
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll by the user counts, not the layout of a list that already fits the screen.
		if(onLoadMoreListener != null && !loadingMore && !isRefreshing() && scrollState != SCROLL_STATE_IDLE
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before the callback, so a nested onScroll caused by onLoadMore sees a load in
			// progress.
			loadingMore = true;
			footerContent.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}
}
