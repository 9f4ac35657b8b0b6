package com.cylavo.youjia;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.Window;

import com.bradelix.out.SnappPlugin;
import com.bradelix.texture.RecoARFragment;

/**
 * 识别页面
 */
public class CameraActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request above must stay before this call, because Android rejects window
		// features requested once content is set.
		setContentView(R.layout.fragmentlayout);
		// Cloud recognition needs the OAuth model; the SDK sample's SplashActivity starts it the same way.
		SnappPlugin.getInstance().init(this);

		RecoARFragmentDemo recoFragment = new RecoARFragmentDemo();
		//OpenGL动效
		RecoARFragment.showOpenGLScan(false); 
		// A recreated activity gets its fragment back from the manager; only a first start adds one.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.contain, recoFragment).commit();
	}
}
