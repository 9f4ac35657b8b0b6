/*
 * Runs an AR scanning screen. The HSAR tracker reports recognised targets, and each target's JSON
 * file decides whether it carries content. Content is shown first as a loading widget described by
 * the theme's loading.json, then as video player widgets attached to the same tracked result once
 * loading finishes. One AR_STATE field gates which callbacks act; UI callbacks, tracker and
 * recognition callbacks and timer tasks all write it. A tap with enough feature points starts
 * AutoReco, and setStateToNormal clears everything and schedules the return to EXPLORE.
 */
package com.bradelix.out;

import HSAR.HSARToolkit;
import HSAR.STATUS;
import HSAR.TrackableResult;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.aranimation.ARState;
import com.bradelix.arwidget.ARVideoPlayer;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.Contents;
import com.bradelix.data.Items;
import com.bradelix.out.ARLoadingWidget.OnLoadingEventListener;
import com.bradelix.out.BaseWidgetCreator.OnTrackableResultListener;
import com.bradelix.out.RecoSuccessWidget.OnRecoSuccessEventListener;
import com.bradelix.reco.AutoReco;
import com.bradelix.reco.AutoReco.OnRecoSuccessListener;
import com.bradelix.out.reco.SyncInstance;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.out.util.FilePath;
import com.bradelix.utils.FileUtils;
import com.bradelix.out.util.MyToast;
import com.bradelix.out.util.ResourceIdByName;
import com.bradelix.utils.SoundManager;
import com.bradelix.pub.HSARActivity;
import com.bradelix.widget.Widget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hands itself as listener to the toolkit, the BaseWidgetCreator, AutoReco and every loading
 * widget, so the callbacks below arrive through those objects.
 */
public class ExploreARActivity extends HSARActivity implements HSARToolkit.OnCreatePreviewListener,OnClickListener,AnimationListener,OnLoadingEventListener,OnTrackableResultListener,OnRecoSuccessEventListener,OnRecoSuccessListener {
	/**
	 * Only EXPLORE, SEARCHING, RECOFINISH, DETECT, VIDEOPLAYING, FAILED and SHARE are ever
	 * compared; LOADING and FINISHED are set so that those comparisons fail.
	 */
	public static enum AR_STATE{
		EXPLORE,DETECT,LOADING,SEARCHING,RECOFINISH,VIDEOPLAYING,FAILED,CHANGE,FINISHED,SHARE
	}
	/**
	 * Starts null, so no tracker result or tap is acted on until a timer (onResume's, or the
	 * one-second task in setStateToNormal) sets EXPLORE.
	 */
	AR_STATE state;
    private HSARToolkit hsarToolkit;
    private RelativeLayout mainLayout;
    private FeaturePointsView mFeaturePointsView;
    private MediaPlayer mMediaPlayer;
    private ARVideoPlayer arVideoPlayer;
    private String videoID;
    private String videoSource;
    /**
     * ID of the last target acted on. setStateToNormal clears it, and its timer task reads it to
     * see whether a new target arrived meanwhile; it also names the debug snapshot file.
     */
    private String preTargetID; 
    private String preGroupID;  
    /**
     * Last ID seen in the local_temp group, so repeated reports of the same temporary target are
     * ignored until a different one appears.
     */
    private String preTempTargetID;
    private View bgImgV; 
    private View blackCover;
    /**
     * Intent extra; when present, loadKey restricts tracking to that single image.
     */
    private String specifyId=null;
    private String arBgImgUrl;
    private Animation toSmallScaleAnimation, moveUpAnimation, moveDownAnimation;
    /**
     * Items parsed from the current target's JSON. Null means the target has no content or its
     * JSON failed to parse.
     */
    private List<Items> arResultList;
    /**
     * The tracked result that loading and video widgets are added to; setStateToNormal drops it.
     */
    private TrackableResult trackableResult;
    private AutoReco autoReco;    
    /**
     * Holds only the timer created in onResume, which onDestroy cancels.
     */
    private Timer messageTimer;

    SoundManager soundManager;

