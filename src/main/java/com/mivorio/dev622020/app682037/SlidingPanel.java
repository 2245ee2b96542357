/*
 * LinearLayout that reads a duration from its styled attributes and loads the fade animation in
 * its constructor. Its listener sets the panel to GONE when an animation it is attached to ends.
 * Its SavedState carries a visibility int through a Parcel, after the superclass state.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.SlidingPanel, 0, 0);
        // Reads index 0 of the SlidingPanel styleable array, falling back to 300 when the
        // attribute is absent, the same as the field default.
        duration = a.getInt(0, 300);
        // A TypedArray must be recycled once reading is done and must not be read afterwards.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE both hides the panel and removes it from layout.
            setVisibility(GONE);
        }
    };

    static class SavedState extends BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The read order must mirror writeToParcel, superclass state first and then the int,
            // or the parcel would be misread.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.visibility);
        }

        /**
         * Parcelable requires this public static CREATOR so the framework can rebuild SavedState
         * from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
