/*
 * A RecyclerView decoration for linear layouts that draws the theme's listDivider before chosen
 * items. Each view holder chooses through DividerCondition, and holders without it fall back to
 * showByDefault. getItemOffsets reserves edge spacing plus room for the divider, and onDraw paints
 * the divider into that leading space.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
	private Drawable divider;
	private int offset;
	private int padding;
	private boolean includeFirst;
	private boolean showByDefault;
	private int orientation;
	
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
	{
		// The divider drawable is the theme's listDivider. Any orientation other than VERTICAL or
		// HORIZONTAL throws IllegalArgumentException.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();
		
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
		{
			throw new IllegalArgumentException("invalid orientation");
		}
	
		this.orientation = orientation;
		
		includeFirst = true;
		
		// The edge offset and the gap before a divider both use material_padding.
		padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		offset = padding;
	}
	
	public interface DividerCondition
	{
		boolean shouldDraw();
	}
	
	/**
	 * A holder that implements DividerCondition decides for itself. Others use showByDefault,
	 * which stays false because nothing shown sets it.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent)
	{
		boolean shouldDraw;
		RecyclerView.ViewHolder c = parent.getChildViewHolder(view);
		if (c instanceof DividerCondition)
		{
			shouldDraw = ((DividerCondition)c).shouldDraw();
		}
		else
		{
			shouldDraw = showByDefault;
		}
		
		return shouldDraw;
	}
	
	@Override
	public void getItemOffsets(
		Rect outRect, 
		View view, 
		RecyclerView parent,
		RecyclerView.State state)
	{
		int pos = parent.getChildLayoutPosition(view);
		int c = parent.getAdapter().getItemCount();
		
		int topOffset = 0;
		int bottomOffset = 0;
		// With includeFirst set, position 1, not 0, gets the extra leading offset. Otherwise the
		// last item gets a trailing offset. For example, with 5 items, position 1 gets top spacing
		// and position 4 gets bottom spacing.
		if (pos == (includeFirst ? 1 : 0))
		{
			topOffset += offset;
		}
		else if (pos == c - 1)
		{
			bottomOffset += offset;
		}
		
		// Position 0 never gets a divider. For a vertical list with padding 16 and a 1 px divider,
		// position 1 gets a top of 16 + 16 + 1 = 33. The first set call is overwritten by the
		// second.
		if (pos > 0 && shouldDrawDivider(view, parent))
		{
			topOffset += padding;
			
			if (orientation == LinearLayoutManager.VERTICAL)
			{
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, topOffset + divider.getIntrinsicHeight(), 0, bottomOffset);
			}
			else
			{
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(topOffset + divider.getIntrinsicWidth(), 0, bottomOffset, 0);
			}
		}
		else if (orientation == LinearLayoutManager.VERTICAL)
		{
			outRect.set(0, topOffset, 0, bottomOffset);
		}
		else
		{
			outRect.set(topOffset, 0, bottomOffset, 0);
		}
	}
	
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		if (orientation == LinearLayoutManager.VERTICAL)
		{
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			
			int c2 = parent.getChildCount();
			int h = divider.getIntrinsicHeight();
			
			// The loop starts at child index 1, so the first visible child, not adapter position
			// 0, never gets a divider drawn.
			for (int i = 1; i < c2; i++)
			{
				View child = parent.getChildAt(i);
				
				if (shouldDrawDivider(child, parent))
				{
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
					// Adding 0.5 rounds a positive translation, for example 2.6 to 3, so the
					// divider follows the item during animations.
					int t = (int)(child.getTranslationY() + 0.5f);
					int top = child.getTop() - params.topMargin + t;
					
					divider.setBounds(left, top, right, top + h);
					divider.draw(c);
				}
			}
		}
		else
		{
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			
			int c2 = parent.getChildCount();
			int w = divider.getIntrinsicHeight();
			
			for (int i = 1; i < c2; i++)
			{
				View child = parent.getChildAt(i);
				
				if (shouldDrawDivider(child, parent))
				{
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
					int t = (int)(child.getTranslationX() + 0.5f);
					int left = child.getLeft() - params.leftMargin + t;
					
					divider.setBounds(left, top, left + w, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
