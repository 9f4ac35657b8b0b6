/*
 * Shows a loading animation while a video is located and prepared, then hands the prepared player
 * to a listener. The frame loop drives it: render counts frames and, on the configured frame,
 * calls loadData. loadData starts a background thread that picks a cached file or asks a remote
 * lookup for a URL and checks the theme folder. It then creates a VideoPlayerHelper and queues
 * texture setup on the GL thread. The helper reports back through the listener callbacks, which
 * forward success or failure to the OnLoadingEventListener.
 */
package com.bradelix.arwidget;

import com.bradelix.VideoPlayback.OnVideoPlayerHelperListener;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.aranimation.ARViewItem;
import com.bradelix.arview.ARView;
import com.bradelix.data.Property;
import com.bradelix.utils.FilePath;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import HSAR.HSARToolkit;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bradelix.VideoPlayback.MEDIA_TYPE;
import com.bradelix.net.GetVedioUrl;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.HSRecoStaticValue;

public class ARLoadingWidget extends ARWidget implements OnVideoPlayerHelperListener {

	/**
	 * 获取视频url监听器
	 */
	public interface OnGetUrlListener {
		/**
		 * 获取URL成功回调
		 * 
		 * @param url
		 *            视频url地址
		 */
		public void onGetUrlSucess(String url);

	}

	/**
	 * Receives the outcome of a load; onLoadingFinished gets the prepared helper, while
	 * onLoadingFailed is called after the field has been cleared, so its argument is null.
	 */
	public interface OnLoadingEventListener {
		public void onLoadingFinished(VideoPlayerHelper videoPlayerHelper);

		public void onLoadingFailed(VideoPlayerHelper videoPlayerHelper);

	}

	private long loadTime;
	public int videoPlaybackTextureID;
	public String videoID = null;
	public String source = null;
	public String localURL = null;
	public Property property;
	/**
	 * Base folder for textures, which resolve as root + "loading/", root + "default/" or root +
	 * themeID/templateID/, followed by the texture name.
	 */
	String root = FilePath.oppoar_theme_;
	VideoPlayerHelper videoPlayerHelper = null;
	/**
	 * Frame index at which render starts loading; -1 turns the frame counter off, so render never
	 * calls loadData.
	 */
	public int delayFrameNumber = 0;
	public boolean isLocal = true;
	public OnLoadingEventListener mOnLoadingEventListener = null;
	long startTime;
	long callTime;
	/**
	 * Bracket the remote URL lookup and stay -1 when the cached file is used.
	 */
	long pTime = -1L;
	long nTime = -1L;

	OnGetUrlListener mOnGetUrlListener;
	/** Resolves the video URL and prepares the video player on a background thread **/
	public void loadData() {
		// Snapshots the fields at call time so the background thread keeps fixed values even if
		// the fields change later.
		final String videoID = this.videoID;
		final String source = this.source;
		final Property property = this.property;

		Thread loadThread = new Thread() {
			public void run() {

				try {
					startTime = System.currentTimeMillis();
					String mURL;
					// Cached copy path; source "web" and videoID "42" give oppoar_video_ +
					// "temp/web_42.mp4".
					java.io.File uri = new java.io.File(
							FilePath.oppoar_video_ + "temp/" + source + "_"
									+ videoID + ".mp4");

					System.out.println("error:  --fvideoID-----" + videoID);
					// a cached copy of the video is preferred over a remote URL
					if (uri.exists()) {
						mURL = FilePath.oppoar_video_ + "temp/" + source + "_"
								+ videoID + ".mp4";
					} else {
						pTime = System.currentTimeMillis();
						mURL = GetVedioUrl.getVedioUrl(source, videoID);
						nTime = System.currentTimeMillis();
						// Stores the lookup time in milliseconds; pTime 1000 and nTime 1350 store
						// "350".
						HSRecoStaticValue.RECOTIME.put("getUrlTime",
								String.valueOf(nTime - pTime));
						if (SnappPlugin.isDebug) {
							Log.v(HSRecoStaticValue.TAG, "getUrlTime" + (nTime - pTime));
						}
					}
					// A null or empty URL skips the URL listener but loading continues; the
					// listener is called without a null check, so it must be set before loading.
					if (mURL != null && !"".equals(mURL)) {
						mOnGetUrlListener.onGetUrlSucess(mURL);
					}
					callTime = System.currentTimeMillis();
					System.out.println(">>>>> call time: " + (callTime - startTime));
					System.out.println(">>>>> call url: " + mURL);
					java.io.File data = new java.io.File(root
							+ property.getThemeID() + java.io.File.separator
							+ property.getTemplateID());

					// Continues only for the default theme or an existing theme/template folder;
					// otherwise the thread ends with no player and no failure callback.
					if (property.getThemeID().equals("default")
							|| data.exists()) {
						Vector theme = new Vector();
						List<ARViewItem> list = JSON.parseArray(
								JSON.toJSONString(property.getSubviews()),
								ARViewItem.class);

						for (int j = 0; j < list.size(); j++) {
							for (int i = 0; i < list.size(); i++) {
								ARViewItem item = list.get(i);
								for (int k = 0; k < item.getTextureNames()
										.size(); k++) {

									if (property.getThemeID().equals("default")) {
										theme.add(root + "default/"
												+ item.getTextureNames().get(k));

									} else {
										theme.add(root + property.getThemeID()
												+ java.io.File.separator
												+ property.getTemplateID()
												+ java.io.File.separator
												+ item.getTextureNames().get(k));

									}

								}
							}

						}

						// The GL task below works on this helper, not the field that destroy
						// clears; a widget destroyed meanwhile takes no new player.
						final VideoPlayerHelper helper = new VideoPlayerHelper();
						synchronized (ARLoadingWidget.this) {
							if (!bIsCreated) {
								return;
							}
							videoPlayerHelper = helper;
						}
						// Registers this widget so the helper's prepared and error callbacks reach
						// the methods below.
						helper.init();
						helper
								.setOnVideoPlayerHelperListener(ARLoadingWidget.this);
						final String mURL1 = mURL;
						// texture creation must run on the GL thread
						HSARToolkit.instance().glSurfaceView
								.queueEvent(new Runnable() {
									@Override
									public void run() {
										HSARToolkit.instance().frameLock.lock();

										// Creates an external OES texture, the target a
										// SurfaceTexture feeds, with linear filtering, and unbinds
										// it once configured.
										int textureID[] = new int[1];
										GLES20.glGenTextures(1, textureID,
												0);
										videoPlaybackTextureID = textureID[0];
										System.out.println("texture video "
												+ videoPlaybackTextureID);
										GLES20.glBindTexture(
												GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
												videoPlaybackTextureID);
										GLES20.glTexParameterf(
												GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
												GLES20.GL_TEXTURE_MIN_FILTER,
												GLES20.GL_LINEAR);
										GLES20.glTexParameterf(
												GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
												GLES20.GL_TEXTURE_MAG_FILTER,
												GLES20.GL_LINEAR);
										GLES20.glBindTexture(
												GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
												0);
										// Loads the URL for full-screen texture playback only when
										// the surface texture is ready; otherwise the failure path
										// runs.
										if (helper
												.setupSurfaceTexture(videoPlaybackTextureID)) {
											helper
													.load(mURL1,
															MEDIA_TYPE.ON_TEXTURE_FULLSCREEN,
															false,
															0);
										} else {
											onVideoPlayerHelperError();
										}

										HSARToolkit.instance().frameLock.unlock();
									}
								});

					}
				} catch (Exception e) {
					System.out.println("error: --e.getMessage()-----"
							+ e.getMessage());
					// Any exception in the thread, such as from the lookup or JSON parsing, is
					// reported as a load failure.
					onVideoPlayerHelperError();
					e.printStackTrace();
				}

			}
		};

		loadThread.start();
	}

