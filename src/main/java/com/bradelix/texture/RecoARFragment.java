/*
 * Runs image-recognition AR inside a fragment: it sets up the shared HSAR toolkit on create, then
 * reacts to tracker hits, cloud recognition results, package downloads and widget events. A cloud
 * request from cloudReco() ends in onRecoSuccess, which writes the whole result as a JSON file for
 * every instance, starts the package download and hands the first instance's resources to
 * dealResources. When the tracker later reports a target whose JSON file exists,
 * onARTrackableResult reorders the cached instances, handles the resources and builds widgets. The
 * state field is shared across all of these callbacks. setState(RESUME) schedules a move back to
 * EXPLORE one second later.
 */
package com.bradelix.texture;

import HSAR.HSARToolkit;
import HSAR.TrackableResult;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradelix.VideoPlayback.MEDIA_TYPE;
import com.bradelix.arview.ARView;
import com.bradelix.arwidget.ARVideoWidget;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.arwidget.ARWidget.OnWidgetEventListener;
import com.bradelix.arwidget.creator.BaseWidgetCreator;
import com.bradelix.arwidget.creator.BaseWidgetCreator.OnTrackableResultListener;
import com.bradelix.c.RecoPackageDownloadListener;
import com.bradelix.c.RecoPackageDownloader;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.data.Instance;
import com.bradelix.data.RecoData;
import com.bradelix.data.Resource;
import com.bradelix.media.AudioEngine;
import com.bradelix.media.MediaEngine;
import com.bradelix.net.GetVedioUrl;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.HSRecoStaticValue;
import com.bradelix.out.OnDistinguish;
import com.bradelix.out.demo.MyVideoActivity;
import com.bradelix.reco.CloudReco;
import com.bradelix.reco.CloudReco.OnRecoSuccessListener;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.FileUtils;
import com.bradelix.utils.image.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Acts as widget-event, tracker-result, download and cloud-result listener at once, so every
 * callback below runs against the same state and the same defaultARWidget.
 */
