/*
 * Builds a small red rounded label. Given a target view that already has a ViewGroup parent, it
 * moves the target into a new FrameLayout at the same index with the same layout params and adds
 * the badge above it in that frame. The badge starts hidden; show() and hide() toggle it. Position
 * and margins are kept in fields and applied to the badge's FrameLayout.LayoutParams by
 * applyPosition, so they take effect only while the badge sits in such a frame.
 */
package com.belbelor.util.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count badge on a corner of a target view. The target is wrapped in a FrameLayout at its place.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;
	private int marginH = 0;
	private int marginV = 0;
	private GradientDrawable background = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		// Sizes are in dp: at density 2 the padding is 10 by 2 pixels and the corner radius 20
		// pixels.
		float density = getResources().getDisplayMetrics().density;
		int padH = (int) (5 * density);
		int padV = (int) (1 * density);
		setPadding(padH, padV, padH, padV);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		background.setCornerRadius(10 * density);
		background.setColor(Color.RED);
		setBackground(background);
		setVisibility(View.GONE);

		// A null or parentless target leaves the badge unattached, and the position setters then
		// only store their values.
		if (target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// The target must leave its parent before the frame can take it, since a view has only
			// one parent.
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			// The frame takes over the target's old layout params so it occupies the same place;
			// the target then fills the frame.
			if (lp != null) {
				parent.addView(container, index, lp);
			} else {
				parent.addView(container, index);
			}
			container.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Added after the target so it is drawn on top of it.
			container.addView(this, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			applyPosition();
		}
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		applyPosition();
	}

	public void setBadgeBackgroundColor(int color) {
		background.setColor(color);
		invalidate();
	}

	public void setBadgeMargin(int margin) {
		setBadgeMargin(margin, margin);
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		marginH = horizontal;
		marginV = vertical;
		applyPosition();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void applyPosition() {
		// Outside a FrameLayout the params are null or of another type; the fields stay set and
		// are used on the next call.
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		// Any unknown position value falls back to top right.
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		// The horizontal margin goes on both left and right, the vertical one on top and bottom.
		lp.setMargins(marginH, marginV, marginH, marginV);
		// Setting the params again requests a new layout with the changed gravity and margins.
		setLayoutParams(lp);
	}
}
