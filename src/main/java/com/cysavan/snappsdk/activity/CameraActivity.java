package com.cysavan.snappsdk.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.cysavan.snappsdk.R;
import com.bradelix.out.ExploreARFragment;
import com.bradelix.out.SnappPlugin;

public class CameraActivity extends FragmentActivity {
	private ExploreARFragment mExploreARFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_activity);
		// Cloud recognition needs the OAuth model; pub/CustomActivity starts it the same way.
		SnappPlugin.getInstance().init(this);
		try {
			// A recreated activity gets its fragment back from the manager; only a first start adds one.
			if (savedInstanceState == null) {
				mExploreARFragment = new ExploreARFragment(true);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.contain, mExploreARFragment).commit();
			}
		} catch (Exception e) {
			// Any failure creating or adding the AR fragment is logged and the activity closes.
			Log.e("snappsdk", e.getMessage(), e);
			finish();
			return;
		}
	}
}
