/*
 * A FrameLayout that paints a scrim drawable over the window-inset strips on its four edges.
 * fitSystemWindows stores the insets, turns drawing on only when a drawable exists, and schedules
 * a redraw. draw then paints the bands on top of the children. It returns true, so the insets are
 * consumed here and are not passed on.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		initAttributes(context, attrs, defStyleAttr);
	}

	@SuppressWarnings("deprecation")
	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// The drawable comes from index 0 of the styleable. Drawing stays off until insets arrive.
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
			
			// Translating by the scroll offset keeps the bands fixed to the visible edges while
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
			// Left and right bands span only between the top and bottom bands, so the corners are
			// not painted twice. For example, with height 1000, top 24 and bottom 48, the left
			// band covers y 24 to 952.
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
		// The copy keeps the stored insets from changing if the caller's Rect object is reused.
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
			// The callback lets the drawable request invalidation of this view. It is cleared on
			// detach so the drawable no longer holds the view.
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
