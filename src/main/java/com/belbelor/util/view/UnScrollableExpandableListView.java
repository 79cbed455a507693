/*
 * Replaces the parent's height spec with a huge AT_MOST limit, so the list takes the full height
 * of its expanded groups and children instead of scrolling inside a bounded box.
 */
package com.belbelor.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that measures all its rows, for use inside a scroll view.
 */
public class UnScrollableExpandableListView extends ExpandableListView {

	public UnScrollableExpandableListView(Context context) {
		super(context);
	}

	public UnScrollableExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE is shifted right by 2 because a MeasureSpec keeps its mode in the top two
		// bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
