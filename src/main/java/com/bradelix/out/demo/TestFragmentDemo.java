/*
 * Hosts RecoARFragmentDemo in the contain view, sets the scan line's colors and wires two buttons:
 * one starts a cloud recognition with its progress effect, the other clears the cache.
 */
package com.bradelix.out.demo;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.bradelix.core.R;

public class TestFragmentDemo extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);

		final RecoARFragmentDemo demo = new RecoARFragmentDemo();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.contain, demo).commit();
		// showOpenGLScan is static and is called with false, setting the OpenGL scan for the class
		// rather than for this instance.
		RecoARFragmentDemo.showOpenGLScan(false);
		// -----------修改扫描线颜色----------
		demo.setOpenGLScanReplaceWhiteAndBlackColor(new float[] { 0f, 0f, 1f },
				new float[] { 1f, 0f, 0f });

		findViewById(R.id.cloudBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进行一次云识别
				if (demo.cloudReco()) {
					// 云识别效果
					demo.splash();
				}

			}
		});
		findViewById(R.id.deleteBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//清空缓存
				RecoARFragmentDemo.clearCache();
			}
		});
	}

}
