/*
 * A WebView that reports vertical touch drags to a nested scrolling parent through
 * NestedScrollingChildHelper, using the touch scroll type. onTouchEvent starts a nested scroll on
 * ACTION_DOWN. On each move it offers the delta to the parent before and after the WebView's own
 * scroll, and it stops on up, cancel or an extra pointer. The NestedScrollingChild methods forward
 * to the helper. scrollOffset carries the view's on-screen shift through one gesture, so the
 * events the WebView receives stay in step with the finger.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling, so that touch scrolling is
 * passed on to a nested scrolling parent as well as to its own contents.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Passed as the offsetInWindow array, so after a dispatch its y entry holds how far the parent
	 * moved this view on screen.
	 */
	private final int[] consumedOffsets;
	private int lastY;
	/**
	 * Passed as the consumed array of the pre-scroll, where it receives how much of the delta the
	 * parent took.
	 */
	private final int[] offsetsBuffer;
	/**
	 * Sum of the window shifts during the current gesture; it is reset on ACTION_DOWN.
	 */
	private int scrollOffset;
	private NestedScrollingChildHelper scrollHelper;

	public NestedScrollWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		consumedOffsets = new int[2];
		offsetsBuffer = new int[2];
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		consumedOffsets = new int[2];
		offsetsBuffer = new int[2];
		initNestedScrolling();
	}

	private void initNestedScrolling()
	{
		scrollHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
			int[] offsetInWindow)
	{
		return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
				offsetInWindow);
	}

	public boolean hasNestedScrollingParent()
	{
		// The start and stop calls below use the same touch type.
		return scrollHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	public boolean isNestedScrollingEnabled()
	{
		return scrollHelper.isNestedScrollingEnabled();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// A copy that the move branch can shift further without changing the event it passes on
		// for other actions; only the move branch recycles it.
		MotionEvent moveEvent = MotionEvent.obtain(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			scrollOffset = 0;
		int eventY = (int)event.getY();
		// The caller's event is shifted in place by the accumulated offset, as well as the copy.
		event.offsetLocation(0.0F, scrollOffset);
		moveEvent.offsetLocation(0.0F, scrollOffset);
		boolean handled = false;
		switch (action)
		{
		default:
			break;

		case MotionEvent.ACTION_DOWN:
			lastY = eventY;
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			handled = super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up, e.g. lastY 300 and eventY 280 give deltaY 20.
			int deltaY = lastY - eventY;
			if (dispatchNestedPreScroll(0, deltaY, offsetsBuffer, consumedOffsets))
			{
				// The parent's share is removed: with deltaY 20 and the parent taking 8, 12 is
				// left for the WebView.
				deltaY -= offsetsBuffer[1];
				moveEvent.offsetLocation(0.0F, consumedOffsets[1]);
				scrollOffset = scrollOffset + consumedOffsets[1];
			}
			int oldY = getScrollY();
			// Subtracting the window shift measures the next delta in the view's moved frame
			// rather than the old one.
			lastY = eventY - consumedOffsets[1];
			// Scrolling is clamped at the top. For example, with oldY 10 and deltaY -25, newScrollY is
			// 0, scrollDelta is -10 and scrollBack is -15.
			int newScrollY = Math.max(0, oldY + deltaY);
			int scrollDelta = newScrollY - oldY;
			int scrollBack = deltaY - scrollDelta;
			// The part the WebView can scroll is reported as consumed and the part cut off at the
			// top as unconsumed, so the parent can take the rest.
			if (dispatchNestedScroll(0, scrollDelta, 0, scrollBack, consumedOffsets))
			{
				lastY = lastY - consumedOffsets[1];
				moveEvent.offsetLocation(0.0F, consumedOffsets[1]);
				scrollOffset = scrollOffset + consumedOffsets[1];
			}
			// The WebView scrolls itself from the shifted copy, not the original event.
			handled = super.onTouchEvent(moveEvent);
			moveEvent.recycle();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		// A second pointer also ends the nested scroll, the same as lifting the finger.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			stopNestedScroll();
			handled = super.onTouchEvent(event);
			break;
		}
		return handled;
	}

	public void setNestedScrollingEnabled(boolean enabled)
	{
		scrollHelper.setNestedScrollingEnabled(enabled);
	}

	public boolean startNestedScroll(int axes)
	{
		return scrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	public void stopNestedScroll()
	{
		scrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