	int cnt = 0;
	@Override
	public void render(GL10 gl) {
		super.render(gl);
		// With delayFrameNumber 3, loadData runs on the fourth render call (cnt 0, 1, 2, 3) and
		// never again, since cnt only rises past it.
		if (-1 != delayFrameNumber) {
			if (cnt == delayFrameNumber) {
				loadData();
			}
			cnt++;
		}
	}

	@Override
	public void onWidgetCreate() {
		// Each item's type names a class in com.bradelix.arview, created by reflection and given
		// the item's settings and textures from the loading folder; an item whose class fails to
		// load is logged and skipped.
		if (arViewItems != null) {
			for (int i = 0; i < arViewItems.size(); i++) {
				ARViewItem item = arViewItems.get(i);
				try {
					Class arViewClass = Class.forName("com.bradelix.arview."
							+ item.getType());
					ARView arView = (ARView) arViewClass.newInstance();
					arView.bIsTouchEnable = item.isTouchEnable();
					arView.bIsAnimationOn = item.isAnimationEnable();
					arView.state = item.getArState();
					arView.animation = item.getArAnimation();

					for (int j = 0; j < item.getTextureNames().size(); j++) {
						arView.addTextureName(root + "loading"
								+ java.io.File.separator
								+ item.getTextureNames().get(j));
					}
					addSubARView(arView);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	@Override
	public void onWidgetDetected() {
	}

	@Override
	public void onWidgetDisappear() {
	}

	@Override
	public synchronized void onWidgetDestroy() {
		// Takes the same monitor as the check-and-assign in loadData, so the two never interleave.
		videoPlayerHelper = null;
	}

	/** Interface Implement for VideoPlayerHelper **/
	@Override
	public void onVideoPlayerHelperError() {
		if (videoPlayerHelper != null) {
			videoPlayerHelper.pause();
			videoPlayerHelper.unload();
		}
		videoPlayerHelper = null;
		mOnLoadingEventListener.onLoadingFailed(videoPlayerHelper);
	}

	@Override
	public void onVideoPlayerHelperPrepared() {
		// A null field means the widget was destroyed or already failed, so a late prepare is not
		// reported.
		if (videoPlayerHelper != null) {
			loadTime = System.currentTimeMillis();
			System.out.println(">>>>> call time: " + (loadTime - callTime));
			mOnLoadingEventListener.onLoadingFinished(videoPlayerHelper);
		}
	}
	public void setOnGetUrlListener(OnGetUrlListener mOnGetUrlListener){
		this.mOnGetUrlListener=mOnGetUrlListener;
	}
	public void setmOnLoadingEventListener(
			OnLoadingEventListener mOnLoadingEventListener) {
		this.mOnLoadingEventListener = mOnLoadingEventListener;
	}
}
