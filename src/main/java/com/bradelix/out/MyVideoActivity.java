/*
 * Plays one video in a full-screen activity launched by three static entry points, which store the
 * image URL, image id and instance id in static fields and pass a video id and source, or a direct
 * url, plus an OK-button flag as intent extras. onCreate turns the extras into a playable address,
 * either directly or on a background thread that posts back through mHandler, and play() hands it
 * to the VideoView and starts a progress timer. The player listeners and taps drive the state
 * field, which decides whether a tap pauses, resumes or replays. The OK button opens
 * ExploreARActivity with the stored static values.
 */
package com.bradelix.out;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.bradelix.data.Contents;
import com.bradelix.data.ItemGift;
import com.bradelix.net.CysavanApi;
import com.bradelix.net.CysavanCallback;
import com.bradelix.net.GetVedioUrl;
import com.bradelix.out.util.ChainMap;
import com.bradelix.out.util.FilePath;
import com.bradelix.out.util.ResourceIdByName;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyVideoActivity extends Activity implements View.OnClickListener {
	private final String TAG = "MyVideoDialog";
	
	private ImageView btn_play;
	VideoView mVideoView;
	ImageView default_video;
	private Uri mUri;
	MediaPlayer mMediaPlayer;
	Timer mTimer;
	TimerTask mTimerTask;
	ImageView btn_replay;
	private Button okBtn;
	/**
	 * Static so that the launchers can set them before the activity exists; they are read back
	 * only when the OK button is tapped.
	 */
	static String arBgImgUrl;
	static String specifyImgId;
	static String instanceID;
	
	/**
	 * The video size is taken from the player on the first prepare and kept while non-zero; the
	 * screen size is read once in onCreate and not refreshed on rotation.
	 */
	int videoWidth;
	int videoHeight;
	int screenWidth;
	int screenHeight;

	enum VIDEO_STATE {
		PLAYING, PAUSE, STOP;
	}
	
	/**
	 * Starts as PLAYING because onCreate begins playback right away.
	 */
	VIDEO_STATE state = VIDEO_STATE.PLAYING;
	/**
	 * SetVideoUrl is handled by mHandler; PlayVideo and ShowToast are handled by the static
	 * handler.
	 */
	private final int SetVideoUrl = 1;
	private static final int PlayVideo = 2;
	private static final int ShowToast = 3;
	
	/**
	 * Receives the resolved address from the thread started in setVideo, so playback begins on the
	 * thread that built this handler rather than on the worker thread.
	 */
	Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == SetVideoUrl) {
				String url = (String)msg.obj;
				setVideoUrl(url, msg.arg1);
			}
		}
	};
	
	/**
	 * Static, so it is shared by every instance; onResume and onRestart rebuild the view only
	 * while it is false.
	 */
	private static boolean isActive = false;
	
	/**
	 * Receives the parsed contents from the instance-details request and launches this activity
	 * from curActivity. Only the first entry is played; palyVideo sends only a non-empty list.
	 */
	static Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == PlayVideo) {
				@SuppressWarnings("unchecked")
				List<Contents> list = (List<Contents>)msg.obj;
				Contents c = list.get(0);
				String id = c.getData().getId();
				String source = c.getData().getSource();
				Intent intent = new Intent(curActivity, MyVideoActivity.class);
				intent.putExtra("videoId", id);
				intent.putExtra("videoSource", source);
				intent.putExtra("isShowOkBtn", true);
				curActivity.startActivity(intent);
				int video_enter = ResourceIdByName.getResourseIdByName("com.bradelix.out", "anim", "video_enter");
				curActivity.overridePendingTransition(video_enter, 0);
			} else if(msg.what == ShowToast) {
				// The response can arrive after the launching activity has gone, so it is checked
				// before use.
				if(curActivity != null && !curActivity.isFinishing()) {
					Object comment = msg.obj;
				}
			}
		}
		
	};
	
	private void initListener() {
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Kept so that pause, replay, stop and the timer task can reach the player; until
				// this runs it is null, and those methods check for that.
				mMediaPlayer = mp;
				
				if(videoWidth == 0) {
					videoWidth = mp.getVideoWidth();
				}
				if(videoHeight == 0) {
					videoHeight = mp.getVideoHeight();
				}
				
				setTextureViewParams();
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)default_video.getLayoutParams();
				if(videoWidth == 0) {
					// A stream with no video width (audio only) keeps the placeholder's size.
				} else if(isScreenChange()) {
					lp.width = screenHeight;
					lp.height =  lp.width * videoHeight / videoWidth;
				} else {
					lp.width = screenWidth;
					// Example: a 1280x720 video on a 1080-wide screen gives 1080 * 720 / 1280 =
					// 607 after integer division.
					lp.height =  lp.width * videoHeight / videoWidth;
					
				}

				default_video.setLayoutParams(lp);
				// Taps on the placeholder are only handled once the player is ready; onResume
				// removes this listener again.
				default_video.setOnClickListener(MyVideoActivity.this);
				// Removes the placeholder picture; onResume puts it back.
				default_video.setImageBitmap(null);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				btn_replay.setVisibility(View.VISIBLE);
				// STOP makes the next tap on the placeholder call replay().
				state = VIDEO_STATE.STOP;
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				state = VIDEO_STATE.STOP;
				// Returning false leaves the error to VideoView's own handling.
				return false;
			}
		});
	}

	/**
	 * Only landscape returns true; portrait and any other orientation value return false.
	 */
	final boolean isScreenChange() {
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息  
		int orientation = mConfiguration.orientation; // 获取屏幕方向 
		
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			return true;
		case Configuration.ORIENTATION_PORTRAIT:
			return false;
		default:
			break;
		}
		return false;
		
	}
	
	/**
	 * Plays the first entry of the item's contents JSON. An empty list or bad JSON throws before
	 * the static fields are filled, and the catch drops it, so nothing is launched and the fields
	 * stay null.
	 */
	public static void palyVideo(Activity instance, ItemGift item, boolean flag) {
		arBgImgUrl = null;
		specifyImgId = null;
		instanceID = null;
		curActivity = instance;
		try {
			List<Contents> list = JSON.parseArray(item.getContents(), Contents.class);
			Contents c = list.get(0);
			String id = c.getData().getId();
			String source = c.getData().getSource();
			arBgImgUrl = item.getImageURL();
			specifyImgId = item.getImageID();
			instanceID = item.getId();
			
			//直接播放
			Intent intent = new Intent(instance, MyVideoActivity.class);
			intent.putExtra("videoId", id);
			intent.putExtra("videoSource", source);
			intent.putExtra("isShowOkBtn", flag);
			instance.startActivity(intent);
			int video_enter = ResourceIdByName.getResourseIdByName("com.bradelix.out", "anim", "video_enter");
			// Called after startActivity so that the enter animation applies to this transition; 0
			// gives the calling activity no exit animation.
			instance.overridePendingTransition(video_enter, 0);
		} catch (Exception e) {
		}
	}
	
	static Activity curActivity;
	/**
	 * 播放视频不打开图片，需要实例id
	 * @param instance
	 * @param instanceID
	 */
	public static void palyVideo(Activity instance, final String instanceID) {
		arBgImgUrl = null;
		specifyImgId = null;
		// Qualified because the parameter shadows the static field.
		MyVideoActivity.instanceID = null;
		curActivity = instance;
		String url = SnappPlugin.getOauthModel().getApis().getInstanceDetails();
		ChainMap cp = ChainMap.create("id", instanceID);
		CysavanApi.postJsonString(new AQuery(instance), url, cp, new CysavanCallback(){

			@Override
			protected void onSuccess(String rs, JSONObject json) {
				int retCode = json.optInt("retCode");
				// optInt returns 0 when retCode is absent, so a missing code counts as success.
				if(retCode == 0) {
					try {
						List<Contents> contents = JSON.parseArray(json.optString("contents"), Contents.class);
						// Without a first entry there is nothing to play.
						if(contents == null || contents.isEmpty()) {
							return;
						}
						arBgImgUrl = json.optString("imageURL");
						specifyImgId = json.optString("imageID");
						// Set only after contents are known to be non-empty, so a failed lookup
						// leaves it null.
						MyVideoActivity.instanceID = instanceID;
						
						Message msg = handler.obtainMessage();
						msg.what = PlayVideo;
						msg.obj = contents;
						handler.sendMessage(msg);
						
					} catch (Exception e) {
					}
				} else {
					String comment = json.optString("comment");
					// A non-success reply is passed on only when it carries a non-empty comment.
					if(comment != null && !"".equals(comment)) {
						Message msg = handler.obtainMessage();
						msg.what = ShowToast;
						msg.obj = comment;
						handler.sendMessage(msg);
					}
				}
			}
		});
	}
	
	/**
	 * Sends the address as the "url" extra, which onCreate checks before videoId and videoSource.
	 */
	public static void palyVideoWithUrl(Activity instance, String url, boolean flag) {
		arBgImgUrl = null;
		specifyImgId = null;
		try {
			//直接播放
			Intent intent = new Intent(instance, MyVideoActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("isShowOkBtn", flag);
			instance.startActivity(intent);
			int video_enter = ResourceIdByName.getResourseIdByName("com.bradelix.out", "anim", "video_enter");
			instance.overridePendingTransition(video_enter, 0);
		} catch (Exception e) {
		}
	}

	
	final void setTextureViewParams() {
		// The VideoView fills its parent and is centred; only the placeholder image is sized to
		// the video.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mVideoView.setLayoutParams(lp);
	}
	
	private void setVideoUrl(String url) {
		mUri = Uri.parse(url);

		play();
	}
	
	/**
	 * The overload that mHandler calls; type carries the source code from setVideo but does not
	 * change playback.
	 */
	final void setVideoUrl(String url, int type) {
		mUri = Uri.parse(url);
		play();
	}
	
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			// Nulled after cancel because a cancelled Timer cannot schedule again; play() creates
			// a new one.
			mTimer = null;
		}
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	} 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels the progress timer so that reports stop once the activity is leaving.
		stop();
	}

	@Override
	public void onClick(View v) {
		// Ids are looked up by name at run time, so each branch compares against a freshly
		// resolved id.
		int defaultVideoId = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "default_video");
		if(v.getId() == defaultVideoId) {
			switch (state) {
			// PLAYING and PAUSE both go to pause(), which switches between the two.
			case PLAYING:	
				pause();
				break;
			case PAUSE:
				pause();
				break;
			case STOP:
				replay();
				break;

			default:
				break;
			}
		}
		int dialogButtonOkId = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "dialog_button_ok");
		if(v.getId() == dialogButtonOkId) {
			Intent intent = new Intent(this, ExploreARActivity.class);
			if(arBgImgUrl != null) {
				intent.putExtra("arBgImgUrl", arBgImgUrl);
			}
			if(specifyImgId != null) {
				intent.putExtra("specifyId", specifyImgId);
			}
			// Added even when null, in which case the extra holds null.
			intent.putExtra("instanceID", instanceID);
			startActivity(intent);
			// stop() runs before finish() so that the timer is cancelled.
			stop();
			finish();
		}
		
		int myVideoLayout = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "my_video_layout");
		if(v.getId() == myVideoLayout) {
			// A tap on the outer layout acts like the back key.
			onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The OK button is hidden in landscape and shown again in portrait only when the launch
		// flag asked for it.
		if(isScreenChange()) {
			okBtn.setVisibility(View.GONE);
		} else {
			boolean isShowOkBtn = this.getIntent().getBooleanExtra("isShowOkBtn", false);
			if(isShowOkBtn) {
				okBtn = (Button)findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "dialog_button_ok"));
				okBtn.setVisibility(View.VISIBLE);
				okBtn.setOnClickListener(this);
			}
		}
		// Activity requires this super call; it comes after the button update.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdByName.getResourseIdByName(getPackageName(), "layout", "v_my_video_dialog"));
		
		isActive = true;
		
		mVideoView = (VideoView) this.findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "my_video"));
		default_video = (ImageView)this.findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "default_video"));
		btn_play = (ImageView)findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "btn_play"));
		btn_replay = (ImageView)findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "btn_replay"));
		okBtn = (Button)findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "dialog_button_ok"));
		
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		
		// The OK button is set up only when the activity starts in portrait and the flag is set.
		if(!isScreenChange()) {
			boolean isShowOkBtn = this.getIntent().getBooleanExtra("isShowOkBtn", false);
			if(isShowOkBtn) {
				okBtn.setVisibility(View.VISIBLE);
				okBtn.setOnClickListener(this);
			}
		}
		
		Intent intent = this.getIntent();
		String url = intent.getStringExtra("url");
		// A direct address takes priority; otherwise the id and source are resolved.
		if(url != null) {
			this.setVideoUrl(url);
		} else {
			String videoId = intent.getStringExtra("videoId");
			String videoSource = intent.getStringExtra("videoSource");
			this.setVideo(videoId, videoSource);
		}
		
		this.findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "my_video_layout")).setOnClickListener(this);
		
		initListener();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// pause() toggles, so a video the user paused stays paused
		if(state != VIDEO_STATE.PAUSE) {
			pause();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(!isActive) {
			RelativeLayout.LayoutParams lp;
			okBtn.setVisibility(View.GONE);
			if(!isScreenChange()) {
				boolean isShowOkBtn = this.getIntent().getBooleanExtra("isShowOkBtn", false);
				if(isShowOkBtn) {
					okBtn.setVisibility(View.VISIBLE);
					okBtn.setOnClickListener(this);
				}
			}
			lp = (RelativeLayout.LayoutParams)default_video.getLayoutParams();
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			default_video.setLayoutParams(lp);
			default_video.postInvalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the placeholder at full size with its picture, takes away its tap handler until
		// onPrepared restores it, and reloads mUri from the start.
		if(!isActive) {
			isActive = true;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)default_video.getLayoutParams();
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			default_video.setLayoutParams(lp);
			default_video.setOnClickListener(null);	
			int defaultVideoImgId = ResourceIdByName.getResourseIdByName(getPackageName(), "drawable", "default_video");
			default_video.setImageResource(defaultVideoImgId);
			default_video.postInvalidate();
			
			play();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Switches between paused and playing. PAUSE is only set once mMediaPlayer exists, so the
	 * resume branch uses it directly; before onPrepared, or when nothing is playing, the call does
	 * nothing.
	 */
	protected void pause() {
		if(state == VIDEO_STATE.PAUSE) {
			state = VIDEO_STATE.PLAYING;
			btn_play.setVisibility(View.GONE);
			mMediaPlayer.start();
		} else {
			if (mVideoView != null && mMediaPlayer != null) {// 暂停
				if(mMediaPlayer.isPlaying()) {
					state = VIDEO_STATE.PAUSE;
					mMediaPlayer.pause();		
					btn_play.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}

	/**
	 * Does nothing until mUri is set. Each call creates a new Timer and task, whose run method
	 * reads the player on the Timer's own thread.
	 */
	protected void play() {
		if (mUri != null) {
			btn_play.setVisibility(View.GONE);
			mVideoView.setVideoURI(mUri);
			Log.i(TAG, "开始播放");
			mVideoView.start();
			btn_play.setEnabled(false);
			
			/** 开始定时器，每10毫秒上报一次播放进度 **/
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					if (mVideoView != null && mMediaPlayer != null) {
						if(mMediaPlayer.isPlaying()) {
							int currentTime = mMediaPlayer.getCurrentPosition();
							int totalTime = mMediaPlayer.getDuration();
							// Both values are in milliseconds, as MediaPlayer reports them.
							OnDistinguish.getInstance().onPregress(currentTime, totalTime);
							
						}
					}
				}
			};
			mTimer.schedule(mTimerTask, 0, 10);
			
		}
	}

	protected void replay() {
		btn_replay.setVisibility(View.GONE);
		state = VIDEO_STATE.PLAYING;
		// Still playing: jump back to the start. After completion, MediaPlayer's start() also
		// begins again from the start.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.seekTo(0);
		} else {
			btn_play.setVisibility(View.GONE);
			mMediaPlayer.start();
		}
	}

	public void setVideo(final String videoId, final String videoSource) {
		// For source "url" the id itself is the address, so no lookup thread is needed.
		if("url".equals(videoSource)) {
			this.setVideoUrl(videoId);
		} else {
			new Thread() {
				public void run() {
					try {
						String url = GetVedioUrl.getVedioUrl(videoSource, videoId);
						// A null address posts nothing, so the player stays idle.
						if(url == null) {
							
						} else {
							Message msg = new Message();
							msg.what = SetVideoUrl;
							
							// A cached local file takes priority over the network address; for
							// example source "cysavan" with id "42" looks for temp/cysavan_42.mp4
							// under FilePath.oppoar_video_.
							String filePath = FilePath.oppoar_video_ + "temp/" + videoSource + "_"+ videoId + ".mp4";
							File file = new File(filePath);
							if(file.exists()) {
								msg.obj = filePath;
							} else {
								msg.obj = url;
							}
							
							// A new Message starts with arg1 at 0, so sources other than "letv"
							// also send 0.
							if("cysavan".equals(videoSource)) {
								msg.arg1 = 0;
							} else if("letv".equals(videoSource)) {
								msg.arg1 = 1;
							}
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
	
	/**
	 * Cancels the progress timer in any state, the only place it is cancelled; stops the player
	 * only while playing.
	 */
	protected void stop() {
		this.stopTimer();
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			// Enables btn_play again, which play() disabled.
			btn_play.setEnabled(true);
			state = VIDEO_STATE.STOP;
		}
	}

}
