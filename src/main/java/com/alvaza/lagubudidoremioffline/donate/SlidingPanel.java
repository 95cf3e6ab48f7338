/*
 * A LinearLayout that, when inflated from XML, reads an animation duration from its styleable
 * attributes and loads a fade animation. A listener field sets the view to GONE when an animation
 * it is attached to ends. A nested SavedState writes one int into the parcel after the base view
 * state.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	/**
	 * The parcel constructor must read in the same order writeToParcel writes: base state first,
	 * then value. Changing either side alone would misread the parcel.
	 */
	static class SavedState extends View.BaseSavedState {

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		int value;

		private SavedState(Parcel parcel) {
			super(parcel);
			this.value = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(value);
		}
	}

	public SlidingPanel(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		// This two-argument constructor is the one the layout inflater calls, so XML attributes
		// are read here. The TypedArray must be recycled once the values are copied out.
		TypedArray typedarray = context.obtainStyledAttributes(attributeset,
				R.styleable.SlidingPanel, 0, 0);
		// A missing attribute keeps the 300 ms default.
		animationDuration = typedarray.getInt(R.styleable.SlidingPanel_duration, 300);
		typedarray.recycle();
		// The fade animation is loaded once, when the view is constructed.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	// Hides the panel once its animation has finished.
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel also gives up its layout space.
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};
}
