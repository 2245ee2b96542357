/*
 * A RelativeLayout that draws a scrim drawable over the window-inset strips on its four sides.
 * fitSystemWindows saves the insets, enables drawing only when a drawable is present, and posts a
 * redraw. draw then paints the bands after the children. Returning true marks the insets as
 * consumed, so they go no further down the view tree.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		initAttributes(context, attrs, defStyleAttr);
	}

	@SuppressWarnings("deprecation")
	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// The drawable is read from index 0 of the ScrimInsetsFrameLayout styleable. Drawing is
		// disabled until insets are known.
		final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a != null)
		{
			scrimDrawable = a.getDrawable(0);
			a.recycle();

			setWillNotDraw(true);
		}
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		final int width = getWidth();
		final int height = getHeight();
		
		if (insets != null && scrimDrawable != null)
		{
			int sc = canvas.save();
			
			// Shifting by the scroll position keeps the bands pinned to the visible edges while
			// the content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The left and right bands stop at the top and bottom bands, so the corners are
			// painted once. For example, with height 1200, top 50 and bottom 100, they span y 50
			// to 1100.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(sc);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// The Rect is copied so that later changes to the caller's object leave the stored insets
		// alone.
		this.insets = new Rect(insets);
		
		setWillNotDraw(scrimDrawable == null);
		
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		
		return true;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (scrimDrawable != null)
		{
			// While attached, the drawable reports invalidation requests to this view. The link is
			// cleared on detach so the view is not kept by the drawable.
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback)
	{
		this.insetsCallback = callback;
	}
	
	public interface InsetsCallback
	{
		
	}
}
