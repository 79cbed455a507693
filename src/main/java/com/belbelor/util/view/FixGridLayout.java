/*
 * Measures each visible child to at most one cell and places the children row by row, with as many
 * columns as fit the width after padding, each centred in its cell. onMeasure and onLayout both
 * get the column count from columns() and skip GONE children the same way, so the rows counted for
 * height match where children are placed. Changing the cell size requests a new layout.
 */
package com.belbelor.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in cells of a fixed size, left to right, wrapping to new rows.
 */
public class FixGridLayout extends ViewGroup {

	private int mCellWidth = 100;
	private int mCellHeight = 100;

	public FixGridLayout(Context context) {
		super(context);
	}

	public FixGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmCellWidth(int w) {
		mCellWidth = w;
		requestLayout();
	}

	public void setmCellHeight(int h) {
		mCellHeight = h;
		requestLayout();
	}

	private int columns(int width) {
		int inner = width - getPaddingLeft() - getPaddingRight();
		// At least one column even when the width is below one cell; the inner max avoids dividing
		// by zero for a cell width of 0. Example: width 330 with padding 15 each side and cell 100
		// gives 300 / 100 = 3 columns.
		return Math.max(1, inner / Math.max(1, mCellWidth));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.AT_MOST);
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.AT_MOST);
		int visible = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(cellWidthSpec, cellHeightSpec);
				visible++;
			}
		}
		int width;
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// With no width limit the grid asks for a single row wide enough for every visible
			// child, so columns() then yields one row.
			width = visible * mCellWidth + getPaddingLeft() + getPaddingRight();
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int cols = columns(width);
		// Ceiling division: 7 children in 3 columns give 3 rows; no visible children give 0 rows
		// and a height of padding only.
		int rows = (visible + cols - 1) / cols;
		int height = rows * mCellHeight + getPaddingTop() + getPaddingBottom();
		// Only the height is resolved against its spec; the width was taken from the spec above.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The column count is recomputed from the final width, which can differ from the measured
		// one.
		int cols = columns(r - l);
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is centred in its cell.
			int left = getPaddingLeft() + (index % cols) * mCellWidth + (mCellWidth - child.getMeasuredWidth()) / 2;
			int top = getPaddingTop() + (index / cols) * mCellHeight + (mCellHeight - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			index++;
		}
	}
}
