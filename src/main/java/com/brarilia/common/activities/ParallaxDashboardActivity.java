/*
 * Activity that lets subclasses pick up to five layouts and hands them to a parallax dashboard
 * view found in the content layout. The setParallax*Layout setters only record ids in mLayoutId.
 * Each setContentView overload then finds the dashboard container and inflates those ids into it.
 * So the setters must run after super.onCreate, which resets every slot to -1, and before
 * setContentView. scrollToIntentTargetIfAny later works through the stored dashboard.
 */
package com.brarilia.common.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brarilia.common.R;
import com.brarilia.common.ui.ux.ParallaxDashboardView;
import com.brarilia.common.ui.ux.ParallaxListViewDashboard;
import com.brarilia.common.ui.ux.ParallaxScrollViewDashboard;
import com.brarilia.common.utils.ViewUtility;

import java.util.Arrays;

@SuppressWarnings("ConstantConditions")
public class ParallaxDashboardActivity extends BaseFragmentActivity {

	private boolean mStickyToolbar, mStickyNotificationBar;

	/**
	 * One slot per ViewStubType, indexed by ordinal; -1 marks a slot left unset.
	 */
	private int[] mLayoutId = new int[ViewStubType.values().length];
	private ParallaxDashboardView mDashboard = null;

	public enum ViewStubType {
		CONTENT,
		HEADER,
		HEADER_BACKGROUND,
		TOOLBAR,
		NOTIFICATION_BAR;

		/**
		 * The ordinal doubles as the array index, so the enum order and the size of mLayoutId stay
		 * in step.
		 */
		public int getIndex() {
			return ordinal();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Initializes all values to -1, that means 'not defined yet'. */
		Arrays.fill(mLayoutId, -1);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mDashboard = inflateParallaxDashboard();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		mDashboard = inflateParallaxDashboard();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		mDashboard = inflateParallaxDashboard();
	}

	public void setParallaxContentLayout(int layoutId) {
		mLayoutId[ViewStubType.CONTENT.getIndex()] = layoutId;
	}

	public void setParallaxHeaderLayout(int layoutId) {
		mLayoutId[ViewStubType.HEADER.getIndex()] = layoutId;
	}

	public void setParallaxBackgroundLayout(int layoutId) {
		mLayoutId[ViewStubType.HEADER_BACKGROUND.getIndex()] = layoutId;
	}

	/**
	 * Stickiness is only stored here and is applied when the dashboard is inflated.
	 */
	public void setParallaxToolbarLayout(int layoutId, boolean isSticky) {
		mLayoutId[ViewStubType.TOOLBAR.getIndex()] = layoutId;
		mStickyToolbar = isSticky;
	}

	public void setParallaxNotificationBarLayout(int layoutId, boolean isSticky) {
		mLayoutId[ViewStubType.NOTIFICATION_BAR.getIndex()] = layoutId;
		mStickyNotificationBar = isSticky;
	}

	protected ParallaxDashboardView getParallaxDashboard() {
		return mDashboard;
	}

	private ParallaxDashboardView inflateParallaxDashboard() {
		// Tries the scroll-view container first and then the list-view one; a layout with neither
		// id makes this throw IllegalStateException.
		ParallaxDashboardView dashboard = (ParallaxScrollViewDashboard) findViewById(R.id.pxscrollview_dashboard_container);
		if (dashboard == null) {
			dashboard = (ParallaxListViewDashboard) findViewById(R.id.pxlistview_dashboard_container);
		}

		if (dashboard != null) {
			dashboard.inflateInnerLayouts(
					mLayoutId[ViewStubType.CONTENT.getIndex()],
					mLayoutId[ViewStubType.HEADER.getIndex()],
					mLayoutId[ViewStubType.HEADER_BACKGROUND.getIndex()],
					mLayoutId[ViewStubType.TOOLBAR.getIndex()],
					mLayoutId[ViewStubType.NOTIFICATION_BAR.getIndex()]);

			dashboard.setNotificationBarStickiness(mStickyNotificationBar);
			dashboard.setToolbarStickiness(mStickyToolbar);
		} else {
			throw new IllegalStateException("Parallax dashboard layout has to be inflated before calling this method");
		}

		return dashboard;
	}

	protected void scrollToIntentTargetIfAny() {
		int targetViewId = getIntent().getIntExtra(ViewUtility.GO_TO_VIEW_INTENT_EXTRA, -1);

		// The default -1, or any id of zero or below, leaves the scroll position alone. mDashboard
		// stays null until setContentView has run.
		if (targetViewId > 0) {
			mDashboard.scrollToViewId(targetViewId);
		}
	}
}
