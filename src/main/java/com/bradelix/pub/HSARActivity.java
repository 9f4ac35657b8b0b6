/*
 * Lets an app subclass an activity instead of hosting HSARFragment itself. Toolkit access, child
 * views, clicks and touches go from the activity down to the fragment. The nested ActivityFragment
 * sends the debug-log and uncaught-exception hooks back up to the activity, so both directions
 * meet in one subclass.
 */
package com.bradelix.pub;

import HSAR.HSARToolkit;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity form of HSARFragment: it runs one HSARFragment without a container and shows the
 * fragment's frame (camera preview, GL surface, child views) as its own content. Touches, clicks,
 * the debug log hook and uncaught exceptions reach the subclass.
 */
public abstract class HSARActivity extends FragmentActivity implements View.OnClickListener, Thread.UncaughtExceptionHandler {

	/**
	 * Set once in onCreate and never reassigned; every forwarding method assumes onCreate has
	 * already run.
	 */
	private HSARFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the manager; only a first start adds one.
		fragment = (HSARFragment) getSupportFragmentManager().findFragmentByTag("hsar");
		if (fragment == null) {
			fragment = new ActivityFragment();
			// commitNow runs the fragment's onCreate here, so the frame exists for addChildView.
			getSupportFragmentManager().beginTransaction().add(fragment, "hsar").commitNow();
		}
		setContentView(fragment.getFrame());
	}

	public HSARToolkit getHSARToolkit() {
		return fragment.getHSARToolkit();
	}

	public void addChildView(View view) {
		fragment.addChildView(view);
	}

	@Override
	public void onClick(View v) {
		fragment.onClick(v);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The fragment's return value decides whether the touch counts as consumed.
		return fragment.onTouchEvent(me);
	}

	/**
	 * Hook for subclasses. onClick calls it only while the fragment's debugOn is set.
	 */
	protected void saveDebugLog() {
	}

	/**
	 * The HSARFragment an HSARActivity runs; it hands the hooks back to its activity.
	 */
	public static class ActivityFragment extends HSARFragment {
		/**
		 * Both hooks cast getActivity to HSARActivity, which holds when the fragment was added by
		 * HSARActivity.onCreate.
		 */
		@Override
		protected void saveDebugLog() {
			((HSARActivity) getActivity()).saveDebugLog();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			((HSARActivity) getActivity()).uncaughtException(thread, ex);
		}
	}
}
