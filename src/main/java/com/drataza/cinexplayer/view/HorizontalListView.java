package com.drataza.cinexplayer.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its items out in a row and scrolls sideways by drag and fling. Only the items
 * on screen are views; the ones scrolled away are handed back to the adapter for reuse. A tap on
 * an item goes to the OnItemClickListener and a long press to the OnItemLongClickListener, both
 * with the item's adapter position. While disabled it takes no touch.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Adapter position of the leftmost child. */
	private int mFirstPosition = 0;
	/** Left edge of the leftmost child, in this view's coordinates (0 or less once scrolled). */
	private int mFirstLeft = 0;
	/** Pixels the content is to move left at the next layout (negative: right). */
	private int mPendingScroll = 0;
	private int mLastFlingX = 0;
	private boolean mDataChanged = false;

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final LinkedList<View> mRecycledViews = new LinkedList<View>();
	private final Rect mHitRect = new Rect();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mFirstPosition = 0;
			mFirstLeft = 0;
			mDataChanged = true;
			invalidate();
			requestLayout();
		}
	};

	private final Runnable mFlingStep = new Runnable() {
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataObserver);
		mScroller.forceFinished(true);
		mPendingScroll = 0;
		mFirstPosition = 0;
		mFirstLeft = 0;
		removeAllViewsInLayout();
		// Views of another adapter can't be reused
		mRecycledViews.clear();
		mDataChanged = false;
		requestLayout();
	}

	/** There is no selection: items are only clicked. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the item at position is the first one shown. */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount())
			return;
		mScroller.forceFinished(true);
		mPendingScroll = 0;
		mFirstPosition = position;
		mFirstLeft = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			// As tall as the first item (items of a row share one height)
			View child = mAdapter.getView(0, mRecycledViews.poll(), this);
			measureItem(child, MeasureSpec.getSize(heightMeasureSpec), heightMode);
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST)
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			mRecycledViews.offer(child);
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;

		if (mDataChanged) {
			mDataChanged = false;
			recycleAllChildren();
			int count = mAdapter.getCount();
			if (mFirstPosition >= count) {
				mFirstPosition = Math.max(0, count - 1);
				mFirstLeft = 0;
			}
		}

		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			mPendingScroll += x - mLastFlingX;
			mLastFlingX = x;
		}

		mFirstLeft -= mPendingScroll;
		mPendingScroll = 0;

		removeHiddenChildren();
		fillRight();
		fillLeft();
		boolean atEdge = keepWithinEdges();
		layoutChildren();

		if (!mScroller.isFinished()) {
			if (atEdge)
				mScroller.forceFinished(true);
			else
				post(mFlingStep);
		}
	}

	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int getChildrenRight() {
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++)
			right += getChildAt(i).getMeasuredWidth();
		return right;
	}

	private void removeHiddenChildren() {
		while (getChildCount() > 0) {
			View first = getChildAt(0);
			if (mFirstLeft + first.getMeasuredWidth() > 0)
				break;
			mFirstLeft += first.getMeasuredWidth();
			mFirstPosition++;
			recycleChild(first);
		}
		int right = getChildrenRight();
		while (getChildCount() > 0) {
			View last = getChildAt(getChildCount() - 1);
			int lastLeft = right - last.getMeasuredWidth();
			if (lastLeft < getWidth())
				break;
			right = lastLeft;
			recycleChild(last);
		}
	}

	private void fillRight() {
		int right = getChildrenRight();
		int position = mFirstPosition + getChildCount();
		while (right < getWidth() && position < mAdapter.getCount()) {
			View child = obtainChild(position, -1);
			right += child.getMeasuredWidth();
			position++;
		}
	}

	private void fillLeft() {
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			View child = obtainChild(mFirstPosition, 0);
			mFirstLeft -= child.getMeasuredWidth();
		}
	}

	/**
	 * Stops the row at its ends: the first item doesn't move right of the left edge, and the last
	 * one doesn't move left of the right edge unless the row is shorter than the view. Returns
	 * true when the content had to be held back.
	 */
	private boolean keepWithinEdges() {
		boolean atEdge = false;
		if (mFirstPosition + getChildCount() >= mAdapter.getCount()) {
			int gap = getWidth() - getChildrenRight();
			if (gap > 0) {
				mFirstLeft += gap;
				atEdge = true;
				fillLeft();
			}
		}
		if (mFirstPosition == 0 && mFirstLeft > 0) {
			mFirstLeft = 0;
			atEdge = true;
			removeHiddenChildren();
			fillRight();
		}
		return atEdge;
	}

	private void layoutChildren() {
		int left = mFirstLeft;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(left, top, left + width, top + child.getMeasuredHeight());
			left += width;
		}
	}

	/** Gets the view of position from the adapter and adds it at index (-1: at the end). */
	private View obtainChild(int position, int index) {
		View child = mAdapter.getView(position, mRecycledViews.poll(), this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		addViewInLayout(child, index, params, true);
		measureItem(child, getContentHeight(), MeasureSpec.AT_MOST);
		return child;
	}

	private static void measureItem(View child, int height, int heightMode) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int widthSpec;
		int heightSpec;
		if (params != null && params.width >= 0)
			widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
		else
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (params != null && params.height >= 0)
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		else if (heightMode == MeasureSpec.UNSPECIFIED)
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		else if (params != null && params.height == ViewGroup.LayoutParams.MATCH_PARENT)
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		else
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
	}

	private void recycleChild(View child) {
		removeViewInLayout(child);
		mRecycledViews.offer(child);
	}

	private void recycleAllChildren() {
		for (int i = 0; i < getChildCount(); i++)
			mRecycledViews.offer(getChildAt(i));
		removeAllViewsInLayout();
	}

	/** Index of the child under (x, y), or -1. */
	private int childIndexAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(mHitRect);
			if (mHitRect.contains((int) x, (int) y))
				return i;
		}
		return -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGestureDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(false);
		}
		return handled;
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mFlingStep);
		mScroller.forceFinished(true);
		super.onDetachedFromWindow();
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A sideways drag is this row's: the vertical scroller above must not take it over
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
			mPendingScroll += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mLastFlingX = 0;
			mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = childIndexAt(e.getX(), e.getY());
			if (index < 0 || mAdapter == null)
				return false;
			int position = mFirstPosition + index;
			return performItemClick(getChildAt(index), position, mAdapter.getItemId(position));
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int index = childIndexAt(e.getX(), e.getY());
			OnItemLongClickListener listener = getOnItemLongClickListener();
			if (index < 0 || mAdapter == null || listener == null)
				return;
			int position = mFirstPosition + index;
			View child = getChildAt(index);
			if (listener.onItemLongClick(HorizontalListView.this, child, position, mAdapter.getItemId(position)))
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
	}
}
