/*
 * Adds a scanning overlay on top of the AR fragment, plays a staged cloud-recognition progress
 * effect, picks the AR widget class for each result type and shows a focus ring where the user
 * taps. A call to splash() posts Splash; showGray makes a grayscale snapshot; hideGray starts a
 * timer that posts TextProgress every 50 ms; showTextProgress advances current toward length. The
 * recognition callbacks set current to length (success) or -1 (failure), stop the timer and post
 * CloudRecoEnd, which posts TextEnd to hide the overlay. Timer threads only post messages, so
 * every view change runs in mHandler; current, textShow and gryPicShow are shared by these steps.
 */
package com.bradelix.out.demo;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradelix.arwidget.ARTextWidget;
import com.bradelix.arwidget.ARVideoAutoToUrlWidget;
import com.bradelix.arwidget.ARVideoButtonToUrlWidget;
import com.bradelix.arwidget.ARVideoToFullScreenWidget;
import com.bradelix.arwidget.ARVideoWidget;
import com.bradelix.arwidget.ARWebWidget;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.RecoData;
import com.bradelix.media.MediaEngine;
import com.bradelix.out.OnCloudRecognizeListener;
import com.bradelix.out.OnDistinguish;
import com.bradelix.texture.RecoARFragment;
import com.bradelix.texture.RecoARFragment.AR_STATE;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.utils.ImageUtil;
import com.bradelix.out.util.ResourceIdByName;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