    /**
     * A tap starts recognition only when the frame has at least this many feature points, e.g. 149
     * ignores the tap and 150 starts it.
     */
    private final int minFeaturePoint = 150;
    /**
     * What-codes for mHandler.
     */
    private final int SetState2EXPLORE = 1;
    private final int ShowToast = 2;
    private final int RefreshListData = 3;
    /**
     * Views are resolved by resource name, so the layout must be named layout_explore_ar_loading
     * and contain featurePointsView1, bg_img and blackcover; the inflated tree is then added with
     * addChildView.
     */
    private void findViewsById(){
    	int res = ResourceIdByName.getResourseIdByName(getPackageName(), "layout", "layout_explore_ar_loading");
        int featurePointsViewId = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "featurePointsView1");
        int bgImgViewId = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "bg_img");
        int maskViewId = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "blackcover");

        mainLayout = (RelativeLayout) LayoutInflater.from(this).inflate(res, null);
        mFeaturePointsView = (FeaturePointsView) mainLayout.findViewById(featurePointsViewId);
        bgImgV = mainLayout.findViewById(bgImgViewId);
        blackCover = mainLayout.findViewById(maskViewId);
        addChildView(mainLayout);        
	}
	
	private void initListener(){
        int backBtnId = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "back_btn"); 
        findViewById(backBtnId).setOnClickListener(this);
        bgImgV.setOnClickListener(this);
	}
	
	/**
	 * Sets up the shared toolkit: user ID, a BaseWidgetCreator bound to this activity, non-editor
	 * mode and frame updates. It then resets the target restriction, narrows it to specifyId if
	 * given, and starts the tracker. Exceptions are only printed, and AutoReco is created
	 * afterwards regardless.
	 */
	private void initValue(){
        soundManager = new SoundManager(this);
        try{
            hsarToolkit = super.getHSARToolkit();            
            hsarToolkit.userID = SnappPlugin.USERID_VALUE;
            hsarToolkit.mState.mWidgetCreator = new BaseWidgetCreator(ExploreARActivity.this);
            hsarToolkit.isEditor = false;
            hsarToolkit.isUpdateFrame = true;
            hsarToolkit.setOnCreatePreviewListener(this);
            // Null lifts any earlier restriction, so all loaded targets are tracked unless loadKey
            // narrows it on the next line.
            hsarToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);
            if (specifyId != null) {
                loadKey(specifyId);
            }
            hsarToolkit.mImageTracker.startTracker();
        }catch(Exception e){
        	e.printStackTrace();
        }

        initAutoReco();
        System.out.println("memory explore start");
        hsarToolkit.instance().printMemory();
	}
	/**
	 * Views must exist before initValue and initListener, which use bgImgV and the back button
	 * inside the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		specifyId = getIntent().getStringExtra("specifyId");
		arBgImgUrl = getIntent().getStringExtra("arBgImgUrl");

		findViewsById();
		initValue();
		initListener();
	}	
	
	/**
	 * Listeners are detached and the target restriction lifted before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		removeListener();
		try{
			if(messageTimer!=null)
				messageTimer.cancel();
		}catch(Exception ex){}
		super.onDestroy();
	}
	
	@Override
	public void onPreviewInitial() {
	}

	/**
	 * While a video plays, back returns to scanning through setStateToNormal instead of leaving
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		if(state == AR_STATE.VIDEOPLAYING && arVideoPlayer!=null){
			setStateToNormal();
			
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Re-applies the same target restriction as initValue each time the preview is created.
	 */
	@Override
	public void onCreatePreview() {
		HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);
	      if (specifyId != null) {
	          loadKey(specifyId); 
	      }
	}
	/**
	 * Unloads tracker targets, removes every widget, then deletes the temporary recognition
	 * directory.
	 */
	private void clearReco(){
		hsarToolkit.mImageTracker.unloadTargetsFromDirWrapper("", 0);
		// The camera worker changes the tracked targets under frameLock; so does this.
		hsarToolkit.frameLock.lock();
		hsarToolkit.mState.removeAllWidgets();
		hsarToolkit.frameLock.unlock();
		deleteDirectory(FilePath.oppoar_reco_temp);
	}
	/**
	 * Fades v from opaque to transparent over duration ms and keeps it hidden afterwards. Any fade
	 * still running is cancelled first; a null view or negative duration does nothing.
	 */
	private void setHideAnimation(View v, int duration) {
	      if(v != null && duration >= 0) {
	          if(mHideAnimation != null) {
	              mHideAnimation.cancel();
	          }
	          mHideAnimation = new AlphaAnimation(1, 0);
	          mHideAnimation.setDuration(duration);
	          mHideAnimation.setFillAfter(true);
	          v.startAnimation(mHideAnimation);
	      }
	  }
	    private AlphaAnimation mHideAnimation = null;
	    /**
	     * 
	     * @param content 消息内容
	     */
	private void showMessage(String content){
		// Goes through mHandler, which is created with the activity on the main thread, so tracker
		// and loading callbacks can raise a toast.
		mHandler.sendMessage(getMessage(ShowToast,content));
	}
	/**
	 * Builds a handler message with the given what and obj.
	 */
	public Message getMessage(int MsgID, Object obj) {
	    Message msg = new Message();
	    msg.what = MsgID;
	    msg.obj = obj;
	    return msg;
	}
	/**
	 * ShowToast expects a String in obj; RefreshListData plays the beep and vibration sent when
	 * video loading finishes.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
            switch (msg.what) {
            case SetState2EXPLORE:
            	state = AR_STATE.EXPLORE;
                System.out.println("1234567 = = > " + state);
                break;
            case ShowToast:
            	String content = (String) msg.obj;
            	MyToast.showMiddle(ExploreARActivity.this, content);
                break;
            case RefreshListData:
            	soundManager.playBeepSoundAndVibrate();
                break;
            }
	    }
	};
	
	/**
	 * Tapping the background image hides it and restarts the tracker. The back button is matched
	 * by the id looked up by name on each click.
	 */
	@Override
	public void onClick(View v) {
		int res = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "back_btn");
		super.onClick(v);
		if (v == bgImgV) {
			bgImgV.setVisibility(View.GONE);
			toSmallAnimation();
			hsarToolkit.mImageTracker.startTracker();
	    } else if (v.getId() == res) {
	    	onBackPressed();
	    }
	}

	/**
	 * Unless leaving for sharing, the scan is reset and state set to FINISHED. That holds only
	 * until the reset's one-second timer sets EXPLORE.
	 */
	@Override
	protected void onPause() {
		if(state != AR_STATE.SHARE){
			setStateToNormal();
			state = AR_STATE.FINISHED;
		}
		super.onPause();
	}
	
	/**
	 * Once a target has been recognised and a frame copy exists, the NV21 frame is written as a
	 * quality-100 JPEG named group_target in the log directory, which is created first if needed.
	 */
	@Override
	protected void saveDebugLog(){
		super.saveDebugLog();
		if(preTargetID!=null && hsarToolkit.videoFrameBufferCopy != null) {  
			try {
				ByteBuffer image  = HSARToolkit.videoFrameBufferCopy;
				YuvImage yuvimage = new YuvImage(  
				        image.array(),//待压缩的图片  
				        ImageFormat.NV21,  
				        hsarToolkit.frameWidth,  
				        hsarToolkit.frameHeight,  
		                null); 
				File logFile = new File(FilePath.oppoar_reco_+"log",preGroupID + "_" + preTargetID);
				File logDir = new File(FilePath.oppoar_reco_+"log");
				if(!logDir.exists())
					logDir.mkdir();
				FileOutputStream outputStream = new FileOutputStream(logFile);		
				yuvimage.compressToJpeg(new Rect(0,0,hsarToolkit.frameWidth,hsarToolkit.frameHeight), 100, outputStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Key and JSON files count only as a complete pair, checked public first and then the user's
	 * copy. Only when neither pair exists is SyncInstance asked to load the instance. Either way
	 * tracking is then limited to keyName plus .jpg, e.g. key abc tracks only abc.jpg.
	 */
	void loadKey(String keyName){
    	String publicKeyFilePath = FilePath.getPublicKeyFilePath(keyName);
    	String publicJsonFilePath = FilePath.getPublicJsonFilePath(keyName);
    	String userKeyFilePath = FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, keyName);
    	String userJsonFilePath = FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, keyName);
        if(!(new File(publicKeyFilePath).exists() && new File(publicJsonFilePath).exists())){
        	if(!(new File(userKeyFilePath).exists() && new File(userJsonFilePath).exists())){
                SyncInstance syncInstance = new SyncInstance(this);
                syncInstance.loadInstanceByImageID(keyName);
        	}
        }

        HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(new String[]{keyName + ".jpg"}); //加载识别  
	}	
	/**
	 * Returns null or an empty list to add nothing, or a list holding one loading widget. Targets
	 * in the local_temp group pass only when their ID changed; other IDs starting with temp are
	 * dropped. Acts only in EXPLORE, SEARCHING or RECOFINISH. It stops if the JSON failed, if a
	 * search already found content, or if RECOFINISH or EXPLORE found none.
	 */
	@Override
	public List<ARWidget> onARTrackableResult(TrackableResult tsResult) {
		List<ARWidget> widgets = null;
		if(tsResult.targetGroup.equals("local_temp")){
			if(tsResult.targetID.equals(preTempTargetID))
				return widgets;
			preTempTargetID = tsResult.targetID;
		}else if(tsResult.targetID.startsWith("temp")){
			return widgets;
		}
		if(state == AR_STATE.EXPLORE || state == AR_STATE.SEARCHING || state == AR_STATE.RECOFINISH){
			getARResultListFromTrackableResult(tsResult);
			// The JSON reader sets FAILED on a parse error, so state is checked again after the
			// call.
			if(state == AR_STATE.FAILED){
				setStateToNormal();
				return widgets;
			}
			if(state == AR_STATE.SEARCHING && arResultList != null)
				return widgets;
			if(state == AR_STATE.RECOFINISH && arResultList == null)
				return widgets;
			// After a finished recognition, the previous result's widgets are removed to make room
			// for this one.
			if(state == AR_STATE.RECOFINISH && trackableResult != null){
				hsarToolkit.mState.removeAllWidgets();
			}
			if(state == AR_STATE.EXPLORE && arResultList == null)
				return widgets;
			 //识别到  
			preTargetID = tsResult.targetID; 
			preGroupID = tsResult.targetGroup;
			
			// Outside a search, DETECT is entered and tracking is narrowed to a prefixed form of
			// this target's ID.
			if (state!=AR_STATE.SEARCHING){
				state = AR_STATE.DETECT;
				System.out.println("1234567 = = = " + state);
				HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(new String[]{"@cysavan_"+tsResult.targetID});
			}		
			widgets = new ArrayList<ARWidget>();
			trackableResult = tsResult;
			// Feature points stop updating while content loads; setStateToNormal resumes them.
			mFeaturePointsView.pause();	
		
		    //loading.json
			String jsonstr = FileUtils.readSdcardFile(FilePath.oppoar_theme_+"loading/loading.json");
			Log.e("explore", "jsonstr1="+jsonstr);
			Contents content= new Contents();
			try {
				content = JSON.parseObject(jsonstr, Contents.class);
				Log.e("explore", "content1="+content.toString());
				
				ARLoadingWidget loadingWidget;
				// The "type" field in loading.json names a class in com.bradelix.out. It needs a
				// no-argument constructor and must extend ARLoadingWidget, otherwise the catch
				// below shows a toast.
				loadingWidget = (ARLoadingWidget) Class.forName("com.bradelix.out."+content.getType()).newInstance();
				loadingWidget.pose = content.getProperty().getArState();
				loadingWidget.audioPath = content.getProperty().getAudioPath();
				loadingWidget.updateTrackableResult(trackableResult);
				loadingWidget.setmOnLoadingEventListener(this);
				loadingWidget.arViewItems = content.getProperty().getSubviews();
				// The first Contents entry of the chosen item supplies the video ID, source,
				// property and local data.
				int i = chooseContentIndex();
				// No content: outside a search the scan is reset and null returned; during a
				// search the loading widget is still added, with delayFrameNumber -1.
				if(arResultList==null){
					System.out.println("1234567 = = null");
					if (state!=AR_STATE.SEARCHING){
						setStateToNormal();
						return null;
					}else{
						loadingWidget.delayFrameNumber = -1; //等待页直接消失
					}
				}else{
					noSuccess=false;
					state = AR_STATE.LOADING;
					Contents resultContent = arResultList.get(i).getContents().get(0); 
					loadingWidget.property = resultContent.getProperty();
					loadingWidget.videoID = resultContent.getData().getId();
					loadingWidget.source = resultContent.getData().getSource();
					loadingWidget.localURL = resultContent.getLocalData();
					videoID = resultContent.getData().getId();
				    videoSource = resultContent.getData().getSource();
				    // A video already cached as source_id.mp4 under temp sets delayFrameNumber to
				    // 30, e.g. source s1 and id 42 look for s1_42.mp4.
				    File videoFile = new File(FilePath.oppoar_video_+"temp/"+videoSource+"_"+videoID+".mp4");
				    if(videoFile.exists())
				    	loadingWidget.delayFrameNumber = 30;

				}
				loadingWidget.isLocal = isLocal;
				widgets.add(loadingWidget);
			} catch (Exception e) {
				showMessage("error: loading.json parse error1");
				e.printStackTrace();
				if (state!=AR_STATE.SEARCHING){
					setStateToNormal();
				}
			}
		}
		return widgets;
	}

	/**
	 * Loads to_small_scale once and reuses it, setting fill-after false and this activity as
	 * listener on each call.
	 */
	private void toSmallAnimation() {
		if (toSmallScaleAnimation == null) {
			toSmallScaleAnimation = AnimationUtils.loadAnimation(this,
					ResourceIdByName.getResourseIdByName(getPackageName(), "anim", "to_small_scale"));
	    }
		toSmallScaleAnimation.setFillAfter(false);
		toSmallScaleAnimation.setAnimationListener(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (moveUpAnimation == animation) {
		} else if (moveDownAnimation == animation) {
		} else if (toSmallScaleAnimation == animation) {
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}


    /**
     * Copies fromFile over toFile in 4096-byte chunks. Returns 0 on success and -1 on any
     * exception, e.g. a missing source.
     */
    public int CopySdcardFile(String fromFile, String toFile) {

        try {
            File f=new File(fromFile);
            File f2=new File(toFile);
            InputStream fosfrom = new FileInputStream(f);
            OutputStream fosto = new FileOutputStream(f2);
            byte bt[] = new byte[1024*4];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }
	/**
	 * Success sets RECOFINISH before the reset. That state lasts only until the reset's one-second
	 * timer, unless a target is found first.
	 */
	@Override
	public void onRecoSuccess(boolean flag) {
		
		if(flag){
			state = AR_STATE.RECOFINISH;
		}
		setStateToNormal();
	}

	/**
	 * Acts only in DETECT or SEARCHING. Builds the same loading widget as onARTrackableResult,
	 * without the cached-video check, and adds it to the stored trackableResult. The widget at
	 * index 0 is removed even when building failed, so trackableResult must be set.
	 */
	@Override
	public void onRecoSuccessFinished() {
		if(state == AR_STATE.DETECT || state==AR_STATE.SEARCHING){
			//loading.json
			String jsonstr = FileUtils.readSdcardFile(FilePath.oppoar_theme_+"loading/loading.json");
			Log.e("explore", "jsonstr2="+jsonstr);
			Contents content= new Contents();
			try {
				content = JSON.parseObject(jsonstr, Contents.class);
				Log.e("explore", "content2="+content.toString());
				ARLoadingWidget loadingWidget;
				loadingWidget = (ARLoadingWidget) Class.forName("com.bradelix.out."+content.getType()).newInstance();
				loadingWidget.pose = content.getProperty().getArState();
				loadingWidget.audioPath = content.getProperty().getAudioPath();
				loadingWidget.updateTrackableResult(trackableResult);
				loadingWidget.setmOnLoadingEventListener(this);
				loadingWidget.arViewItems = content.getProperty().getSubviews();
				int i = chooseContentIndex();
				if(arResultList==null){
					if (state!=AR_STATE.SEARCHING){
						setStateToNormal();
					return;}
					else{
						loadingWidget.delayFrameNumber = -1; //等待页直接消失
					}
				}else{
					state = AR_STATE.LOADING;
					Contents resultContent = arResultList.get(i).getContents().get(0); 
					loadingWidget.property = resultContent.getProperty();
					loadingWidget.videoID = resultContent.getData().getId();
					loadingWidget.source = resultContent.getData().getSource();
					loadingWidget.localURL = resultContent.getLocalData();
					videoID = resultContent.getData().getId();
					videoSource = resultContent.getData().getSource();
				}
				loadingWidget.isLocal = isLocal;
				trackableResult.addARWidget(loadingWidget);
			} catch (Exception e) {
				showMessage("error: loading.json parse error2");
				e.printStackTrace();
			}
			trackableResult.removeARWidgetAtIndex(0);
		}
	}
	
	/**
	 * Detaches the video player, clears targets and widgets, drops the tracked result, resumes
	 * feature points and clears preTargetID, then schedules the return to EXPLORE.
	 */
	void setStateToNormal() {
		if(arVideoPlayer != null){
			arVideoPlayer.setWidgetEventListener(null);
			arVideoPlayer = null;
		}
		clearReco();
		
		if(trackableResult!=null)
			trackableResult=null;
		
		if(mFeaturePointsView!=null)
			mFeaturePointsView.resume();
		// Cleared so the timer task below can tell whether a new target has been recognised during
		// the second.
		preTargetID = null;
		
		// This runs on the timer thread one second later. It puts state back to EXPLORE and lifts
		// the tracker's target restriction, unless a target has been found since (preTargetID is
		// set again) outside a search, whose own picture does not count. Any other state a caller
		// sets after this call lasts only until then.
		TimerTask messageTask = new TimerTask(){
			public void run() {
				if(preTargetID != null && state != ExploreARActivity.AR_STATE.SEARCHING)
					return;
				state = ExploreARActivity.AR_STATE.EXPLORE;
				System.out.println("1234567 = = > " + state);
				hsarToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);
            }
        };
    	// Each call makes its own Timer, so two resets within a second schedule two tasks.
    	Timer messageTimer = new Timer();
    	messageTimer.schedule(messageTask, 1000);
		System.out.println("1234567 = = > " + state);
	}

	/**
	 * Returning from sharing resumes VIDEOPLAYING. Otherwise FINISHED blocks tracker results and
	 * taps until a timer sets EXPLORE two seconds later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(state == AR_STATE.SHARE)
			state = AR_STATE.VIDEOPLAYING;
		else{
			state = AR_STATE.FINISHED;
			mFeaturePointsView.resume();
			
			TimerTask messageTask = new TimerTask(){
				public void run() {
					state = ExploreARActivity.AR_STATE.EXPLORE;
                }
            };
        	new Timer().schedule(messageTask, 2000);
			
		}
		// The black cover fades out over 1.5 seconds on every resume.
		setHideAnimation(blackCover, 1500);//淡出黑色遮罩
		
		
        // The task is empty; it gives onDestroy a live timer to cancel.
        TimerTask messageTask = new TimerTask(){
            public void run() {

            }
        };
    	messageTimer = new Timer();
    	messageTimer.schedule(messageTask, 15000);
	}

	/**
	 * Triggers the beep, then builds one ARVideoPlayer per Contents entry of the chosen item. Each
	 * class comes from com.bradelix.arwidget plus its type, and each player is added to
	 * trackableResult marked DETECTED; a failed entry only shows a toast. Needs arResultList and
	 * trackableResult set. arVideoPlayer ends as the last player built.
	 */
	@Override
	public void onLoadingFinished(VideoPlayerHelper videoPlayerHelper) {
		Message msg = new Message();
		msg.what = RefreshListData;
		msg.obj=arResultList;
		mHandler.sendMessage(msg);
		int i = chooseContentIndex();
		List<Contents> contents = arResultList.get(i).getContents();
		for(i=0; i<contents.size(); i++){
			Contents content = contents.get(i);
			try{
				arVideoPlayer = (ARVideoPlayer) Class.forName("com.bradelix.arwidget."+content.getType()).newInstance();
				arVideoPlayer.videoPlayerHelper = videoPlayerHelper;
				// Height over width in float, e.g. a 1280x720 video gives 720/1280 = 0.5625.
				arVideoPlayer.videoRatio = 1.0f*videoPlayerHelper.getVideoHeight()/videoPlayerHelper.getVideoWidth();
				arVideoPlayer.pose = new ARState(content.getProperty().getArState());
				arVideoPlayer.arViewItems = content.getProperty().getSubviews();
				arVideoPlayer.isEditor = false;
				arVideoPlayer.audioPath = content.getProperty().getAudioPath();
				arVideoPlayer.themeID = content.getProperty().getThemeID();
				arVideoPlayer.templateID = content.getProperty().getTemplateID();
				arVideoPlayer.updateTrackableResult(trackableResult);
				trackableResult.mStatus = STATUS.DETECTED;
				trackableResult.addARWidget(arVideoPlayer);
			}catch(Exception e){
				showMessage("error: ARVideoPlayer create error");
				e.printStackTrace();
			}
		}
		// With more than one widget present, the one at index 0 is removed, leaving the players.
		if(trackableResult.mARWidgetList.size()>1)
			trackableResult.removeARWidgetAtIndex(0);
		state = AR_STATE.VIDEOPLAYING;
	}

	@Override
	public void onLoadingPackagesEnd() {
	}

	@Override
	public void onLoadingPackagesStart() {
	}

	@Override
	public void onLoadingPackagesFail() {
	}

	/**
	 * The toast tells "no network" apart from other load failures, then the scan is reset.
	 */
	@Override
	public void onLoadingFailed(VideoPlayerHelper videoPlayerHelper) {
		if(AppCommonUtil.isNetworkAvailable(this))
        	showMessage("载入失败");
        else
        	showMessage("无网络");
		setStateToNormal();
	}
	
	/**
	 * Always consumes the event. On ACTION_DOWN, a touch inside a playing video is left to the
	 * player. In EXPLORE with at least minFeaturePoint features, it starts AutoReco, enters
	 * SEARCHING and pauses feature points; without a network it only shows a toast. Other states
	 * do nothing more.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(state == AR_STATE.VIDEOPLAYING || state == AR_STATE.EXPLORE || state == AR_STATE.RECOFINISH){
    		if(event.getAction()==MotionEvent.ACTION_DOWN){
            	if(state == AR_STATE.VIDEOPLAYING && arVideoPlayer!=null && arVideoPlayer.isTouchInSideWhenPlaying())
            		return true;
            	if(hsarToolkit.mState.mFeatures.featureCount >= minFeaturePoint){
            		if(state == AR_STATE.EXPLORE){
            			if(!AppCommonUtil.isNetworkAvailable(this)){
                        	showMessage("无网络");                			
                		}else{
                			autoReco.reco();
                			state = AR_STATE.SEARCHING;
                			mFeaturePointsView.pause();
                		}	
            		}
            	}
    		}
    	}
        return true;
	}

    //choose a index
    private int chooseContentIndex() {
       // contentIndex is private and never reassigned, so item 0 is always chosen.
       return contentIndex;
    }
    /**
     * String.valueOf logs a null message as "null"; the activity then finishes.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("AndAR EXCEPTION", String.valueOf(ex.getMessage()));
        finish();
    }
    /**
     * AutoReco receives the toolkit, and this activity receives its preview callbacks.
     */
    private void initAutoReco(){
    	autoReco = new AutoReco(this, hsarToolkit);
    	autoReco.setOnCreatePreviewListener(this);
	}
    /**
     * Takes a path rather than a name. True means a regular file existed and delete was called;
     * directories and missing paths give false.
     */
    @Override
    public boolean deleteFile(String filePath) {   
        File f = new File(filePath);   
        if (f.isFile() && f.exists()) {   
            f.delete();
            return true;   
        }   
        return false;   
    }  
    /**
     * Appends a separator if missing, then empties dir recursively, stopping at the first entry
     * that fails. Subdirectories are emptied but left in place, as is dir. A path that is not an
     * existing directory gives false.
     */
    public boolean deleteDirectory(String dir) {   
        if (!dir.endsWith(File.separator))   
            dir = dir + File.separator;   
        File dirFile = new File(dir);   
        // 如果dir对应的文件不存在，或者不是一个目录，则退出   
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {   
            return false;   
        }   
        boolean flag = true;   
        // 删除文件夹下的所有文件(包括子目录)   
        File[] files = dirFile.listFiles();   
        for (int i = 0; i < files.length; i++) {   
            // 删除子文件   
            if (files[i].isFile()) {   
                flag = deleteFile(files[i].getAbsolutePath());   
                if (!flag) break;   
            } // 删除子目录   
            else {   
                flag = deleteDirectory(files[i].getAbsolutePath());   
                if (!flag) break;   
            }   
        }   
        if (!flag) return false;   
        return true;   
    }
	/**
	 * Adds no plain widgets; this screen builds its widgets in onARTrackableResult.
	 */
	@Override
	public List<Widget> onTrackableResult(TrackableResult trackableResult) {
		return null;
	}
	/**
	 * The target group picks the JSON path: local_private uses the user path, local_public the
	 * public path, and anything else the temp path. Each is keyed by the ID without .jpg, e.g.
	 * abc.jpg becomes abc. A missing or empty file sets arResultList to null. Otherwise isLocal
	 * and the items array are read, and any parse error sets FAILED and null.
	 */
	private void getARResultListFromTrackableResult(TrackableResult tsResult){
		String jsonFileAdress;				
		if("local_private".equals(tsResult.targetGroup)){
			jsonFileAdress = FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE,tsResult.targetID.replace(".jpg", ""));
		}else if("local_public".equals(tsResult.targetGroup)){
			jsonFileAdress = FilePath.getPublicJsonFilePath(tsResult.targetID.replace(".jpg", ""));
		}else{
			jsonFileAdress = FilePath.getTempJsonFilePath(tsResult.targetID.replace(".jpg", ""));
		}
    	String jsonStr = null;
    	if(new File(jsonFileAdress).exists()){
    		jsonStr = FileUtils.readSdcardFile(jsonFileAdress);
    	}
    	if(jsonStr==null || "".equals(jsonStr)){//如果文件中为空,则是Explore
      		arResultList = null;   	
    	}else{//如果不为空
        	arResultList = new ArrayList<Items>();
    		try {
    			JSONObject json = JSON.parseObject(jsonStr);
    			String itemsJson =json.getString("items");
    			isLocal = json.getBoolean("isLocal"); //本地资源
    			arResultList = JSON.parseArray(itemsJson, Items.class);				
    		} catch (Exception e) {
    			state = AR_STATE.FAILED;
    			arResultList = null;
    			e.printStackTrace();
    		}
    	}    
	}

	/**
	 * Copied into each loading widget; only a target JSON's isLocal flag changes it.
	 */
	private boolean isLocal = true;
	private int contentIndex = 0;
	/**
	 * Undoes initListener and the toolkit hookups from initValue; onDestroy calls it.
	 */
	public void removeListener(){
        int backBtnId = ResourceIdByName.getResourseIdByName(getPackageName(), "id", "back_btn");         
        findViewById(backBtnId).setOnClickListener(null); 
        bgImgV.setOnClickListener(null);
        ((BaseWidgetCreator)hsarToolkit.mState.mWidgetCreator).setOnTrackableResultListener(null);
        hsarToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);	       
        hsarToolkit.setOnCreatePreviewListener(null);
	}
	/**
	 * Set false once a recognised target with content starts loading.
	 */
	private boolean noSuccess = true; 
}
