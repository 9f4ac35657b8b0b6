/*
 * Video player activity, launched by either of two static methods that reset the shared static
 * fields and pass a direct URL, or a video id and source, through the Intent. onCreate binds its
 * views by resource name, then either plays a URL at once or resolves one through setVideo, which
 * may hand off to VideoLoadThread and return through mHandler. play() loads the URI and starts a
 * ProgressTask every 10 ms. PreparedListener later supplies mMediaPlayer, which pause, replay,
 * continuePlay and stop work on. The state field, shared with the listener classes, decides what a
 * tap on the video does.
 */
package com.bradelix.out.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.bradelix.data.Contents;
import com.bradelix.data.ItemGift;
import com.bradelix.out.util.ResourceIdByName;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The same listener serves the video placeholder, the OK button and the root layout; onClick tells
 * them apart by comparing resource ids looked up by name.
 */
public class MyVideoActivity extends Activity implements View.OnClickListener {

    /** 播放视频. */
    static final int PlayVideo = 2;

    /** 显示 Toast. */
    static final int ShowToast = 3;

    /** 伴随的背景图url. */
    private static String arBgImgUrl = null;
    
    /** 其所属的图像识别点图片id. */
    private static String specifyImgId = null;

    /** 点播视频的实例 id. */
    private static String instanceID = null;

    /** The handler. */
    private static Handler handler = new ShowVideoHandler();

    /** 是否活动. */
    private static boolean isActive = false;

    /**
     * Play overlay, made visible when pause() pauses the player and hidden whenever playback
     * starts or resumes.
     */
    private ImageView btn_play;

    /**
     * Package-private so CompletionListener can show it when playback ends; replay() hides it
     * again.
     */
    ImageView btn_replay;

    
    /**
     * Stays null until PreparedListener stores the player that VideoView has prepared.
     */
    MediaPlayer mMediaPlayer;

    /**
     * Placeholder image; PreparedListener sizes it to the video's aspect ratio, clears its image
     * and makes it the tap target, and onRestart/onResume stretch it back to fill its parent.
     */
    ImageView default_video;

    VideoView mVideoView;//声明视频

    
    Timer mTimer;

    TimerTask mTimerTask;
    
    /** 该框架的根activity. */
    static Activity curActivity;

    /** 当前播放的视频url地址. */
    private Uri mUri;

    private final String TAG = "MyVideoDialog";

    /**
     * Read once in onCreate; PreparedListener uses screenHeight as the placeholder width in
     * landscape and screenWidth in portrait.
     */
    int screenHeight;

    int screenWidth;

    /**
     * Zero until the first onPrepared; once set, neither dimension is overwritten, so a later
     * preparation keeps the first video's size.
     */
    int videoHeight;

    int videoWidth;

    private Button okBtn;

    VideoState state = VideoState.PLAYING;

    /** 设置视频地址的消息. */
    final int SetVideoUrl = 1;

    /** 接收视频地址并播放. */
    Handler mHandler = new VideoUrlHandler(this);
    
    /**
     * 设置视频的监听事件.
     */
    private void initListener() {
    	//装载完成监听事件
        mVideoView.setOnPreparedListener(new PreparedListener(this));
        //结束监听事件
        mVideoView.setOnCompletionListener(new CompletionListener(this));
        //出错监听事件
        mVideoView.setOnErrorListener(new ErrorListener(this));

    }

    /**
     * True only for landscape; portrait and every other orientation value return false, so callers
     * treat them the same way.
     */
    final boolean isScreenChange() {
        Configuration mConfiguration = this.getResources().getConfiguration();// 获取设置的配置信息
        int ori = mConfiguration.orientation; // 获取屏幕方向

        if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }

    /**
     * 点播视频对外接口.
     * 
     * @param activity
     *            根 activity. ;
     * @param content
     *            ar内容 ;
     * @param showOkBtnFlag
     *            是否显示ok按钮 ;
     */
    public static void palyVideo(Activity activity, ItemGift content, boolean showOkBtnFlag) {
        // 默认背景图 url
        arBgImgUrl = null;
        // The static fields are cleared before parsing, so if parsing throws they stay null rather
        // than keeping values from an earlier call.
        specifyImgId = null;
        // 默认实例Id
        instanceID = null;
        curActivity = activity;
        // Any exception, such as a parse failure or an empty list at get(0), is caught silently,
        // and then no activity is started.
        try {
            // JSON格式的视频内容
            List<Contents> contentList = JSON.parseArray(content.getContents(), Contents.class);
            // Only the first Contents entry is used; its data supplies the id and source that
            // onCreate later passes to setVideo.
            String videoId = contentList.get(0).getData().getId();
            String videoSource = contentList.get(0).getData().getSource();
            
            // 背景图
            arBgImgUrl = content.getImageURL();
            specifyImgId = content.getImageID();
            
            // 实例 id
            instanceID = content.getId();

            // These extras are how the values reach the new instance; onCreate reads videoId and
            // videoSource only when there is no url extra.
            Intent intent = new Intent(activity, MyVideoActivity.class);
            intent.putExtra("videoId", videoId);
            intent.putExtra("videoSource", videoSource);
            intent.putExtra("isShowOkBtn", showOkBtnFlag);
            activity.startActivity(intent);

            // 设置进入动画
            int pushDownInAnimationID = ResourceIdByName.getResourseIdByName("com.bradelix.out", "anim",
                    "video_enter");
            // The animation is looked up in package "com.bradelix.out", not the host app package. Exit
            // animation 0 means the launching activity gets none.
            activity.overridePendingTransition(pushDownInAnimationID, 0);

        } catch (Exception e) {
        }
    }