//Fragment 方式 增强现实，只管增强现实
public class RecoARFragmentDemo extends RecoARFragment implements
		OnClickListener, OnCloudRecognizeListener {
	private RelativeLayout mainLayout;
	private int backBtnId;

	private TextView textProgress;
	View textLay;

	ImageView grayPic;
	private View shanyixia;
	private ImageView grayPicLittle;
	private TextView textToast;

	ImageView focusIV;
	/**
	 * 视频类型识别结果
	 */
	private final int ARVideo = 1, ARVideoAutoLink = 2, ARVideoFullscreen = 3, ARVideoButtonLink = 4, ARTextLink = 5, Web = 6;

	/**
	 * 扫描效果
	 */
	private final int Splash = 1, TextProgress = 2, TextEnd = 3,
			CloudRecoEnd = 4, HideUI = 5;

	public RecoARFragmentDemo() {
		// 是否可识别：true 可识别，false 不可证别
		setReco(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewsById();
		initValue();
		initListener();
	}

	/**
	 * Resolves the layout and each view by resource name in the host package, inflates with no
	 * parent, then hands the finished overlay to addChildView so it sits over the camera content.
	 */
	private void findViewsById() {
		int mainId = ResourceIdByName.getResourseIdByName(getActivity()
				.getPackageName(), "layout",
				"cysavan_layout_ar_explore");
		mainLayout = (RelativeLayout) LayoutInflater.from(getActivity())
				.inflate(
						mainId,
						null);
		textProgress = (TextView) AppCommonUtil.findViewByIdName(getActivity(),
				"textProgress", mainLayout);
		textLay = AppCommonUtil.findViewByIdName(getActivity(), "text_lay",
				mainLayout);
		grayPic = (ImageView) AppCommonUtil.findViewByIdName(getActivity(),
				"gray_pic", mainLayout);
		shanyixia = AppCommonUtil.findViewByIdName(getActivity(), "shanyixia",
				mainLayout);
		grayPicLittle = (ImageView) AppCommonUtil.findViewByIdName(
				getActivity(), "gray_pic_little", mainLayout);
		textToast = (TextView) AppCommonUtil.findViewByIdName(getActivity(),
				"textToast", mainLayout);

		focusIV = (ImageView) AppCommonUtil.findViewByIdName(getActivity(),
				"focus_img", mainLayout);

		addChildView(mainLayout);
	}

	private void initValue() {
		// Registers this fragment for cloud recognition results through a new OnDistinguish
		// instance; the result arrives in onCloudRecoSuccess or onCloudRecoFail below.
		new OnDistinguish().setOnCloudRecognizeListener(this);
		MediaEngine.instance().initVideoPlayer();
	}

	private void initListener() {
		backBtnId = ResourceIdByName.getResourseIdByName(getActivity()
				.getPackageName(), "id", "back_btn");
		mainLayout.findViewById(backBtnId).setOnClickListener(this);

		mainLayout.findViewById(backBtnId).setOnClickListener(this);
		// Touches on the overlay are routed to onTouchEvent, which always returns true, so the
		// overlay consumes every touch.
		mainLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}
		});

	}

	/** 进度条的长度 */
	private int length = 1500;
	/**
	 * Progress counter on a 0 to length scale; length means success and -1 means failure, the two
	 * values CloudRecoEnd checks.
	 */
	int current;
	private boolean textShow = false, gryPicShow = false;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == backBtnId) {
			onBackPressed();
		}
	}

	/**
	 * 云识别启动进度条效果
	 */
	public void splash() {
		hideUI();
		shanyixia.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessageDelayed(Splash, 200);
	}

	/**
	 * Created on the thread that builds the fragment, so each case runs there even when the
	 * message comes from the timer thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Splash:
				showGray();
				break;
			case TextProgress:
				showTextProgress();
				break;
			case TextEnd:
				hideTextProgress();
				break;
			case CloudRecoEnd:
				CloudRecoEnd();
				break;
			case HideUI:
				// HideUI is posted with a delay, so the overlay is hidden only if it is still
				// showing by then.
				if (textLay.getVisibility() == View.VISIBLE) {
					hideUI();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Any value of current other than length or -1 does nothing; success closes the overlay after
	 * 200 ms and failure after 500 ms, leaving the message readable for longer.
	 */
	final void CloudRecoEnd() {
		if (current == length) {
			textProgress.setText("100%");
			textToast.setText("识别成功Get√");
			mHandler.sendEmptyMessageDelayed(TextEnd, 200);
		} else if (current == -1) {
			textProgress.setText("cloud reco fail");
			textToast.setText("识别失败");
			mHandler.sendEmptyMessageDelayed(TextEnd, 500);
		}
	}

	Bitmap grayBitmap;
	final void showGray() {
		shanyixia.setVisibility(View.GONE);

		// Grayscale conversion of getPrePic() runs off the main thread; onPostExecute runs on the
		// main thread, keeps the bitmap for the small preview and starts the progress timer even
		// when the result is null.
		AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... arg0) {
				return ImageUtil.bitmap2Gray(getPrePic());
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				grayBitmap = result;
				grayPic.setVisibility(View.VISIBLE);
				if (result != null) {
					grayPic.setImageBitmap(result);
				}
				hideGray();
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	private TimerTask textTask;
	private Timer textTimer;

	/**
	 * Cancels any earlier task and timer before starting new ones, so repeated scans never leave
	 * two timers feeding TextProgress.
	 */
	final void hideGray() {
		current = 0;
		textShow = false;
		if (textTask != null) {
			textTask.cancel();
		}
		textTask = new TimerTask() {
			@Override
			public void run() {
				// The timer stops posting once current reaches 1460, which happens right after
				// showTextProgress jumps it to 1480 or more.
				if (current < length - 40) {
					mHandler.sendEmptyMessage(TextProgress);
				}
			}
		};
		if (textTimer != null) {
			textTimer.cancel();
		}
		textTimer = new Timer();
		// First tick after 300 ms, then one every 50 ms; at 25 units per tick the bar reaches 1450
		// in 58 ticks, about 2.9 s.
		textTimer.schedule(textTask, 300, 50);
	}

	final void showTextProgress() {
		if (!gryPicShow) {
			grayPic.setVisibility(View.GONE);
			gryPicShow = true;
		}
		if (!textShow) {
			textLay.setVisibility(View.VISIBLE);
			grayPicLittle.setImageBitmap(grayBitmap);
			textShow = true;
		}
		// Steps of 25 run until current is 1450; the next call sets a value from 1480 to 1489,
		// shown as 98% or 99% (1485 * 100 / 1500 = 99), and hides the overlay 2 s later unless a
		// result arrives first.
		if (current < length - 50 && current >= 0) {
			current += 25;
		} else {
			current = new Random().nextInt(10) + 1480;
			mHandler.sendEmptyMessageDelayed(HideUI, 2000);
		}
		textProgress.setText(current * 100 / length + "%");
		// The toast changes only at exact counter values: 200 shows 13%, 400 shows 26% and 900
		// shows 60%.
		if (current == 200) {
			textToast.setText("图片已上传");
		} else if (current == 400) {
			textToast.setText("正在检索百万级资源");
		} else if (current == 900) {
			textToast.setText("高速识别中。。。");
		} else if (current == 0) {
			textToast.setText("锁定图片");
		}
	}

	/**
	 * Resets both flags so the next showTextProgress shows the text layout again and loads the
	 * current grayscale preview.
	 */
	final void hideTextProgress() {
		shanyixia.setVisibility(View.GONE);
		grayPic.setVisibility(View.GONE);
		textLay.setVisibility(View.GONE);
		textShow = false;
		gryPicShow = false;
	}

	/**
	 * 点击之后的视频跳转
	 * 
	 * @param typeName
	 *            视频类型
	 * @param jsonObj
	 *            视频数据
	 */
	@Override
	public ARWidget createARWidget(int typeName, JSONObject jsonObj) {
		// Maps types 1 to 6 to the built-in widget classes; any other type returns null.
		ARWidget widget = null;
		if (typeName == ARVideo) {
			widget = new ARVideoWidget();
		} else if (typeName == ARVideoAutoLink) {
			widget = new ARVideoAutoToUrlWidget();
		} else if (typeName == ARVideoFullscreen) {
			widget = new ARVideoToFullScreenWidget();
		} else if (typeName == ARVideoButtonLink) {
			widget = new ARVideoButtonToUrlWidget();
		} else if (typeName == ARTextLink) {
			widget = new ARTextWidget();
		} else if (typeName == Web) {
			widget = new ARWebWidget();
		}
		return widget;
	}

	@Override
	public ARWidget createCustomerARWidget(int typeName, JSONObject jsonObject) {
		return null;
	}

	@Override
	public void onCloudRecoFail(int code) {
		onCloudRecoFail();
	}

	@Override
	public void onCloudRecoSuccess(RecoData data) {
		// Only video results finish the progress effect; other result types leave the timer
		// running until the 1480 jump schedules HideUI.
		if (data.getType().equals("RESOURCE_TYPE_VIDEO")) {
			onCloudRecoSuccess();
		}
	}

	private void onCloudRecoSuccess() {
		// Setting current to length before posting CloudRecoEnd selects its success branch; the
		// timer is cancelled first so no queued tick moves the counter away from length.
		current = length;
		if (textTimer != null) {
			textTimer.cancel();
		}
		if (textTask != null) {
			textTask.cancel();
		}
		mHandler.sendEmptyMessage(CloudRecoEnd);
	}

	private void onCloudRecoFail() {
		current = -1;
		if (textTimer != null) {
			textTimer.cancel();
		}

		if (textTask != null) {
			textTask.cancel();
		}
		mHandler.sendEmptyMessage(CloudRecoEnd);
	}

	@Override
	public void onBackPressed() {
		// While the overlay is showing, Back only hides it; a second press reaches the fragment's
		// own handling.
		if (textShow || gryPicShow) {
			hideUI();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void hideUI() {
		if (textTimer != null) {
			textTimer.cancel();
		}

		if (textTask != null) {
			textTask.cancel();
		}
		// The short delay lets hideTextProgress run through the handler after any TextProgress
		// messages already queued.
		mHandler.sendEmptyMessageDelayed(TextEnd, 10);
	}

	private void startFocusAnimation(float x, float y) {
		// focusWHhaft is computed once as 46 dp in pixels; -1 marks it as not yet computed.
		if (focusWHhaft == -1) {
			focusWHhaft = AppCommonUtil.dip2px(getActivity(), 46);
		}
		if (focusIV != null) {
			RelativeLayout.LayoutParams params = (LayoutParams) focusIV
					.getLayoutParams();
			// Margins put the focus image's top-left corner 46 dp up and left of the touch point;
			// at a density of 2, a tap at (300, 500) gives margins of (208, 408).
			params.leftMargin = (int) x - focusWHhaft;
			params.topMargin = (int) y - focusWHhaft;
			focusIV.setLayoutParams(params);
			focusIV.setVisibility(View.VISIBLE);
			// The animation is loaded once and reused; when it ends the ring is hidden and
			// focusAtPoint is called.
			if (focusAnimation == null) {

				int animId = ResourceIdByName.getResourseIdByName(getActivity()
						.getPackageName(), "anim", "focus_to_small_scale");
				focusAnimation = AnimationUtils.loadAnimation(getActivity(),
						animId);
				/** 自动对焦动画监听 */
				focusAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (animation == focusAnimation) {
							focusIV.setVisibility(View.GONE);
							focusIV.clearAnimation();
							focusAtPoint();
						}
					}
				});
			}
			focusIV.setAnimation(focusAnimation);
			focusAnimation.start();
		}
	}

	Animation focusAnimation;
	private int focusWHhaft = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (state == AR_STATE.PLAYING || state == AR_STATE.EXPLORE
				|| state == AR_STATE.CLOUDRECOFINISH) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Focus runs only for a one-finger release in EXPLORE or CLOUDRECOFINISH; PLAYING
				// passes the outer check but is excluded here.
				if (state != AR_STATE.PLAYING && event.getPointerCount() == 1) {
					startFocusAnimation(event.getX(), event.getY());
				}
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		removeListener();
	}

	/**
	 * Removes the back-button click listener set in initListener.
	 */
	public void removeListener() {

		mainLayout.findViewById(backBtnId).setOnClickListener(null);
	}
}
