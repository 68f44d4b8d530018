/*
 * A LinearLayout that can fade itself out and then become GONE, or reappear at once. hide starts
 * the fade from the anim resource and sets a hiding flag; the animation's end listener clears the
 * flag and hides the view, while show cancels any fade and makes it visible. The saved state
 * records a panel still fading out as GONE, so it comes back hidden after being recreated.
 */
package com.prinelin.alan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Fade length in milliseconds, passed to the animation on each hide.
     */
    private int duration = 300;
    /**
     * True from hide until the fade ends or show is called.
     */
    private boolean hiding = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the layout sets no android:duration, 300 is kept.
        duration = ta.getInt(R.styleable.SlidingPanel_android_duration, 300);
        ta.recycle();

        // One animation instance is loaded here and reused for every hide.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Runs when the fade finishes and only then removes the panel.
     */
    Animation.AnimationListener hideOnEnd = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            hiding = false;
            setVisibility(GONE);
        }
    };

    /**
     * Fades the panel out over duration, then takes it away.
     */
    void hide() {
        hiding = true;
        // Duration and listener are set on every call, since the shared animation may have been
        // changed elsewhere.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideOnEnd);
        startAnimation(fadeAnimation);
    }

    void show() {
        // Stops a fade still running, and resetting hiding keeps a later save from recording the
        // panel as gone.
        clearAnimation();
        hiding = false;
        setVisibility(VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());

        // A panel that is fading out is kept as gone.
        state.savedVisibility = (hiding ? GONE : getVisibility());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState.
        SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.savedVisibility);
    }

    /**
     * Carries the panel's visibility along with the LinearLayout's own saved state.
     */
    static class SavedState extends BaseSavedState {
        int savedVisibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read fields in the same order writeToParcel writes them.
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        /**
         * Parcelable requires this static creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }


            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