    /**
     * Direct-URL entry point: the url extra makes onCreate play it without any source lookup. It
     * leaves instanceID and curActivity as they were and sets no enter animation.
     */
    public static void palyVideoWithUrl(Context context, String url, boolean isShowOkBtn) {
        arBgImgUrl = null;
        specifyImgId = null;
        try {
            Intent intent = new Intent(context, MyVideoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("isShowOkBtn", isShowOkBtn);
            
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * 设置视图铺满父布局并居中显示.
     */
    final void setTextureViewParams() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mVideoView.setLayoutParams(layoutParams);

    }

    /**
     * 设置视频地址并播放.
     * 
     * @param url
     *            视频地址 ;
     */
    private void setVideoUrl(String url) {
        // Stores the Uri for play(); onResume also calls play() again with the stored value.
        mUri = Uri.parse(url);

        play();
        

    }

    /**
     * 设置视频地址并播放.
     * 
     * @param url
     *            视频地址 ;
     * @param sourceType
     *            视频来源（0 cysavan, 1 letv） ;
     */
    final void setVideoUrl(String url, int sourceType) {
        mUri = Uri.parse(url);
        play();

    }

    /**
     * 停止定时器.
     */
    private void stopTimer() {
        // Cancels and nulls the Timer and its task separately, so a second call, or a call before
        // play(), has nothing left to cancel.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

    }

    /**
     * 继续播放.
     */
    protected void continuePlay() {
        // Acts only when paused; in any other state nothing changes, unlike pause(), which
        // toggles.
        if (state == VideoState.PAUSE) {
            state = VideoState.PLAYING;
            btn_play.setVisibility(View.GONE);
            mMediaPlayer.start();
        }
    }

    @Override
    public void onBackPressed() {
        // The default onBackPressed finishes the activity; stop() then ends the progress timer and
        // a playing player.
        super.onBackPressed();
        this.stop();
    }

    @Override
    public void onClick(View v) {

        // Ids are looked up by name on every click, and the three checks are separate ifs that
        // compare against those looked-up values.
        int defaultVideoId = ResourceIdByName.getResourseIdByName(this.getPackageName(), "id",
                "default_video");

        if (v.getId() == defaultVideoId) {
            // PLAYING and PAUSE both call pause(), which toggles between the two; STOP starts over
            // through replay().
            switch (state) {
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
        int dialogButtonOk = ResourceIdByName.getResourseIdByName(this.getPackageName(), "id",
                "dialog_button_ok");
        if (v.getId() == dialogButtonOk) {
            stop();
            finish();
        }

        int myVideoLayoutId = ResourceIdByName.getResourseIdByName(this.getPackageName(), "id",
                "my_video_layout");

        if (v.getId() == myVideoLayoutId) {

            this.onBackPressed();

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // In landscape the OK button is hidden; in portrait it is shown only when the launching
        // Intent asked for it, and otherwise its visibility stays as it was.
        if (isScreenChange()) {
            okBtn.setVisibility(View.GONE);
        } else {
            boolean isShowOkBtn = this.getIntent().getBooleanExtra("isShowOkBtn", false);
            if (isShowOkBtn) {

                okBtn = (Button) this.findViewById(ResourceIdByName.getResourseIdByName(
                        this.getPackageName(), "id", "dialog_button_ok"));
                okBtn.setVisibility(View.VISIBLE);
                okBtn.setOnClickListener(this);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 获取资源id
        int layoutId = ResourceIdByName.getResourseIdByName(this.getPackageName(), "layout",
                "cysavan_activity_video");
        // 设置布局文件
        setContentView(layoutId);
        // 更新activity状态
        MyVideoActivity.isActive = true;
        // 获取视图
        mVideoView = (VideoView) this.findViewById(ResourceIdByName.getResourseIdByName(
                this.getPackageName(), "id", "my_video"));
        default_video = (ImageView) this.findViewById(ResourceIdByName.getResourseIdByName(
                this.getPackageName(), "id", "default_video"));
        btn_play = (ImageView) this.findViewById(ResourceIdByName.getResourseIdByName(
                this.getPackageName(), "id", "btn_play"));
        btn_replay = (ImageView) this.findViewById(ResourceIdByName.getResourseIdByName(
                this.getPackageName(), "id", "btn_replay"));
        okBtn = (Button) this.findViewById(ResourceIdByName.getResourseIdByName(
                this.getPackageName(), "id", "dialog_button_ok"));

        // 获得屏幕宽高
        WindowManager wm = this.getWindowManager();

        // Screen size is taken once here, in the orientation current at creation.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        // 如果是横屏不标注按钮，否则标注按钮
        if (!this.isScreenChange()) {
            boolean isShowOkBtn = this.getIntent().getBooleanExtra("isShowOkBtn", false);
            if (isShowOkBtn) {
                okBtn.setVisibility(View.VISIBLE);
                okBtn.setOnClickListener(this);
            }
        }

        // 获取传过来的视频参数
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // The url extra takes precedence: palyVideoWithUrl sets only url, and palyVideo sets only
        // videoId and videoSource.
        if (url != null) {
            this.setVideoUrl(url);

        } else {
            String source = intent.getStringExtra("videoSource");
            String id = intent.getStringExtra("videoId");
            setVideo(id, source);
        }

        View videoLayoutView = this.findViewById(ResourceIdByName.getResourseIdByName(
                this.getPackageName(), "id", "my_video_layout"));
        videoLayoutView.setOnClickListener(this);
        // 初始化监听事件
        initListener();

    }

    @Override
    protected void onPause() {
        // pause() only pauses a player that is playing, so this does nothing before onPrepared or
        // after playback has completed.
        super.onPause();
        // 暂停 (pause() toggles, so a video the user paused stays paused)
        if (state != VideoState.PAUSE) {
            this.pause();
        }
    }

    @Override
    protected void onRestart() {
        // 跳转界面，resume前执行
        super.onRestart();
        // The branch runs only while the static isActive flag is false, and that flag is shared by
        // all instances of the class.
        if (!MyVideoActivity.isActive) {
            // 根据activity状态修改视图
            okBtn.setVisibility(View.GONE);

            // 如果是横屏不标注按钮，否则标注按钮
            if (!this.isScreenChange()) {
                boolean isShowOkBtn = this.getIntent().getBooleanExtra("isShowOkBtn", false);
                if (isShowOkBtn) {
                    okBtn.setVisibility(View.VISIBLE);
                    okBtn.setOnClickListener(this);
                }
            }

            // Stretches the placeholder back to fill its parent, replacing the aspect-ratio size
            // that PreparedListener set.
            LayoutParams layoutParams = (LayoutParams) default_video.getLayoutParams();

            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            default_video.setLayoutParams(layoutParams);
            default_video.postInvalidate();

        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // 更新activity状态
        if (!MyVideoActivity.isActive) {
            // Resets the placeholder to full size with its default drawable and no click listener;
            // PreparedListener restores the sizing and the listener once the reloaded video is
            // prepared.
            MyVideoActivity.isActive = true;
            // 根据activity状态修改视图
            LayoutParams layoutParams = (LayoutParams) default_video.getLayoutParams();

            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            default_video.setLayoutParams(layoutParams);
            default_video.setOnClickListener(null);
            int defaultVideoImgId = ResourceIdByName.getResourseIdByName(this.getPackageName(),
                    "drawable", "default_video");
            default_video.setImageResource(defaultVideoImgId);
            default_video.postInvalidate();

            this.play();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * 暂停.
     */
    protected void pause() {

        // Works as a toggle: from PAUSE it resumes; otherwise it pauses only a player that is
        // playing, so a STOP state or a player not yet prepared is left alone.
        if (state == VideoState.PAUSE) {
            state = VideoState.PLAYING;
            btn_play.setVisibility(View.GONE);
            mMediaPlayer.start();
        } else {
            if (mVideoView != null && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                state = VideoState.PAUSE;
                mMediaPlayer.pause();
                btn_play.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 播放.
     */
    protected void play() {
        // With no URI, for example while VideoLoadThread is still resolving one, nothing happens.
        if (mUri != null) {
            btn_play.setVisibility(View.GONE);
            mVideoView.setVideoURI(mUri);
            Log.i(TAG, "开始播放");
            mVideoView.start();

            btn_play.setEnabled(false);
            mTimer = new Timer();
            mTimerTask = new ProgressTask(this);
            // ProgressTask runs every 10 ms on the Timer's own thread, not the main thread, and
            // only reads the player.
            mTimer.schedule(mTimerTask, 0, 10);
        }

    }

    /**
     * 重现播放.
     */
    protected void replay() {
        // After completion the player is not playing, so the else branch calls start(), which
        // plays from the beginning; a player that is still playing is sought back to 0 instead.
        btn_replay.setVisibility(View.GONE);
        state = VideoState.PLAYING;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(0);
        } else {
            btn_play.setVisibility(View.GONE);
            mMediaPlayer.start();
        }
    }

    /**
     * 获取视频地址.
     * 
     * @param id
     *            视频id ;
     */
    public void setVideo(String id, String source) {

        // With source "url" the id itself is the address; any other source, null included, is
        // resolved off the main thread and returned through mHandler.
        if ("url".equals(source)) {
            setVideoUrl(id);
        } else {
            VideoLoadThread videoLoadThread = new VideoLoadThread(this, source, id);
            videoLoadThread.start();
        }

    }

    /**
     * 停止.
     */
    protected void stop() {
        // The progress timer ends in any state. Only a playing player is stopped; a paused player
        // keeps its state.
        stopTimer();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            btn_play.setEnabled(true);
            state = VideoState.STOP;
        }
    }

}
