/*
 * Builds AR sub-views from its configured items when created. After a set number of render calls,
 * it starts a thread that resolves a video URL, either from a cached temp mp4 or a network lookup,
 * and makes sure the theme template is on disk, downloading and unzipping it if not. The thread
 * then creates a VideoPlayerHelper and queues a GL-thread task that makes an external OES texture
 * and loads the video onto it. The loader thread, the download callback and the GL tasks share
 * videoPlayerHelper and videoPlaybackTextureID, and the helper is always assigned before its task
 * is queued. Results reach OnLoadingEventListener when the player is prepared or on any error.
 */
package com.bradelix.out;

import HSAR.HSARToolkit;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bradelix.VideoPlayback.MEDIA_TYPE;
import com.bradelix.VideoPlayback.OnVideoPlayerHelperListener;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.aranimation.ARViewItem;
import com.bradelix.arview.ARView;
import com.bradelix.net.GetVedioUrl;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.Property;
import com.bradelix.out.util.FilePath;
import com.bradelix.out.util.HttpSendFile;
import com.bradelix.out.util.HttpSendFile.DownloadSuccessCallback;
import com.bradelix.utils.ZipUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class ARLoadingWidget extends ARWidget implements OnVideoPlayerHelperListener {
    /**
     * Together with source, forms the cached file name source_videoID.mp4 and is passed to the URL
     * lookup.
     */
    public String videoID = null;
    public String source = null;
    public String localURL = null;
    /**
     * Prefix that sub-folder names are appended to with no separator added, as in root + "loading"
     * + separator + texture name.
     */
    String root = FilePath.oppoar_theme_;
    VideoPlayerHelper videoPlayerHelper = null;
    public Property property;
    /**
     * Written on the GL thread by the setup tasks; until then it holds zero.
     */
    public int videoPlaybackTextureID;
    /**
     * Number of render calls to wait before loadData runs; -1 turns loading off. With 0 loading
     * starts on the first render; with 3 it starts on the fourth, when cnt has counted 0, 1, 2, 3.
     */
    public int delayFrameNumber = 0;
    public boolean isLocal = true;
    public OnLoadingEventListener mOnLoadingEventListener = null;
    private long loadTime;
    long callTime;
    long startTime;

    /**
     * Render counter compared with delayFrameNumber; it keeps rising past the match, so loadData
     * fires once.
     */
    int cnt = 0;
    OnGetUrlListener mOnGetUrlListener;
    public void setOnGetUrlListener(OnGetUrlListener onGetUrlListener) {
    	this.mOnGetUrlListener = onGetUrlListener;
    }
    public ARLoadingWidget() {

    }
    public void setmOnLoadingEventListener(OnLoadingEventListener mOnLoadingEventListener) {
        this.mOnLoadingEventListener = mOnLoadingEventListener;
    }

    @Override
    public void onWidgetCreate() {
        if (null != arViewItems) {
            for (int i = 0; i < arViewItems.size(); ++i) {
                ARViewItem item = arViewItems.get(i);

                try {
                    // The type name must match a class in com.bradelix.arview with a public
                    // no-argument constructor. Items that fail to build are printed and skipped.
                    Class<?> cl = Class.forName("com.bradelix.arview." + item.getType());
                    ARView view = (ARView) cl.newInstance();

                    view.bIsTouchEnable = item.isTouchEnable();
                    view.bIsAnimationOn = item.isAnimationEnable();
                    view.state = item.getArState();
                    view.animation = item.getArAnimation();
                    // Sub-view textures always come from the loading folder under root, whatever
                    // theme the property names.
                    for (int k = 0; k < item.getTextureNames().size(); ++k)
                        view.addTextureName(root  + "loading" +File.separator + item.getTextureNames().get(k));

                    addSubARView(view);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

    @Override
    public void onWidgetDestroy() {
        // Only drops the reference; unlike the error path it calls neither pause nor unload.
        videoPlayerHelper = null;
    }

    @Override
    public void onWidgetDetected() {
    }

    @Override
    public void onWidgetDisappear() {
    }
    /**
     * Timestamps around the network URL lookup, written by the loader thread.
     */
    long pTime = -1L;
    long nTime = -1L;
    /**
     * Each call starts a new loader thread; render reaches this once per widget.
     */
    public void loadData() {
        new LoadVideoThread(this, source, videoID, property).start();
    }
    public void render(GL10 gl)
    {
        // The parent draws first, so the frame that triggers loading is still rendered normally.
        super.render(gl);
        
        if (-1 != delayFrameNumber) {

            if (cnt == delayFrameNumber) {
                loadData();
            }
            ++cnt;
        }
    }

    /**
     * Reached from the loader thread, the download callback and both GL setup tasks. It stops and
     * unloads any player, then clears the field before notifying, so the listener always receives
     * null.
     */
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
        // A prepared event that arrives after an error has cleared the helper is ignored;
        // otherwise the time since callTime is logged before reporting success.
        if (videoPlayerHelper != null) {
            loadTime = System.currentTimeMillis();
            System.out.println(">>>>> call time: " + (loadTime - callTime));
            mOnLoadingEventListener.onLoadingFinished(videoPlayerHelper);
        }
    }
    
	/**
	 * Carries what the download path needs to finish loading once the template zip has arrived.
	 */
	static class DownloadCallback extends DownloadSuccessCallback {
		final ARLoadingWidget widget;
		private final String zipName;
		private final String unzipPath;
		private final Property property;
		private final String videoURL;

		DownloadCallback(final ARLoadingWidget widget, final String zipName,
				final String unzipPath, final Property property,
				final String videoURL) {
			this.widget = widget;
			this.zipName = zipName;
			this.unzipPath = unzipPath;
			this.property = property;
			this.videoURL = videoURL;
		}

		@Override
		public void onFail(long id) {
			widget.onVideoPlayerHelperError();
		}

		@Override
		public void onSuccess(long id) {
			//已下载完模板
			try {
				ZipUtils.upZipFile(new File(FilePath.oppoar_theme_ + zipName),
						unzipPath);
				Vector<String> textureNames = new Vector<String>();

				List<ARViewItem> subviews = JSON.parseArray(JSON
						.toJSONString(property.getSubviews()),
						ARViewItem.class);

				for (int i = 0; i < subviews.size(); i++) {
					for (int j = 0; j < subviews.size(); j++) {
						ARViewItem item = subviews.get(j);
						for (int k = 0; k < item.getTextureNames().size(); k++) {
							// A theme id of "default" reads textures from root/default/; any other
							// id reads from root/themeID/templateID/.
							if (property.getThemeID().equals("default")) {
								textureNames.add(widget.root + "default/"
										+ item.getTextureNames().get(k));
							} else {
								textureNames.add(widget.root
											+ property.getThemeID()
											+ File.separator
											+ property.getTemplateID()
											+ File.separator
											+ item.getTextureNames().get(k));
							}
						}
					}
				}

				// The helper must exist and have its listener before the GL task is queued, since
				// the task reads widget.videoPlayerHelper and its callbacks go to the widget.
				widget.videoPlayerHelper = new VideoPlayerHelper();
				widget.videoPlayerHelper.init();
				widget.videoPlayerHelper
						.setOnVideoPlayerHelperListener(widget);

				HSARToolkit.instance().glSurfaceView
						.queueEvent(new SetupDownloadedVideoTextureTask(this,
								videoURL));
			} catch (Exception e) {
				widget.onVideoPlayerHelperError();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does the blocking work off the render thread: the URL lookup, the template check, and the
	 * start of the download when the template is missing.
	 */
	static class LoadVideoThread extends Thread {
		final ARLoadingWidget widget;
		private final String videoID;
		private final String source;
		private final Property property;

		LoadVideoThread(final ARLoadingWidget widget, final String source,
				final String videoID, final Property property) {
			this.widget = widget;
			this.source = source;
			this.videoID = videoID;
			this.property = property;
		}

		public void run() {

			try {
				widget.startTime = System.currentTimeMillis();
				// Cached video path; with source "s" and videoID "7" it is temp/s_7.mp4 under the
				// video directory.
				File tempFile = new File(FilePath.oppoar_video_ + "temp/" + source + "_"
						+ videoID + ".mp4");
				System.out.println("error:  --fvideoID-----"+ videoID);
				String url = null;
				// A cached file is used as the URL directly, which skips the network lookup and
				// its timing record.
				if (tempFile.exists()) {
					url = FilePath.oppoar_video_ + "temp/" + source + "_" + videoID
							+ ".mp4";
				} else {
					widget.pTime = System.currentTimeMillis();
					url = GetVedioUrl.getVedioUrl(source, videoID);
					widget.nTime = System.currentTimeMillis();
					// Records the lookup's elapsed milliseconds under "getUrlTime".
					HSRecoStaticValue.RECOTIME.put("getUrlTime", String
							.valueOf(widget.nTime - widget.pTime));
					if (SnappPlugin.isDebug) {
					Log.v(HSRecoStaticValue.TAG, "getUrlTime" + (widget.nTime - widget.pTime));
					}
				}
				// Only a non-empty URL is reported, to the listener if one is set (ExploreARActivity
				// sets none).
				if (url != null && !"".equals(url) && widget.mOnGetUrlListener != null){
				widget.mOnGetUrlListener.onGetUrlSucess(url);
				}
				
				widget.callTime = System.currentTimeMillis();
				System.out.println(">>>>> call time: " + (widget.callTime - widget.startTime));
				System.out.println(">>>>> call url: " + url);

				File file = new File(widget.root + property.getThemeID()
						+ File.separator + property.getTemplateID());
				// The default theme never triggers a download; any other theme needs
				// root/themeID/templateID to exist already, or the download path is taken.
				if (property.getThemeID().equals("default") || file.exists()) {
					Vector<String> textureNames = new Vector<String>();

					List<ARViewItem> subviews = JSON.parseArray(
							JSON.toJSONString(property.getSubviews()),
							ARViewItem.class);

					for (int i = 0; i < subviews.size(); i++) {
						for (int j = 0; j < subviews.size(); j++) {
							ARViewItem item = subviews.get(j);
							for (int k = 0; k < item.getTextureNames().size(); k++) {
								if (property.getThemeID().equals("default")) {
									textureNames.add(widget.root + "default/"
											+ item.getTextureNames().get(k));
								} else {
									textureNames.add(widget.root
											+ property.getThemeID()
											+ File.separator
											+ property.getTemplateID()
											+ File.separator
											+ item.getTextureNames().get(k));
								}
							}
						}
					}

					// Same order as in the download callback: helper and listener first, then the
					// GL task that uses them.
					widget.videoPlayerHelper = new VideoPlayerHelper();
					widget.videoPlayerHelper.init();
					widget.videoPlayerHelper
							.setOnVideoPlayerHelperListener(widget);

					// Set up the video playback surface texture:
					HSARToolkit.instance().glSurfaceView
							.queueEvent(new SetupVideoTextureTask(this, url));

				} else {
					//下载模板
					widget.downloadTemplate(property.getThemeID(),
							property.getTemplateID(), property, url);
				}

			} catch (Exception e) {
				System.out.println("error: --e.getMessage()-----"+ e.getMessage());
				widget.onVideoPlayerHelperError();
				e.printStackTrace();
			}

		}
	}
	
    // 下载模板
    final void downloadTemplate(String theme_id, String template_id,
            Property property, String videoURL) {
        final String zipName = "template" + theme_id + "-" + template_id
                + ".zip";
        final String unzipPath = FilePath.oppoar_theme_ + theme_id + File.separator
                + template_id;

        try {
        	String url = SnappPlugin.getOauthModel().getApis().getGet_resource_item();
        	
            JSONObject jo = new JSONObject();
            jo.put("type", "template");
            jo.put("id", template_id);
            jo.put("zip", "1");
            
            HttpSendFile.sendAndGetData(url, "", zipName,
                    FilePath.oppoar_theme, jo,
                    new DownloadCallback(this, zipName, unzipPath, property,
                            videoURL));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Makes the video texture and loads the URL on the GL thread. HSARToolkit's frameLock is held
	 * throughout and released in finally even if a GL call throws.
	 */
	static class SetupVideoTextureTask implements Runnable {
		final LoadVideoThread loader;
		private final String url;

		SetupVideoTextureTask(LoadVideoThread loader, final String url) {
			this.loader = loader;
			this.url = url;
		}

		@Override
		public void run() {
			HSARToolkit.instance().frameLock.lock();
			try {
				int[] textures = new int[1];

				// One external OES texture with linear filtering, unbound afterwards so the
				// binding returns to 0.
				GLES20.glGenTextures(1, textures, 0);
				loader.widget.videoPlaybackTextureID = textures[0];
				System.out.println("texture video "
						+ loader.widget.videoPlaybackTextureID);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
						loader.widget.videoPlaybackTextureID);
				GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

				// Set up the video player to play using the given texture:
				if (!loader.widget.videoPlayerHelper
						.setupSurfaceTexture(loader.widget.videoPlaybackTextureID)) {
					loader.widget.onVideoPlayerHelperError();
				} else {
					loader.widget.videoPlayerHelper.load(url,
							MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, 0);
				}
			} finally {
				HSARToolkit.instance().frameLock.unlock();
			}
		}
	}
    
	/**
	 * Same setup as SetupVideoTextureTask, reached from the download path through DownloadCallback
	 * instead of the loader thread.
	 */
	static class SetupDownloadedVideoTextureTask implements Runnable {
		final DownloadCallback callback;
		private final String url;

		SetupDownloadedVideoTextureTask(DownloadCallback callback,
				final String url) {
			this.callback = callback;
			this.url = url;
		}

		@Override
		public void run() {
			HSARToolkit.instance().frameLock.lock();
			try {
				int[] textures = new int[1];

				GLES20.glGenTextures(1, textures, 0);
				callback.widget.videoPlaybackTextureID = textures[0];
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
						callback.widget.videoPlaybackTextureID);
				GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

				// Set up the video player to play using the given texture:
				if (!callback.widget.videoPlayerHelper
						.setupSurfaceTexture(callback.widget.videoPlaybackTextureID)) {
					callback.widget.onVideoPlayerHelperError();
				} else {
					callback.widget.videoPlayerHelper.load(url,
							MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, 0);
				}
			} finally {
				HSARToolkit.instance().frameLock.unlock();
			}
		}
	}
	
    /**
     * onLoadingFinished gets the prepared player; onLoadingFailed is called from
     * onVideoPlayerHelperError.
     */
    public interface OnLoadingEventListener {
        public void onLoadingFinished(VideoPlayerHelper player);
        public void onLoadingFailed(VideoPlayerHelper player);
    }
    public interface OnGetUrlListener {
    	public void onGetUrlSucess(String url);
    }
}
