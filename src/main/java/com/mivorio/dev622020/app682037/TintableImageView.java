/*
 * ImageView that tints its drawable by applying a ColorStateList as a color filter. The tint comes
 * from a styled attribute at construction or from setTint. When the list is stateful, the tint is
 * resolved again on each drawable state change.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * A null tint means no tint: applyTint and drawableStateChanged then do nothing.
     */
    private ColorStateList tint;
    /**
     * SRC_IN replaces the drawable's colors with the tint color while keeping the drawable's
     * alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes( context, attrs, 0 );
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource ends reading quietly, leaving the view untinted instead of failing
        // inflation.
        try {
            if ( context != null ) {
                final TintTypedArray a =
                        TintTypedArray.obtainStyledAttributes(context, attrs, ViewAttributes.Styleable.TintableImageView, defStyle, 0);

                // attempt to read a resource id first
                int tintId = a.getResourceId( 0, 0 );
                // A non-zero id is resolved through AppCompatResources. Otherwise index 0 is read
                // directly as a color or color list.
                if ( tintId != 0 )
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                else
                    tint = a.getColorStateList( 0 );

                a.recycle();

                applyTint();
            }

        } catch (Resources.NotFoundException e) {
            // do nothing
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;

        if (this.tint != null) {
            // Resolves the list to one color for the current drawable state, 0 when no state
            // matches, and applies it with the given mode. Unlike applyTint, a null tint here
            // clears any existing filter.
            super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list needs re-resolving; a single-color list keeps the filter set
        // earlier.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
