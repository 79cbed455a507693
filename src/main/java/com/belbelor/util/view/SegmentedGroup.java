/*
 * Restyles every RadioButton child as a segment outlined in the tint colour. When checked, a
 * segment is filled with the tint and shows checkedTextColor; otherwise it is transparent with
 * tint-coloured text. Only children present when setTintColor runs are styled, so buttons added
 * later need another call.
 */
package com.belbelor.util.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup drawn as a row of segments: the checked button is filled with the tint colour.
 */
public class SegmentedGroup extends RadioGroup {

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTintColor(int tint, int checkedTextColor) {
		float density = getResources().getDisplayMetrics().density;
		// The outline is the density rounded down, that is about one dp, and never under 1 pixel.
		int stroke = Math.max(1, (int) density);
		ColorStateList textColors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
				new int[] { checkedTextColor, tint });
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton)) {
				continue;
			}
			RadioButton button = (RadioButton) child;
			GradientDrawable checked = new GradientDrawable();
			checked.setColor(tint);
			checked.setStroke(stroke, tint);
			GradientDrawable normal = new GradientDrawable();
			normal.setColor(Color.TRANSPARENT);
			normal.setStroke(stroke, tint);
			StateListDrawable background = new StateListDrawable();
			// The checked state is added first because StateListDrawable also uses the first
			// match.
			background.addState(new int[] { android.R.attr.state_checked }, checked);
			background.addState(new int[] {}, normal);
			button.setBackground(background);
			// Removing the button drawable hides the radio circle, so only the segment background
			// shows.
			button.setButtonDrawable(null);
			button.setTextColor(textColors);
		}
	}
}
