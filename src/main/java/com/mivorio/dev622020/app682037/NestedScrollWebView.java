package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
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

	private final int[] consumedOffsets;
	private int lastY;
	private final int[] offsetsBuffer;
	private int scrollOffset;
	private NestedScrollingChildHelper scrollHelper;

	public NestedScrollWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		consumedOffsets = new int[2];
		offsetsBuffer = new int[2];
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int i)
	{
		super(context, attrs, i);
		consumedOffsets = new int[2];
		offsetsBuffer = new int[2];
		initNestedScrolling();
	}

	private void initNestedScrolling()
	{
		scrollHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	public boolean dispatchNestedFling(float f, float f1, boolean flag)
	{
		return scrollHelper.dispatchNestedFling(f, f1, flag);
	}

	public boolean dispatchNestedPreFling(float f, float f1)
	{
		return scrollHelper.dispatchNestedPreFling(f, f1);
	}

	public boolean dispatchNestedPreScroll(int i, int j, int ai[], int ai1[])
	{
		return scrollHelper.dispatchNestedPreScroll(i, j, ai, ai1);
	}

	public boolean dispatchNestedScroll(int i, int j, int k, int l, int ai[])
	{
		return scrollHelper.dispatchNestedScroll(i, j, k, l, ai);
	}

	public boolean hasNestedScrollingParent()
	{
		// Type 0 is the touch type. The start and stop calls below use the same type.
		return scrollHelper.hasNestedScrollingParent(0);
	}

	public boolean isNestedScrollingEnabled()
	{
		return scrollHelper.isNestedScrollingEnabled();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// This copy is the event passed on for moves. It can be shifted by the parent's offset
		// without changing the original.
		MotionEvent motionevent = MotionEvent.obtain(event);
		int i = event.getActionMasked();
		// On ACTION_DOWN the accumulated offset is cleared so a new gesture starts from zero.
		if (i == 0)
			scrollOffset = 0;
		int j = (int)event.getY();
		// The event is shifted by the total distance this view has moved in the window. The
		// WebView then sees coordinates as if the view had stayed still.
		event.offsetLocation(0.0F, scrollOffset);
		motionevent.offsetLocation(0.0F, scrollOffset);
		boolean flag = false;
		switch (i)
		{
		default:
			break;

		case 0:
			lastY = j;
			// Axis 2 is the vertical axis.
			startNestedScroll(2);
			flag = super.onTouchEvent(event);
			break;

		case 2:
			// The delta is positive when the finger moves up, which scrolls the content down.
			int k = lastY - j;
			// offsetsBuffer receives what the parent consumed. consumedOffsets receives how far
			// this view moved in the window.
			if (dispatchNestedPreScroll(0, k, offsetsBuffer, consumedOffsets))
			{
				k -= offsetsBuffer[1];
				motionevent.offsetLocation(0.0F, consumedOffsets[1]);
				scrollOffset = scrollOffset + consumedOffsets[1];
			}
			int oldY = getScrollY();
			lastY = j - consumedOffsets[1];
			// Scrolling is clamped at the top. For example, with oldY 10 and k -25, newScrollY is
			// 0, scrollDelta is -10 and scrollBack is -15.
			int newScrollY = Math.max(0, oldY + k);
			int scrollDelta = newScrollY - oldY;
			int scrollBack = k - scrollDelta;
			if (dispatchNestedScroll(0, scrollDelta, 0, scrollBack, consumedOffsets))
			{
				lastY = lastY - consumedOffsets[1];
				motionevent.offsetLocation(0.0F, consumedOffsets[1]);
				scrollOffset = scrollOffset + consumedOffsets[1];
			}
			flag = super.onTouchEvent(motionevent);
			motionevent.recycle();
			break;

		// Up, pointer up, pointer down and cancel all end the nested scroll.
		case 1:
		case 6:
		case 5:
		case 3:
			stopNestedScroll();
			flag = super.onTouchEvent(event);
			break;
		}
		return flag;
	}

	public void setNestedScrollingEnabled(boolean flag)
	{
		scrollHelper.setNestedScrollingEnabled(flag);
	}

	public boolean startNestedScroll(int i)
	{
		return scrollHelper.startNestedScroll(i, 0);
	}

	public void stopNestedScroll()
	{
		scrollHelper.stopNestedScroll(0);
	}
}
