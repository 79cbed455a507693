/*
 * Builds its UI in code: a ViewPager filling a FrameLayout, a row of dots laid over its bottom
 * edge, and a handler that advances the pager. setData may come before or after onCreateView. The
 * view fields stay null until onCreateView runs, so buildIndicator, setPagerNumber and startWheel
 * do nothing early, and onCreateView repeats them with the stored list. The hidden flag, set by
 * show and hide, controls both visibility and the timer. Every page change, swiped or automatic,
 * recolours the dots through the page listener.
 */
package com.lib;

import java.util.ArrayList;
import java.util.List;

import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A fragment paging through given ImageViews with dot indicators. While shown it turns to the
 * next page every few seconds, back to the first after the last.
 */
public class CycleViewPager extends Fragment {

	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);
	}

	/**
	 * What the handler's message code is, and the delay between automatic page turns in
	 * milliseconds.
	 */
	private static final int WHEEL = 100;
	private static final int WHEEL_TIME = 5000;

	/**
	 * Starts empty rather than null, so getCount and the size checks work before setData.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private List<ADInfo> infos;
	private ImageCycleViewListener listener;
	/**
	 * Kept apart from the view, so hide() called before onCreateView still takes effect when the
	 * view is built.
	 */
	private boolean hidden = false;

	private FrameLayout rootView;
	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private CycleViewPagerHandler handler;
	/**
	 * A single adapter for the fragment's life. New data reaches it through notifyDataSetChanged,
	 * not through a new adapter.
	 */
	private final PagerAdapter adapter = new ViewAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = new FrameLayout(getActivity());
		viewPager = new ViewPager(getActivity());
		// A view without an id does not save its state with the hierarchy. generateViewId gives
		// one that cannot clash with resource ids.
		viewPager.setId(View.generateViewId());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndicator(position);
			}
		});
		rootView.addView(viewPager, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		indicatorLayout = new LinearLayout(getActivity());
		indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		indicatorLayout.setGravity(Gravity.RIGHT);
		int pad = dp(10);
		indicatorLayout.setPadding(pad, pad, pad, pad);
		rootView.addView(indicatorLayout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		handler = new CycleViewPagerHandler(getActivity()) {
			@Override
			public void handleMessage(Message msg) {
				// Each condition is checked again on every tick. A tick that finds the fragment
				// hidden or fewer than two pages posts nothing, so the chain ends there.
				if (msg.what == WHEEL && !hidden && viewPager != null && imageViews.size() > 1) {
					// Wraps with modulo. With 3 pages, item 2 gives (2 + 1) % 3 = 0, so the pager
					// goes back to the first page.
					viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size());
					// Each tick posts the next one, so at most one WHEEL message is pending at a
					// time.
					sendEmptyMessageDelayed(WHEEL, WHEEL_TIME);
				}
			}
		};

		buildIndicator();
		// Applies a hide() that came before the view existed.
		rootView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		startWheel();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Removes the pending tick so the handler does not keep turning a pager whose view is
		// gone.
		stopWheel();
		super.onDestroyView();
	}

	public void setData(List<ImageView> views, List<ADInfo> list, ImageCycleViewListener listener) {
		// The view list is copied, so later changes to the caller's list do not alter the page
		// count behind the adapter. The infos list is kept as the same reference.
		imageViews = new ArrayList<ImageView>(views);
		infos = list;
		this.listener = listener;
		// Because getItemPosition returns POSITION_NONE, every current page is destroyed and
		// instantiated again from the new list.
		adapter.notifyDataSetChanged();
		buildIndicator();
		// Jumps to page 0 without animation. Before onCreateView, or with an empty list, this does
		// nothing.
		setPagerNumber(0);
		// Restarts the timer from now, so the first page of new data gets a full interval.
		startWheel();
	}

	public void setPagerNumber(int position) {
		if (viewPager != null && position >= 0 && position < imageViews.size()) {
			viewPager.setCurrentItem(position, false);
			updateIndicator(position);
		}
	}

	public void setIndicatorCenter() {
		if (indicatorLayout != null) {
			indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	public void show() {
		hidden = false;
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
		startWheel();
	}

	public void hide() {
		hidden = true;
		if (rootView != null) {
			rootView.setVisibility(View.GONE);
		}
		stopWheel();
	}

	private void startWheel() {
		if (handler != null) {
			// Removing first keeps repeated calls from setData, show and onCreateView from
			// stacking several tick chains.
			handler.removeMessages(WHEEL);
			// An empty list or a single page never cycles.
			if (!hidden && imageViews.size() > 1) {
				handler.sendEmptyMessageDelayed(WHEEL, WHEEL_TIME);
			}
		}
	}

	private void stopWheel() {
		if (handler != null) {
			handler.removeMessages(WHEEL);
		}
	}

	private int dp(int value) {
		// Scales by screen density and truncates. At density 1.5, dp(8) = 12 px and dp(10) = 15
		// px.
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	private void buildIndicator() {
		if (indicatorLayout == null) {
			return;
		}
		// Old dots go first so the dot count always matches the current list.
		indicatorLayout.removeAllViews();
		// With no pages or one page, no dots are shown at all.
		if (imageViews.size() < 2) {
			return;
		}
		for (int i = 0; i < imageViews.size(); i++) {
			View dot = new View(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
			lp.setMargins(dp(4), 0, dp(4), 0);
			indicatorLayout.addView(dot, lp);
		}
		// Colours the new dots for the page already shown, for example after setData at a later
		// time.
		updateIndicator(viewPager != null ? viewPager.getCurrentItem() : 0);
	}

	private void updateIndicator(int position) {
		if (indicatorLayout == null) {
			return;
		}
		// Loops over the dots only, so with fewer than two pages it does nothing. A position with
		// no matching dot leaves every dot grey.
		for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			// ARGB values: opaque white for the current page and half-transparent grey for the
			// others.
			dot.setColor(i == position ? 0xFFFFFFFF : 0x80888888);
			indicatorLayout.getChildAt(i).setBackground(dot);
		}
	}

	private class ViewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt when new data is set.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ImageView view = imageViews.get(position);
			// A view can have only one parent. A page still attached to an old container would
			// make addView throw IllegalStateException, so it is detached first.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			// listener and infos are read when the click happens, so a later setData changes what
			// clicks report. position is fixed when the page is created.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// info is null when no info list was given or the list is shorter than the
						// views. The listener is still called, with null.
						ADInfo info = (infos != null && position < infos.size()) ? infos.get(position) : null;
						listener.onImageClick(info, position, view);
					}
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Matches isViewFromObject: the object that identifies a page is the view itself.
			container.removeView((View) object);
		}
	}
}