@SuppressWarnings("deprecation")
public class RecoARFragment extends HSARFragment implements OnWidgetEventListener, OnTrackableResultListener, RecoPackageDownloadListener,
		OnRecoSuccessListener {
	/**
	 * 识别状态
	 */
	public enum AR_STATE {
		/**
		 * Tracker hits are handled only in EXPLORE and CLOUDRECOFINISH. CHANGE silences the widget
		 * destroy, detect and disappear callbacks.
		 */
		EXPLORE, DETECT, SEARCHING, CLOUDRECOFINISH, RESUME, LOADING, PLAYING, CHANGE, FINISHED, PAUSE, FAILED
	}

	/**
	 * Static so the static showOpenGLScan can reach it; set in initHsar and nulled in onDestroy,
	 * which is why several methods check it for null.
	 */
	private static HSARToolkit hsarToolkit;
	private CloudReco cloudReco;
	private RecoData mRecoData;
	/**
	 * Created anew in each onResume and cancelled only in onDestroy.
	 */
	private Timer messageTimer;// 定时器，15s后未识别成功则回调失败
	/**
	 * Static so a value set before the toolkit exists is applied later in initHsar.
	 */
	private static boolean mShowScan = true;
	/**
	 * Start and end stamps for the "getUrlTime" and "loadingTime" entries in RECOTIME.
	 */
	private long nTime;
	private long pTime;
	public AR_STATE state;
	private String videoUrl;
	/**
	 * Compared with the tracker's featureCount on touch-down in onTouchEvent.
	 */
	private final int minFeaturePoint = 150;
	/**
	 * Holds the same timestamp that the latest cloudReco() call passed to startCloudReco.
	 */
	public static long cloudRecoNtime = 0;
	/**
	 * Setting this through setReco before onCreate makes initHsar start the tracker; it also gates
	 * cloudReco().
	 */
	private boolean isReco = false;
	private float[] startColor = { 1.0f, 0.0f, 0.0f };
	private float[] endColor = { 0.0f, 1.0f, 0.0f };
	/**
	 * Cleared only when a tracked target has a cached JSON file, which stops the 15 s timer from
	 * reporting a failure.
	 */
	boolean noSuccess = true;// 识图是否成功
	private AlphaAnimation mHideAnimation = null;// 隐藏动画

	/**
	 * 用户指定识别ImageID
	 */
	private String specifyImageID = null;
	// 云识别后置位，资源处理后复位的标志位
	boolean isAfterCloudReco = false;
	// 云识别按钮是否可用
	boolean cloudRecoClickable = true;
	// 云识别按钮时间
	private long cloudRecoTime = 0;
	// 默认的ARWidget
	private ARWidget defaultARWidget = null;
	// 上一个识别图
	private String preTargetID = null;

	/**
	 * 清空缓存。
	 */
	public static void clearCache() {
		// Once the JSON cache is removed, tracker hits produce no widgets until a cloud result
		// writes the files again.
		FileUtils.deleteAllFile(FilePath.getPublicKeyPath());
		FileUtils.deleteAllFile(FilePath.getPublicJsonPath());
	}

	/**
	 * 处理资源
	 * 
	 * @param resourcesArr
	 */
	private void dealResources(List<Resource> resourcesArr) {
		// Only the first resource is used. An empty list, bad resource_data or a resource_type
		// outside widgetType's bounds throws, and the catch reports -1 on the cloud or local
		// channel, depending on isAfterCloudReco.
		try {
			final Resource arResource = resourcesArr.get(0);
			final JSONObject arObj = JSON.parseObject(arResource.getResource_data());
			final String source = arObj.getString("source");
			final String resourceName = arObj.getString("content");
			final int resource_type = arResource.getResource_type();
			// 视频
			if (resource_type == 2) {
				// The current video is unloaded before the new one is prepared.
				MediaEngine.instance().getVideoPlayer().unload();
				// Runs off the calling thread because preLoadResources may resolve the URL over
				// the network; it also does the success reporting, so only a failure resets the
				// flag here.
				new Thread() {
					public void run() {
						try {
							preLoadResources(source, resourceName, resource_type);
						} catch (Exception e) {
							isAfterCloudReco = false;
							e.printStackTrace();
						}
					};
				}.start();
			} else {
				/**
				 * 音频，加载
				 */
				if (resource_type == 10) {
					// Type 10 is audio and type 1 is an image; any other non-video type is only
					// reported.
					AudioEngine.prepareAsync(resourceName);
				} else if (resource_type == 1) {// 图片
					ImageHelper.getInstance(RecoARFragment.this.getActivity()).loadImage(resourceName);
				}
				/**
				 * 隐藏UI界面
				 */
				hideUI();
				// True only when called from onRecoSuccess, so cloud results go to the cloud
				// callbacks.
				if (isAfterCloudReco) {
					OnDistinguish.getInstance().onCloudRecoSuccess(
							new RecoData(resourceName, HSRecoStaticValue.widgetType[resource_type]));
				} else {
					OnDistinguish.getInstance().onRecoSuccess(
							new RecoData(resourceName, HSRecoStaticValue.widgetType[resource_type]));
				}
				// Reset so the next tracker-driven call reports on the local channel.
				isAfterCloudReco = false;
			}
		} catch (Exception e) {
			if (isAfterCloudReco) {
				OnDistinguish.getInstance().onCloudRecoFail(-1);
			} else {
				OnDistinguish.getInstance().onRecoFail(-1);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Must run after hsarToolkit is assigned; it passes the current toolkit into CloudReco and
	 * routes the results to onRecoSuccess.
	 */
	private void initCloudReco() {
		cloudReco = new CloudReco(hsarToolkit);
		cloudReco.setOnRecoSuccessListener(this);
	}

	/**
	 * HSAR的初始化
	 */
	private void initHsar() {
		// 启动引擎
		try {
			// The toolkit comes from the superclass, so this needs super.onCreate to have run
			// first.
			hsarToolkit = super.getHSARToolkit();
			hsarToolkit.userID = SnappPlugin.USERID_VALUE;

			// The creator with this as listener is what routes tracker results to
			// onARTrackableResult.
			hsarToolkit.mState.mWidgetCreator = new BaseWidgetCreator(this);
			hsarToolkit.isEditor = false;
			hsarToolkit.isUpdateFrame = true;
			if (isReco) {
				startReco();
			}
			hsarToolkit.hsarRenderer.showOpenGLScan(mShowScan);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so cloud recognition is set up even if the toolkit configuration threw.
		initCloudReco();
		HSARToolkit.instance().printMemory();
	}

	/**
	 * 视频加载
	 * 
	 * @param source
	 * @param naturalId
	 * 
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 */
	final void preLoadResources(String source, String naturalId, int type) throws UnsupportedEncodingException,
			JSONException {
		// A previously cached file is played from local storage. Otherwise a "cysavan" source
		// keeps naturalId as given, and any other source has its URL resolved over the network and
		// timed under "getUrlTime".
		File file = new File(FilePath.oppoar_video_ + "temp/" + source + "_" + naturalId + ".mp4");
		if (file.exists()) {
			naturalId = FilePath.oppoar_video_ + "temp/" + source + "_" + naturalId + ".mp4";

		} else if (!source.equals("cysavan")) {
			pTime = System.currentTimeMillis();
			String getVedioUrl = GetVedioUrl.getVedioUrl(source, naturalId);
			naturalId = getVedioUrl;
			nTime = System.currentTimeMillis();
			HSRecoStaticValue.RECOTIME.put("getUrlTime", String.valueOf((nTime - pTime)));
			if (SnappPlugin.isDebug) {
				Log.v(HSRecoStaticValue.TAG, "getUrlTime:" + (nTime - pTime));
			}
		}
		// With a null URL, the cloud path reports onCloudRecoFail(-1) and the local path reports
		// nothing.
		if (isAfterCloudReco && (naturalId != null)) {
			videoUrl = naturalId;
			OnDistinguish.getInstance().onCloudRecoSuccess(
					new RecoData(videoUrl, HSRecoStaticValue.widgetType[type]));
		} else if (isAfterCloudReco) {
			OnDistinguish.getInstance().onCloudRecoFail(-1);
		} else {
			if (naturalId != null) {
				videoUrl = naturalId;
				OnDistinguish.getInstance().onRecoSuccess(
						new RecoData(videoUrl, HSRecoStaticValue.widgetType[type]));
			}
		}
		// Reset before loading, so later results are no longer treated as cloud results.
		isAfterCloudReco = false;
		MediaEngine.instance().getVideoPlayer()
				.load(naturalId, MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, 0);

	}

	/**
	 * Fades the view from opaque to transparent over delay milliseconds, and fillAfter keeps it
	 * hidden. Any running fade is cancelled first, and a null view or negative delay is ignored.
	 */
	private void setHideAnimation(View view, int delay) {
		if ((null == view) || (delay < 0)) {
			return;
		}
		if (mHideAnimation != null) {
			mHideAnimation.cancel();
		}
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(delay);
		mHideAnimation.setFillAfter(true);
		view.startAnimation(mHideAnimation);
	}

	/**
	 * The value is stored even without a toolkit, and initHsar applies it when one is created.
	 */
	public static void showOpenGLScan(boolean isShow) {
		mShowScan = isShow;
		if (hsarToolkit != null) {
			hsarToolkit.hsarRenderer.showOpenGLScan(mShowScan);
		}
	}

	public void addViewToARWidget(ARWidget arWidget) {
	}

	/**
	 * Returns true only when a request starts. It returns false when recognition is off, there is
	 * no network, or the call comes within 1000 ms of the last started request, which also shows a
	 * toast.
	 */
	public boolean cloudReco() {
		if (isReco && AppCommonUtil.isNetworkAvailable(this.getActivity())) {
			if (!cloudRecoClickable) {
				Toast.makeText(this.getActivity(), "请不要重复点击！", Toast.LENGTH_SHORT).show();
			} else {
				cloudRecoClickable = false;
				// The flag is released on a timer thread after one second, so taps inside that
				// window are rejected.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						cloudRecoClickable = true;
					}
				}, 1000);
				cloudRecoTime = System.currentTimeMillis();
				cloudRecoNtime = cloudRecoTime;
				cloudReco.startCloudReco(cloudRecoTime);
				// In SEARCHING, tracker hits are ignored until onRecoSuccess moves the state to
				// CLOUDRECOFINISH.
				setState(AR_STATE.SEARCHING);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null here, so onARTrackableResult adds no widget for effect_owner 0 unless this is
	 * overridden.
	 */
	public ARWidget createARWidget(int widgetType, JSONObject contents) {
		return null;
	}

	/**
	 * Same as createARWidget, but used when effect_owner is 1.
	 */
	public ARWidget createCustomerARWidget(int widgetType, JSONObject contents) {
		return null;
	}

	public void focusAtPoint() {
		hsarToolkit.cameraPreviewHandler.performAutoFocus();
	}

	/**
	 * Does nothing until preLoadResources has stored a non-empty videoUrl; RESUME drops the
	 * current widget before the player opens.
	 */
	public void fullScreen() {
		if ((videoUrl != null) && !"".equals(videoUrl)) {
			setState(AR_STATE.RESUME);
			MyVideoActivity.palyVideoWithUrl(this.getActivity(), videoUrl, false);
		}
	}

	/**
	 * Copies the current camera frame, encodes it as NV21 to JPEG at quality 80 and decodes that
	 * into a Bitmap; returns null if the JPEG encoding fails.
	 */
	public Bitmap getPrePic() {
		ByteBuffer imageBuffer = hsarToolkit.getVideoFrameBufferCopy();
		int width = hsarToolkit.frameWidth;
		int height = hsarToolkit.frameHeight;
		YuvImage yuvImage = new YuvImage(imageBuffer.array(), ImageFormat.NV21, width, height,
				null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(imageBuffer.array().length);
		boolean ret = yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
		if (ret) {
			byte[] rawImage = baos.toByteArray();
			return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
		}
		return null;
	}

	public String getState() {
		return state.toString();
	}

	public void hideUI() {
	}

	public boolean isReco() {
		return isReco;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ARWidget> onARTrackableResult(TrackableResult trackableResult) {
		ArrayList<ARWidget> worldWidgetList = null;
		if ((state == AR_STATE.EXPLORE) || (state == AR_STATE.CLOUDRECOFINISH)) {
			if (new File(FilePath.getPublicJsonFilePath(trackableResult.targetID.replace(".jpg", "")))
					.exists()) {
				HSARToolkit.instance().mImageTracker
						.specifyTargetIDsWrapper(new String[] { "@cysavan_" + trackableResult.targetID });
				noSuccess = false;
				String readJsonFile = FileUtils.readSdcardFile(FilePath
						.getPublicJsonFilePath(trackableResult.targetID.replace(".jpg", "")));
				CloudRecoResult arResources = JSON.parseObject(readJsonFile, CloudRecoResult.class);
				// The file holds the whole cloud result; the found target's own instance goes first,
				// where the code below and the widgets read it.
				List<Instance> instances = arResources.getInstances();
				// Starts at 1 because an instance already at index 0 needs no move. For example,
				// [x, y, abc] becomes [abc, x, y] for target abc.
				for (int i = 1; i < instances.size(); i++) {
					if (trackableResult.targetID.replace(".jpg", "").equals(instances.get(i).getMaterial().getId())) {
						instances.add(0, instances.remove(i));
						break;
					}
				}
				JSONObject contents = JSON.parseObject(arResources.getInstances().get(0).getProperty());
				worldWidgetList = new ArrayList<ARWidget>();
				// Only a local hit in EXPLORE handles resources, since onRecoSuccess already did
				// that for cloud results. Because EXPLORE changes to DETECT first, the
				// CLOUDRECOFINISH check below cannot also match.
				if (state == AR_STATE.EXPLORE) {
					setState(AR_STATE.DETECT);
					// 不同图触发，视频要清空
					if ((preTargetID != null) && !trackableResult.targetID.equals(preTargetID)) {
						MediaEngine.instance().getVideoPlayer().unload();
					}
					// Stored so that seeing the same target again keeps its loaded video.
					preTargetID = trackableResult.targetID;
					dealResources(arResources.getInstances().get(0).getResources());
				}
				if (state == AR_STATE.CLOUDRECOFINISH) {
					setState(AR_STATE.DETECT);
				}
				// effect_owner 0 asks createARWidget and 1 asks createCustomerARWidget; any other
				// value leaves the returned list empty.
				if (arResources.getInstances().get(0).getEffect_owner() == 0) {
					defaultARWidget = createARWidget(arResources.getInstances().get(0).getEffect_type(), contents);
					if (defaultARWidget != null) {
						defaultARWidget.setCloudRecoResult(arResources);
						defaultARWidget.init(this.getActivity());
						defaultARWidget.updateTrackableResult(trackableResult);
						// With this as listener, widget creation sets PLAYING and destroy or
						// disappear events come back here.
						defaultARWidget.setWidgetEventListener(this);
						worldWidgetList.add(defaultARWidget);
					}
				} else if (arResources.getInstances().get(0).getEffect_owner() == 1) {
					defaultARWidget = createCustomerARWidget(arResources.getInstances().get(0).getEffect_type(),
							contents);
					if (defaultARWidget != null) {
						defaultARWidget.setCloudRecoResult(arResources);
						defaultARWidget.init(this.getActivity());
						defaultARWidget.updateTrackableResult(trackableResult);
						defaultARWidget.setWidgetEventListener(this);
						worldWidgetList.add(defaultARWidget);
					}
				}
			}
		}
		return worldWidgetList;
	}

	public void onBackPressed() {
		// While a widget is playing, the first back press only stops the video and returns to
		// RESUME.
		if (state == AR_STATE.PLAYING && (defaultARWidget != null)) {
			MediaEngine.instance().getVideoPlayer().stop();
			setState(AR_STATE.RESUME);
		} else {
			this.getActivity().onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Runs after super.onCreate so that getHSARToolkit has a toolkit to return.
		initHsar();
	}

	@Override
	public void onDestroy() {
		((BaseWidgetCreator) hsarToolkit.mState.mWidgetCreator).setOnTrackableResultListener(null);
		// Listeners and the target restriction are cleared before the field is nulled; after that,
		// the null-guarded methods do nothing.
		HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);
		hsarToolkit.setOnCreatePreviewListener(null);
		hsarToolkit = null;
		try {
			if (messageTimer != null) {
				messageTimer.cancel();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		setState(AR_STATE.PAUSE);
		super.onPause();
	}

	public void onPreviewInitial() {
	}

	public void onRecoPackageDownloadFail() {
	}

	public void onRecoPackageDownloadSuccess() {
		// Restricts the tracker to the first cloud instance recorded in onRecoSuccess, named in
		// the same "@cysavan_" plus ".jpg" form used for tracker hits.
		hsarToolkit.mImageTracker.specifyTargetIDs(new String[] { "@cysavan_" + specifyImageID + ".jpg" });

	}

	@Override
	public void onRecoSuccess(CloudRecoResult cloudRecoResult) {
		if (cloudRecoResult != null) {
			setState(AR_STATE.CLOUDRECOFINISH);
			isAfterCloudReco = true;
			List<Instance> arResources = cloudRecoResult.getInstances();
			int arResourcesSize = arResources.size();
			// Creates the cache folder before the first write.
			new File(FilePath.getPublicJsonPath()).mkdirs();
			// Each instance id gets a copy of the whole result, so a later tracker hit on any of
			// them can rebuild from its file. For ids a and b, both files hold the full result,
			// naturalIDs becomes "a,b" and specifyImageID becomes "a".
			for (int i = 0; i < arResourcesSize; i++) {
				FileUtils.writeSdcardFile(
						FilePath.getPublicJsonFilePath(cloudRecoResult.getInstances().get(i).getMaterial().getId()),
						JSON.toJSONString(cloudRecoResult));
			}
			pTime = System.currentTimeMillis();
			String naturalIDs = "";
			for (int i = 0; i < arResourcesSize; i++) {
				String naturalID = cloudRecoResult.getInstances().get(i).getMaterial().getId();
				if (i == 0) {
					naturalIDs += naturalID;
					specifyImageID = naturalID;
				} else {
					naturalIDs = naturalIDs + "," + naturalID;
				}
			}
			try {
				RecoPackageDownloader.getInstance().setListener(this);
				RecoPackageDownloader.getInstance().download(naturalIDs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// loadingTime spans only the download() call, measured after the files are written.
			nTime = System.currentTimeMillis();
			HSRecoStaticValue.RECOTIME.put("loadingTime", String.valueOf((nTime - pTime)));
			if (SnappPlugin.isDebug) {
				Log.v(HSRecoStaticValue.TAG, "loadingTime:" + (nTime - pTime));
			}
			// isAfterCloudReco is already true, so dealResources reports through the cloud
			// callbacks.
			dealResources(cloudRecoResult.getInstances().get(0).getResources());
		} else {
			setState(AR_STATE.RESUME);
			OnDistinguish.getInstance().onCloudRecoFail(-1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// RESUME switches to EXPLORE one second later; the fresh timer then reports onRecoFail(-1)
		// after 15 s unless a cached target has been tracked.
		setState(AR_STATE.RESUME);
		messageTimer = new Timer();
		messageTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (noSuccess) {
					OnDistinguish.getInstance().onRecoFail(-1);
				}
			}
		}, 15000);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);
		if (state == AR_STATE.PLAYING || state == AR_STATE.EXPLORE
				|| state == AR_STATE.CLOUDRECOFINISH) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (hsarToolkit.mState.mFeatures.featureCount < minFeaturePoint) {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	public void onWidgetClick(ARView button) {
		// Only buttons belonging to a video widget open the full-screen player.
		if (button.parent instanceof ARVideoWidget) {
			fullScreen();
		}
	}

	@Override
	public void onWidgetCreate(ARWidget arWidget) {
		setState(AR_STATE.PLAYING);
	}

	@Override
	public void onWidgetDestroy(ARWidget arWidget) {
		if (state != AR_STATE.CHANGE) {
			// Lifts the target restriction so that any target can be tracked after RESUME.
			hsarToolkit.mImageTracker.specifyTargetIDs(null);
			setState(AR_STATE.RESUME);
		}
	}

	@Override
	public void onWidgetDetected(ARWidget arWidget) {
		if (state != AR_STATE.CHANGE) {
			OnDistinguish.getInstance().findTarget(mRecoData);
		}
	}

	@Override
	public void onWidgetDisappear(ARWidget arWidget) {
		if (state != AR_STATE.CHANGE) {
			// The video is paused while the target is out of view, and listeners are told with
			// mRecoData.
			MediaEngine.instance().getVideoPlayer().pause();
			OnDistinguish.getInstance().lostTarget(mRecoData);
		}
	}

	@Override
	public void onWidgetLoaded(ARWidget arWidget) {
	}

	/**
	 * Does nothing after onDestroy or before initHsar, because stopReco needs the toolkit.
	 */
	public void pauseReco() {
		if (hsarToolkit != null) {
			stopReco();
		}
	}

	public void resumeReco() {
		if (hsarToolkit != null) {
			startReco();
		}
	}

	public void setOpenGLScanReplaceWhiteAndBlackColor(float[] startColor, float[] endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
	}

	public void setReco(boolean isReco) {
		this.isReco = isReco;
	}

	/**
	 * Entering RESUME detaches and drops the default widget. After 1000 ms, on a timer thread, it
	 * sets EXPLORE whatever the state is then, and clears the target restriction.
	 */
	public void setState(AR_STATE arState) {
		switch (arState) {
			case RESUME:
				if (defaultARWidget != null) {
					defaultARWidget.setWidgetEventListener(null);
					defaultARWidget = null;
				}
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						setState(AR_STATE.EXPLORE);
						HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);
					}
				}, 1000);
				break;
			default:
				break;
		}
		state = arState;
	}

	/**
	 * isReco changes only when a toolkit exists, so calls before initHsar leave it unchanged.
	 */
	public void startReco() {
		if (hsarToolkit != null) {
			hsarToolkit.mImageTracker.startTracker();
			isReco = true;
		}
	}

	public void stopReco() {
		if (hsarToolkit != null) {
			hsarToolkit.mImageTracker.stopTracker();
			isReco = false;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logs the message and closes the hosting activity.
		Log.e("AndAR EXCEPTION", ex.getMessage());
		// leave the application
		this.getActivity().finish();
	}

}
