/*
 * The first time this layout draws on a hardware-accelerated canvas at API 14 or later, it copies
 * the canvas's maximum bitmap width and height into the static TextureLimits fields, then turns
 * off its own drawing.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout otherwise skips onDraw when it has no background, so the limits would never
		// be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int i)
	{
		super(context, attrs, i);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated())
		{
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Drawing is turned off after one pass, so the limits are read only once; on a software
		// canvas TextureLimits is left untouched.
		setWillNotDraw(true);
	}
}
