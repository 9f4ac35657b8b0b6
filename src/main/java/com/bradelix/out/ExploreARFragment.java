/*
 * Camera AR explore screen that moves through AR_STATE values to decide which tracker results to
 * accept. For an accepted target it reads that target's stored JSON, shows a loading widget, and
 * then replaces it with video player widgets. onCreate inflates the views and configures the
 * shared HSARToolkit, with a BaseWidgetCreator that routes tracker results into
 * onARTrackableResult. That method fills arResultList, narrows the tracker and returns a loading
 * widget; onLoadingFinished then attaches ARVideoPlayer widgets and enters VIDEOPLAYING.
 * setStateToNormal clears widgets and temp reco files, restarts the scan-line animation, and uses
 * a Timer to return to EXPLORE. The state field is shared by UI callbacks, tracker callbacks and
 * Timer threads, and OnDistinguish receives the success, lost, click and failure events.
 */
package com.bradelix.out;

import HSAR.HSARToolkit;
import HSAR.HSARToolkit.OnCreatePreviewListener;
import HSAR.STATUS;
import HSAR.TrackableResult;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.aranimation.ARState;
import com.bradelix.arview.ARView;
import com.bradelix.arwidget.ARVideoPlayer;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.arwidget.ARUrlWidget;
import com.bradelix.arwidget.ARWidget.OnWidgetEventListener;
import com.bradelix.data.Contents;
import com.bradelix.data.Items;
import com.bradelix.data.RecoData;
import com.bradelix.out.ARLoadingWidget.OnGetUrlListener;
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
import com.bradelix.utils.SystemOut;
import com.bradelix.pub.HSARFragment;
import com.bradelix.widget.Widget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object serves as the listener for preview creation, clicks, animations, widget events,
 * loading-widget URL and loading events, tracker results and cloud recognition. Most of these
 * callbacks read or write the shared state field.
 */
public class ExploreARFragment extends HSARFragment implements OnCreatePreviewListener,OnClickListener,
AnimationListener, OnWidgetEventListener, OnGetUrlListener,OnLoadingEventListener,OnTrackableResultListener,
OnRecoSuccessEventListener,OnRecoSuccessListener {
	/**
	 * onARTrackableResult accepts results only in EXPLORE, SEARCHING and RECOFINISH. DETECT,
	 * LOADING, VIDEOPLAYING and FINISHED keep new targets out until setStateToNormal or a timer
	 * moves the state back to EXPLORE.
	 */
	public enum AR_STATE {
		EXPLORE,					
		DETECT,					
		LOADING,					
		SEARCHING,					
		RECOFINISH,					
		VIDEOPLAYING,					
		FAILED,					
		CHANGE,					
		FINISHED,					
		SHARE,					
	};
	/**
	 * Type of the first content of the chosen item; onGetUrlSucess passes it into RecoData.
	 */
	public String recoType;
	/**
	 * When non-null, loadKey narrows the tracker to this image ID in initValue and again on each
	 * onCreatePreview.
	 */
	private String specifyId = null;
	/**
	 * Static so that the static showOpenGLScan can reach it. It is set in initValue and nulled in
	 * removeListener, and the reco control methods do nothing while it is null.
	 */
	private static HSARToolkit hsarToolkit;

	private String arBgImgUrl;
	private List<Items> arResultList;
	/**
	 * Feature-count threshold that onTouchEvent compares with
	 * hsarToolkit.mState.mFeatures.featureCount.
	 */
	private final int minFeaturePoint = 150;
	/**
	 * Last value given to showOpenGLScan; it is kept even when no toolkit exists yet.
	 */
	private static boolean mShowScan = false;
	private ImageButton reco;

	private ARVideoPlayer arVideoPlayer;
	private TrackableResult trackableResult;
	private RecoData mRecoData;
	/**
	 * preTargetID and preGroupID name the last accepted target; saveDebugLog uses them for the
	 * file name, and setStateToNormal's timer checks preTargetID. preTempTargetID stops the same
	 * local_temp target from being handled twice in a row.
	 */
	private String preTargetID, preGroupID, preTempTargetID;

	private FrameLayout frame;
	private ImageView line;
	private FeaturePointsView mFeaturePointsView;
	/**
	 * When false, onARTrackableResult hands widget creation to OnDistinguish after entering
	 * LOADING.
	 */
	private boolean defualtAREffec = true;



	private String videoID,videoSource;

	/**
	 * Loading widget built by the latest onARTrackableResult call; this fragment is its URL,
	 * loading and widget event listener.
	 */
	private ARLoadingWidget mWidget;

	private RelativeLayout mainLayout;
	/**
	 * Message codes for mHandler. Handler() binds to the looper of the thread that creates the
	 * fragment, so tracker and timer threads can post UI work through it.
	 */
	private final int SetState2EXPLORE = 1;
	private final int ShowToast = 2;
	private final int RefreshListData = 3;
	private final int RefreshImg = 4;
	private final int ShowMoveAnimation = 5;
	private final int HideMoveAnimation = 6;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SetState2EXPLORE:
				state = AR_STATE.EXPLORE;
				break;
			case ShowToast:
				String str = (String) msg.obj;
				MyToast.showMiddle(getActivity(), str);
				break;
			case RefreshListData:
				// msg.obj carries arResultList but is not read; this message only plays the beep
				// and vibration.
				soundManager.playBeepSoundAndVibrate();
				break;
			case RefreshImg:
				initImage();
				break;
			case ShowMoveAnimation:
				moveDownAnimation();
				break;
			case HideMoveAnimation:
				hideMoveAnimation();
				break;
			}
		};
	};
	/**
	 * Copied from the JSON "isLocal" flag into each loading widget.
	 */
	private boolean isLocal = true;


	/**
	 * chooseContentIndex returns this; nothing in this class changes it from 0, so the first item
	 * of arResultList is always the one used.
	 */
	private int contentIndex = 0;
	private Contents recoContent;
	private int chooseContentIndex(){
		return contentIndex;
	}
	/**
	 * Created in initValue; used by the RefreshListData message.
	 */
	SoundManager soundManager = null;

	// 扫描效果的起止颜色
	private float[] startColor = {1.0f, 0.0f, 0.0f};
	private float[] endColor = {0.0f, 1.0f, 0.0f};

	/**
	 * isReco decides whether initValue starts the tracker and whether cloudReco does anything.
	 */
	public ExploreARFragment(boolean isReco) {
		this.isReco = isReco;
	}

	/**
	 * Empties the public key and JSON caches. Afterwards loadKey finds no public pair and falls
	 * back to the private pair or to SyncInstance.
	 */
	public static void clearCache() {
		FileUtils.deleteAllFile(FilePath.getPublicKeyPath());
		FileUtils.deleteAllFile(FilePath.getPublicJsonPath());
	}

	/**
	 * Unloads the tracker's targets, removes every widget, and empties the temp reco directory;
	 * setStateToNormal calls it on every reset.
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
	 * Measuring with UNSPECIFIED specs lets the view take the size it asks for. The view is laid
	 * out at the origin, and its drawing cache is returned as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view){
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();			
		return bitmap;
	} 
	/**
	 * Draws the view at its current layout into a new ARGB_8888 bitmap of the given size, clipped
	 * to that size; initImage uses 580 x 200.
	 */
	public static Bitmap convertViewToBitmap(View view,int bitmapWidth,int bitmapHeight){  
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);  
		view.draw(new Canvas(bitmap));  
		return bitmap;  
	} 

	/**
	 * Makes the scan frame a square of 4/5 of the display width using integer math; for example, a
	 * width of 1080 gives 1080*4/5 = 864 px per side.
	 */
	private void drawFrame(){
		WindowManager wm = this.getActivity().getWindowManager();  
		int width = wm.getDefaultDisplay().getWidth();
		int frame_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(),"id", "frame");
		frame = (FrameLayout) mainLayout.findViewById(frame_id);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();

		params.width = width*4/5;
		params.height = width*4/5;
		frame.setLayoutParams(params);

		int line_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(),"id", "line");
		line = (ImageView) mainLayout.findViewById(line_id);
	}

	private ImageView focusImg;
	/**
	 * Every ID is looked up by resource name at runtime through ResourceIdByName. drawFrame must
	 * run after mainLayout is inflated, and this method must run before initListener, which uses
	 * mainLayout, bgImgV and reco.
	 */
	private void findViewsById() {
		int layout_explore_ar_loading = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "layout", "layout_explore_ar_loading");
		mainLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(layout_explore_ar_loading, null);
		int featurePointsView = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "featurePointsView1");
		mFeaturePointsView = (FeaturePointsView) mainLayout.findViewById(featurePointsView);

		int top_border = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "top_border");
		topB = mainLayout.findViewById(top_border);
		int bottom_border = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "bottom_border");
		bottomB = mainLayout.findViewById(bottom_border);
		int left_border = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "left_border");
		leftB = mainLayout.findViewById(left_border);
		int right_border = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "right_border");
		rightB = mainLayout.findViewById(right_border);

		int reco_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "reco");
		reco = (ImageButton) mainLayout.findViewById(reco_id);
		int ar_url_layout_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "ar_url_layout");
		arUrlImgLayout = mainLayout.findViewById(ar_url_layout_id);
		int ar_url_img_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "ar_url_img");
		arUrlImgView = mainLayout.findViewById(ar_url_img_id);
	 	int bgImgV_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "bg_img");
		bgImgV = mainLayout.findViewById(bgImgV_id);
		int blackCover_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "blackcover");
		blackCover = mainLayout.findViewById(blackCover_id);
		int focus_img_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "focus_img");
		focusImg = (ImageView) mainLayout.findViewById(focus_img_id);
		drawFrame();

		addChildView(mainLayout);
	}

	/**
	 * The target group chooses the JSON location: local_private uses the user path, local_public
	 * uses the public path, and any other group uses the temp path. ".jpg" is stripped from the
	 * ID, so "abc.jpg" becomes "abc". A missing or empty file leaves arResultList null. A parse
	 * failure also nulls it and sets FAILED, which the caller checks straight after this call.
	 */
	private void getARResultListFromTrackableResult(TrackableResult trackableResult) {
		String jsonPath = null;
		if ("local_private".equals(trackableResult.targetGroup)) { // 本地私有
			jsonPath   = FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, trackableResult.targetID.replace(".jpg", ""));
		}else if("local_public".equals(trackableResult.targetGroup)){ // 本地公共
			jsonPath =  FilePath.getPublicJsonFilePath(trackableResult.targetID.replace(".jpg", ""));
		}else{//其他		
			jsonPath =  FilePath.getTempJsonFilePath(trackableResult.targetID.replace(".jpg", ""));
		}
		File jsonFile = new File(jsonPath);
		String str =  null;
		if(jsonFile.exists()){
			str = FileUtils.readSdcardFile(jsonPath);
		}

		if (str == null || "".equals(str)) {
			arResultList = null;
			return;
		}

		// 2. get arresultlist
		String jsonStr = null;

		arResultList = new ArrayList<Items>();
		try {
			JSONObject obj = JSON.parseObject(str);
			jsonStr = obj.getString("items");
			isLocal = obj.getBoolean("isLocal");
			arResultList = JSON.parseArray(jsonStr, Items.class);
		} catch (Exception e) {
			state = AR_STATE.FAILED;
			arResultList = null;
			e.printStackTrace();
		}
	}
	private View arUrlImgLayout , arUrlImgView;  


	/**
	 * The flag makes the next moveDown/moveUp call hide the frame instead of restarting the line,
	 * in case an animation end still arrives after the clear.
	 */
	final void hideMoveAnimation()
	{
		isNeedStopMoveAnimation = true; 

		line.clearAnimation();
		frame.setVisibility(View.GONE);  
		hideBorder();
	}
	private void hideBorder(){

		topB.setVisibility(View.GONE);  
		bottomB.setVisibility(View.GONE);  
		leftB.setVisibility(View.GONE);
		rightB.setVisibility(View.GONE);
  
	}
	private void showBorder(){
		topB.setVisibility(View.VISIBLE);  
		bottomB.setVisibility(View.VISIBLE);  
		leftB.setVisibility(View.VISIBLE);
		rightB.setVisibility(View.VISIBLE);		
	}
	private Animation moveUpAnimation, moveDownAnimation;
	private AutoReco autoReco;
	private View topB, bottomB, leftB, rightB;
	/**
	 * AutoReco wraps the toolkit, so this must run after hsarToolkit is assigned in initValue.
	 */
	private  void initAutoReco(){

		autoReco = new AutoReco(this.getActivity(),hsarToolkit);
		autoReco.setOnCreatePreviewListener(this);
	}
	private   boolean isReco = false;
	/**
	 * Half the focus image's side in pixels; it is computed from 46 dp on the first focus and
	 * cached, with -1 meaning not yet computed.
	 */
	private int focusWHhaft = -1;
	/**
	 * Routes tracker results back here through BaseWidgetCreator(this), turns off editor mode,
	 * enables frame updates and clears any target filter before applying specifyId. The tracker
	 * starts only when isReco is set. A failure inside the try is printed, and autoReco is still
	 * created.
	 */
	private  void initValue() {

		soundManager=new SoundManager(getActivity());
		try {
			hsarToolkit = super.getHSARToolkit();
			hsarToolkit.userID = SnappPlugin.USERID_VALUE;
			hsarToolkit.mState.mWidgetCreator = new BaseWidgetCreator(this);
			hsarToolkit.isEditor = false;

			hsarToolkit.isUpdateFrame = true;
			hsarToolkit.setOnCreatePreviewListener(this);
			HSARToolkit.instance().mImageTracker
			.specifyTargetIDsWrapper(null);
			if(specifyId!=null){
				loadKey(specifyId );
			}
			if(isReco){
				hsarToolkit.mImageTracker.startTracker();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		initAutoReco();
		HSARToolkit.instance().printMemory();
	}

	private View blackCover; 

	/**
	 * Runs from the RefreshImg message when a "url" content is found. It renders arUrlImgLayout at
	 * 580 x 200 and saves it as test1.png.
	 */
	final void initImage(){
		SystemOut.print("1111111111111111");
		try {
		 	Bitmap bitmap=convertViewToBitmap(arUrlImgLayout, 580, 200);

			saveFile(bitmap,"test1.png");
			SystemOut.print("222222222222");


		} catch (IOException e) {
			SystemOut.print("333333333333333333333");

			e.printStackTrace();
		}

	}
	/**
	 * 保存bitmap到本地
	 * @param mBitmap
	 * @param file_name
	 * @throws IOException
	 */
	public  void saveFile(Bitmap mBitmap,String file_name) throws IOException {
		// mkdir creates only the last path level. Bitmap.compress writes PNG losslessly, so the
		// quality value of 100 has no effect.
		File dirFile = new File(FilePath.oppoar_reco);
		if(!dirFile.exists()){
			dirFile.mkdir();

		}
		File f =new File(FilePath.oppoar_theme_+file_name);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bos.flush();
		bos.close();

	} 
	/**
	 * Touches anywhere on the main layout go to onTouchEvent. The back button, background image
	 * and reco button all go to onClick.
	 */
	private void initListener() {
		int topView_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "back_btn");

		mainLayout.findViewById(topView_id).setOnClickListener(this);
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}
		});
		bgImgV.setOnClickListener(this);
		reco.setOnClickListener(this);
	}

	/**
	 * A key counts as found only when both the key file and the JSON file of a pair exist,
	 * checking the public pair first and then the user's private pair. If neither pair is present,
	 * SyncInstance fetches by image ID. Either way the tracker is narrowed to the ID plus ".jpg",
	 * so "abc" becomes "abc.jpg".
	 */
	private  void loadKey(String imageID) {
		String keyFilePath = FilePath.getPublicKeyFilePath(imageID);
		String jsonFilePath = FilePath.getPublicJsonFilePath(imageID);
		String keyPrivateFilePath = FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, imageID);
		String jsonPrivateFilePath = FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, imageID);
		boolean keyFound = false;
		if(new File(keyFilePath).exists() && new File(jsonFilePath).exists()){
			keyFound = true;
		}else if(new File(keyPrivateFilePath).exists() && new File(jsonPrivateFilePath).exists()){
			keyFound = true;
		}
		if(!keyFound){
			SyncInstance syncInstance = new SyncInstance(this.getActivity());
			syncInstance.loadInstanceByImageID(imageID);
		}
		HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(new String[]{imageID+".jpg"});
	}

	private boolean isNeedStopMoveAnimation;
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == focusAnimation) {
			focusImg.setVisibility(View.GONE);
			focusImg.clearAnimation();
			hsarToolkit.cameraPreviewHandler.performAutoFocus();
		}else if (moveDownAnimation == animation) {
			moveUpAnimation();
		} else if(moveUpAnimation == animation){
			moveDownAnimation();
		}
	}
	/**
	 * When the stop flag is set, the flag is consumed and the frame hidden. Otherwise the frame
	 * and borders are shown, the animation is loaded once and started; fillAfter is false so the
	 * line does not stay at its end position.
	 */
	final void  moveDownAnimation() {
		if(isNeedStopMoveAnimation){
			isNeedStopMoveAnimation = false; 
			frame.setVisibility(View.GONE);  
			line.clearAnimation();
		}else{
			frame.setVisibility(View.VISIBLE);  
			showBorder();
			if (moveDownAnimation == null) {
				int line_move_down_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "anim",
						"line_move_down");
				moveDownAnimation = AnimationUtils.loadAnimation(getActivity(),
						line_move_down_id);
				moveDownAnimation.setFillAfter(false);
				moveDownAnimation.setAnimationListener(this);
			}
			line.startAnimation(moveDownAnimation);
		}
	}
	/**
	 * Same as moveDownAnimation, except that the borders are not shown again here.
	 */
	private void moveUpAnimation() {
		if(isNeedStopMoveAnimation){
			isNeedStopMoveAnimation = false; 
			frame.setVisibility(View.GONE);  
			line.clearAnimation();
		}else{
			frame.setVisibility(View.VISIBLE);  
			if (moveUpAnimation == null) {
				int top_view_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(),"id", "back_btn");
				
				int line_move_up_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "anim",
						"line_move_up");
				moveUpAnimation = AnimationUtils.loadAnimation(getActivity(),
						line_move_up_id);
				moveUpAnimation.setFillAfter(false);
				moveUpAnimation.setAnimationListener(this);
			}
			line.startAnimation(moveUpAnimation);
		}
	}

	// 是否扫描
	public static void showOpenGLScan(boolean showScan) {
		// The value is stored even when no toolkit exists; it reaches the renderer only when
		// hsarToolkit is set.
		mShowScan = showScan;
		if (hsarToolkit != null) {
			hsarToolkit.hsarRenderer.showOpenGLScan(mShowScan);
		}
	}

	/**
	 * A path such as "/a/b" becomes "/a/b/". Files are deleted and subdirectories recursed into,
	 * stopping at the first failure. Only contents are removed, so the given directory, and each
	 * subdirectory after it is emptied, stays in place. A missing path or a non-directory returns
	 * false.
	 */
	public boolean deleteDirectory(String sPath) {
		//如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		//如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		//删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			//删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag) break;
			}
			//删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) break;
			}
		}
		if (!flag) return false;
		return true;
	}
	/**
	 * Returns false when the path is not an existing regular file.
	 */
	public boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * Copies in 4096-byte chunks; read returns -1 at end of file, which ends the loop. Returns 0
	 * on success and -1 on any exception.
	 */
	public int CopySdcardFile(String fromFile, String toFile)
	{

		try
		{
			File fin = new File(fromFile);// 源文件
			File fout = new File(toFile);// 目标文件

			InputStream in = new FileInputStream(fin);
			OutputStream out = new FileOutputStream(fout);

			byte[] buffer = new byte[4096];
			int len;//len是读取到的字节数

			while((len = in.read(buffer)) > 0)
			{
				//read方法从源文件里取出数据，每次最多buffer.length个字节
				//然后将buffer中的内容写入到目标文件
				out.write(buffer, 0, len);
			}
			// Close the streams
			in.close();
			out.close();
		} catch (Exception e) {

			return -1;
		} 
		return 0;


	}
	/**
	 * Posts the toast through mHandler, so tracker and timer threads may call it.
	 */
	private void showMessage(String msg) {
		mHandler.sendMessage(getMessage(ShowToast, msg));
	}

	public Message getMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}

	/**
	 * Written from UI callbacks, tracker callbacks and the Timer tasks in onResume and
	 * setStateToNormal.
	 */
	public AR_STATE state;

	private View bgImgV;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewsById();
		initValue();
		initListener();
	}

	@Override
	public List<ARWidget> onARTrackableResult(TrackableResult trackableResult) {
		// Results in the local_temp group are dropped only when they repeat the last temp target.
		// Results in other groups whose ID starts with "temp" are always dropped.
		if (trackableResult.targetGroup.equals("local_temp")) {
			// 同一临时目标不重复处理
			if (trackableResult.targetID.equals(preTempTargetID)) {
				return null;
			}
			preTempTargetID = trackableResult.targetID;
		} else if (trackableResult.targetID.startsWith("temp")) {
			return null;
		}
		if (state != AR_STATE.EXPLORE && state != AR_STATE.SEARCHING && state != AR_STATE.RECOFINISH) {
			return null;
		}
		// May set FAILED on a parse error, which is handled straight away by resetting.
		getARResultListFromTrackableResult(trackableResult);
		if (state == AR_STATE.FAILED) {
			setStateToNormal();
			return null;
		}
		// After these checks, three cases go on: EXPLORE with data, RECOFINISH with data, or
		// SEARCHING without data (the cloud search's own picture).
		if (state == AR_STATE.SEARCHING && arResultList != null) {
			return null;
		}
		if (state == AR_STATE.RECOFINISH && arResultList == null) {
			return null;
		}
		// A new cloud result replaces the widgets left on the previous target.
		if (state == AR_STATE.RECOFINISH && this.trackableResult != null) {
			hsarToolkit.mState.removeAllWidgets();
		}
		if (state == AR_STATE.EXPLORE && arResultList == null) {
			return null;
		}
		preTargetID = trackableResult.targetID;
		preGroupID = trackableResult.targetGroup;
		// Outside cloud search, the state moves to DETECT and the tracker is narrowed to the
		// "@cysavan_" form of this target ID. That blocks further results until setStateToNormal
		// clears the filter.
		if (state != AR_STATE.SEARCHING) {
			state = AR_STATE.DETECT;
			HSARToolkit.instance().mImageTracker
			.specifyTargetIDsWrapper(new String[]{"@cysavan_" + trackableResult.targetID});
		}
		List<ARWidget> list = new ArrayList<ARWidget>();
		this.trackableResult = trackableResult;
		// Feature-point drawing stops while this target is handled; setStateToNormal resumes it.
		mFeaturePointsView.pause();
		String jsonstr;
		// The search case uses the empty loading layout, because there is no item data to load
		// yet.
		if (arResultList == null && state == AR_STATE.SEARCHING) {
			jsonstr = FileUtils.readSdcardFile(FilePath.oppoar_theme_ + "loading/empty_loading.json");
		} else {
			jsonstr = FileUtils.readSdcardFile(FilePath.oppoar_theme_ + "loading/loading.json");
		}
		int index = chooseContentIndex();
		// An item with no contents goes on to the try below, which fails and resets.
		if (arResultList != null && !arResultList.get(index).getContents().isEmpty()) {
			Contents urlContent = arResultList.get(index).getContents().get(0);
			// url 类型直接显示图片组件
			if ("url".equals(urlContent.getType())) {
				// A "url" content returns its image widget straight away. The state stays DETECT,
				// and no loading widget or noSuccess change happens.
				mHandler.sendEmptyMessage(RefreshImg);
				ARUrlWidget urlWidget = new ARUrlWidget(getActivity());
				urlWidget.pose = urlContent.getProperty().getArState();
				urlWidget.audioPath = urlContent.getProperty().getAudioPath();
				urlWidget.updateTrackableResult(this.trackableResult);
				list.add(urlWidget);
				return list;
			}
		}
		try {
			Contents content = JSON.parseObject(jsonstr, Contents.class);
			// The "type" in loading.json must be the simple name of an ARLoadingWidget subclass in
			// com.bradelix.out with a public no-argument constructor. Any failure lands in the catch
			// and shows a toast.
			mWidget = (ARLoadingWidget) Class.forName("com.bradelix.out." + content.getType()).newInstance();
			mWidget.setOnGetUrlListener(this);
			mWidget.pose = content.getProperty().getArState();
			mWidget.audioPath = content.getProperty().getAudioPath();
			mWidget.updateTrackableResult(this.trackableResult);
			mWidget.setmOnLoadingEventListener(this);
			mWidget.arViewItems = content.getProperty().getSubviews();
			mWidget.setWidgetEventListener(this);
			// By the checks above, a null list reaches this point only while SEARCHING. A
			// delayFrameNumber of -1 keeps the widget waiting for the server, as in
			// onRecoSuccessFinished.
			if (arResultList == null) {
				Log.e("explore", "null == arResultList");
				if (state != AR_STATE.SEARCHING) {
					Log.e("explore", "state != AR_STATE.SEARCHING");
					setStateToNormal();
					return null;
				}
				mWidget.delayFrameNumber = -1;
			} else {
				mHandler.sendEmptyMessage(HideMoveAnimation);
				noSuccess = false;
				state = AR_STATE.LOADING;
				recoContent = JSON.parseArray(JSON.toJSONString(arResultList.get(index).getContents()), Contents.class).get(0);
				recoType = recoContent.getType();
				mWidget.property = recoContent.getProperty();
				mWidget.videoID = recoContent.getData().getId();
				mWidget.source = recoContent.getData().getSource();
				mWidget.localURL = recoContent.getLocalData();
				videoID = recoContent.getData().getId();
				videoSource = recoContent.getData().getSource();
				// 视频已缓存时缩短加载延迟
				if (new File(FilePath.oppoar_video_ + "temp/" + videoSource + "_" + videoID + ".mp4").exists()) {
					Log.e("explore", "mp4Path.exists()");
					mWidget.delayFrameNumber = 30;
				}
				// The state is already LOADING, and the widgets returned by OnDistinguish are used
				// instead of mWidget.
				if (!defualtAREffec) {
					return OnDistinguish.getInstance().onARTrackableResult(trackableResult);
				}
			}
			mWidget.isLocal = isLocal;
			list.add(mWidget);
		} catch (Exception e) {
			// A search keeps its SEARCHING state; other states reset. An empty list is returned
			// either way.
			showMessage("error: loading.json parse error1");
			if (state != AR_STATE.SEARCHING) {
				setStateToNormal();
			}
		}
		return list;
	}

	@Override
	protected void saveDebugLog() {
		super.saveDebugLog();

		if (preTargetID != null && HSARToolkit.videoFrameBufferCopy != null) {

			ByteBuffer videoFrameBuffer = HSARToolkit.videoFrameBufferCopy;

			YuvImage image = new YuvImage(videoFrameBuffer.array(),ImageFormat.NV21, hsarToolkit.frameWidth, hsarToolkit.frameHeight, null);

			FileOutputStream filecon;
			try {
				File file = new File(FilePath.oppoar_reco_ +"log", preGroupID + "_" + preTargetID);
				File logDirFile = new File(FilePath.oppoar_reco_ +"log");
				if(!logDirFile.exists()){
					logDirFile.mkdir();
				}
				filecon = new FileOutputStream(file);
				image.compressToJpeg(new Rect(0, 0, hsarToolkit.frameWidth, hsarToolkit.frameHeight), 100, filecon);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Detaches the click, tracker-result and preview listeners and clears the target filter.
	 * Nulling the static toolkit turns showOpenGLScan and the reco control methods into no-ops.
	 */
	public void removeListener() {		
		
		int topView_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "back_btn");
		mainLayout.findViewById(topView_id).setOnClickListener(null);
		bgImgV.setOnClickListener(null);
		((BaseWidgetCreator)hsarToolkit.mState.mWidgetCreator).setOnTrackableResultListener(null);
		HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);
		hsarToolkit.setOnCreatePreviewListener(null);
		hsarToolkit = null;
	}



	@Override
	public void onCreatePreview() {
		HSARToolkit.instance().mImageTracker
		.specifyTargetIDsWrapper(null);
		if(specifyId!=null){
			loadKey(specifyId );
		}
	}

	@Override
	public void onDestroy() {
		removeListener();
		try{
			if(messageTimer!=null)
				messageTimer.cancel();
		}catch(Exception ex){}
		
		super.onDestroy();
	} 

	@Override
	public void onGetUrlSucess(String url) {
		mRecoData = new RecoData(url,recoType);
		if(isCloudReco){
			OnDistinguish.getInstance().onCloudRecoSuccess(mRecoData);
			isCloudReco = false;
		}
		else{
			OnDistinguish.getInstance().onRecoSuccess(mRecoData);
		}
	}
	/**
	 * Starts true and is cleared once a target with data starts loading; while it is true, the 15
	 * s timer reports failure -1 to OnDistinguish.
	 */
	boolean noSuccess = true;
	@Override
	public void onLoadingFailed(VideoPlayerHelper videoPlayhelper) {
		// The toast reads "load failed" when a network is available and "no network" otherwise.
		if(AppCommonUtil.isNetworkAvailable(getActivity())){
			showMessage("载入失败");
		}else{
			showMessage("无网络");
		}
		setStateToNormal();
	}

	@Override
	public void onLoadingFinished(VideoPlayerHelper videoPlayhelper) {
		Message msg = new Message();
		msg.what = RefreshListData;
		msg.obj = arResultList;
		mHandler.sendMessage(msg);

		int index = chooseContentIndex();
		List<Contents> list = JSON.parseArray(JSON.toJSONString(arResultList.get(index).getContents()), Contents.class);
		// 3. add arwidgets to trackableResult
		for (int i = 0; i < list.size(); i++) {
			Contents content = list.get(i);
			try {
				// Each content type must name an ARVideoPlayer class in com.bradelix.arwidget with a
				// no-argument constructor. A failing content is skipped with a toast, and the loop
				// goes on.
				arVideoPlayer = (ARVideoPlayer) Class.forName("com.bradelix.arwidget."+content.getType()).newInstance();

				arVideoPlayer.videoPlayerHelper = videoPlayhelper;
				// Float math gives the video's height-to-width ratio; for example, 720*1f/1280 =
				// 0.5625.
				arVideoPlayer.videoRatio = videoPlayhelper.getVideoHeight()*1.f/videoPlayhelper.getVideoWidth();

				// content.property.pose 是视频相对于目标组件的姿态矩阵
				arVideoPlayer.pose = new ARState(content.getProperty().getArState());
				arVideoPlayer.arViewItems = content.getProperty().getSubviews();
				arVideoPlayer.isEditor = false;
				arVideoPlayer.audioPath = content.getProperty().getAudioPath();
				arVideoPlayer.themeID = content.getProperty().getThemeID();
				arVideoPlayer.templateID = content.getProperty().getTemplateID();
				arVideoPlayer.setWidgetEventListener(ExploreARFragment.this);
				arVideoPlayer.updateTrackableResult(trackableResult);
				//目标识别成功状态
				trackableResult.mStatus = STATUS.DETECTED;
				// 5. set new arwidgets to tracableResult
				trackableResult.addARWidget(arVideoPlayer);
			} catch (Exception e) {
				showMessage("error: ARVideoPlayer create error");
				e.printStackTrace();
			}
		}
		// Drops only the widget at index 0, and only when more than one is attached.
		if (trackableResult.mARWidgetList.size() > 1) {
			// remove the previous ARWidget
			trackableResult.removeARWidgetAtIndex(0);
		}
		// Set even if every player failed to build.
		state = AR_STATE.VIDEOPLAYING;

	}
	@Override
	public void onLoadingPackagesEnd() {
		// Hides the OpenGL scan effect once package loading ends.
		hsarToolkit.hsarRenderer.showOpenGLScan(false);
		// The new keys may have found the target already; its video goes on loading.
		if (state != AR_STATE.LOADING)
			setStateToNormal();
	}
	@Override
	public void onLoadingPackagesFail() {
		hsarToolkit.hsarRenderer.showOpenGLScan(false);
		setStateToNormal();
	}
	@Override
	public void onLoadingPackagesStart() {

	}
	private Animation toSmallScaleAnimation; 
	@Override
	public void onPause() {
		if(state != AR_STATE.SHARE){
			setStateToNormal();
			state = AR_STATE.FINISHED;
		}

		super.onPause();
	}

	@Override
	public void onPreviewInitial() {

	}

	private boolean isCloudReco = false;

	/**
	 * Does nothing unless isReco is set. SEARCHING lets onARTrackableResult accept the search
	 * picture, which has no item data.
	 */
	public void cloudReco(){
		//进入识图
		if(isReco){
			autoReco.reco2();
			hsarToolkit.hsarRenderer.showOpenGLScan(true);
			state = AR_STATE.SEARCHING; 
		mFeaturePointsView.pause();
		}
	}
	private AlphaAnimation mHideAnimation = null;
	/**
	 * Fades the view from opaque to clear; fillAfter keeps it hidden afterwards. Any earlier fade
	 * is cancelled, and a null view or a negative duration is ignored.
	 */
	private void setHideAnimation(final View view, int duration) {
		if(view == null || duration < 0) {
			return;
		}

		if(mHideAnimation != null) {
			mHideAnimation.cancel();
		}

		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(duration);
		mHideAnimation.setFillAfter(true);

		view.startAnimation(mHideAnimation);
	}

	@Override
	public void onRecoSuccess(boolean isRecoSuccess) {
		if(isRecoSuccess){
			isCloudReco = true;
			state = AR_STATE.RECOFINISH;
		}else{
			setStateToNormal();
		}
		hsarToolkit.hsarRenderer.showOpenGLScan(false);
	}

	@Override
	public void onRecoSuccessFinished() {
		if (state == AR_STATE.DETECT || state == AR_STATE.SEARCHING) {
			// 解析 loading.json 生成 ARLoadingWidget 添加给 trackableResult
			String jsonstr =FileUtils.readSdcardFile(FilePath.oppoar_theme_+"loading/loading.json");
			Log.e("explore", "jsonstr2=" + jsonstr);
			Contents content = new Contents();

			try {
				content = JSON.parseObject(jsonstr, Contents.class);
				Log.e("explore", "content2=" + content.toString());
				ARLoadingWidget loadingWidget = (ARLoadingWidget) Class.forName("com.bradelix.out."+content.getType()).newInstance();
				loadingWidget.pose = content.getProperty().getArState();
				loadingWidget.audioPath = content.getProperty().getAudioPath();
				loadingWidget.updateTrackableResult(trackableResult);
				loadingWidget.setmOnLoadingEventListener(this);
				loadingWidget.arViewItems = content.getProperty().getSubviews();

				int index = chooseContentIndex();
				// Without data, only a search waits with a delayFrameNumber of -1; any other state
				// resets and returns before any widget is removed.
				if (arResultList == null) {
					if (state == AR_STATE.SEARCHING) {
						// 云端识别时等待服务器返回
						loadingWidget.delayFrameNumber = -1;
					} else {
						setStateToNormal();// 释放资源, 到扫描状态
						return;
					}
				}else{
					state = AR_STATE.LOADING;
					Contents resultContent=arResultList.get(index).getContents().get(0);
					loadingWidget.property=  resultContent.getProperty();
					loadingWidget.videoID =  resultContent.getData().getId();
					loadingWidget.source =  resultContent.getData().getSource();
					loadingWidget.localURL =  resultContent.getLocalData();
					videoID =  resultContent.getData().getId();
					videoSource =  resultContent.getData().getSource();
				}
				loadingWidget.isLocal = isLocal;
				trackableResult.addARWidget(loadingWidget);
			} catch (Exception e) {
				showMessage("error: loading.json parse error2");
				e.printStackTrace();
			}
			// Runs even after a parse failure, removing the widget at index 0.
			trackableResult.removeARWidgetAtIndex(0);
		} 
	}
	public void setAREffec(boolean isAR){
		defualtAREffec = isAR;
	}
	public void setOpenGLScanReplaceWhiteAndBlackColor(float[] startColor, float[] endColor){
		this.startColor = startColor;
		this.endColor = endColor;
	}
	/**
	 * Centres the focus image on the touch point; for example, with focusWHhaft = 138, a touch at
	 * x = 300 gives leftMargin 162. The animation's end triggers autofocus through onAnimationEnd.
	 */
	private  void startFocusAnimation(float x,float y){
		if(focusWHhaft ==-1)
			focusWHhaft  = AppCommonUtil.dip2px(getActivity(), 46);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focusImg.getLayoutParams();
		layoutParams.leftMargin = (int) x - focusWHhaft;
		layoutParams.topMargin = (int)y - focusWHhaft;
		focusImg.setLayoutParams(layoutParams);
		focusImg.setVisibility(View.VISIBLE);
		if (null == focusAnimation) {
			int to_small_scale = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(),
					"anim", "focus_to_small_scale");
			focusAnimation = AnimationUtils.loadAnimation(getActivity(),
					to_small_scale);
			focusAnimation.setAnimationListener(this);
		}
		focusImg.setAnimation(focusAnimation);
		focusAnimation.start();	

	}
	
	/**
	 * Loads to_small_scale once and sets this fragment as its listener; the animation is not
	 * started here, and onAnimationEnd has no branch for it.
	 */
	private void toSmallAnimation(){
		if (null == toSmallScaleAnimation) {
			int to_small_scale = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(),
					"anim", "to_small_scale");
			toSmallScaleAnimation = AnimationUtils.loadAnimation(getActivity(),
					to_small_scale);
		}
		toSmallScaleAnimation.setFillAfter(false);
		toSmallScaleAnimation.setAnimationListener(this);
	 

	}
	private  Animation focusAnimation;
	/**
	 * Focus taps are ignored while a video is playing.
	 */
	public void focusAtPoint(float x,float y){
		if(state != AR_STATE.VIDEOPLAYING){
			startFocusAnimation(x,y);
		}
	}

	/**
	 * The movie URL is read before setStateToNormal, because that call nulls arVideoPlayer.
	 */
	public void fullScreen(){
		if(state == AR_STATE.VIDEOPLAYING && arVideoPlayer!=null && arVideoPlayer.isTouchInSideWhenPlaying()){	
			final String path = arVideoPlayer.videoPlayerHelper.mMovieUrl;
			setStateToNormal();
			MyVideoActivity.palyVideoWithUrl(getActivity(), path,false);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}
	@Override
	public void onAnimationStart(Animation arg0) {

	}
	/**
	 * During playback, Back returns to scanning instead of leaving the screen.
	 */
	public void onBackPressed() {
		if(state == AR_STATE.VIDEOPLAYING && arVideoPlayer!=null){	
			setStateToNormal();
		}else {
			getActivity().onBackPressed();
		}
	}
	@Override
	public void onClick(View v) {
		int topView_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "back_btn");
		int reco_id = ResourceIdByName.getResourseIdByName(getActivity().getPackageName(), "id", "reco");
		super.onClick(v);
		if(v==bgImgV){
			bgImgV.setVisibility(View.GONE);
			toSmallAnimation();
			hsarToolkit.mImageTracker.startTracker();
		}else if (v.getId() == topView_id) {// 返回键
			onBackPressed();
		}else if(v.getId() == reco_id){//云端识别
			cloudReco();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// SHARE 状态返回时不重置状态机，恢复上一次状态


		if(state == AR_STATE.SHARE) {
			state = AR_STATE.VIDEOPLAYING;
		} else {
			
			state = AR_STATE.FINISHED; 

			//刚进入页面禁止2秒触摸
			isNeedStopMoveAnimation = false;
			mHandler.sendEmptyMessage(ShowMoveAnimation);
			mFeaturePointsView.resume();

			Timer timer = new Timer(); 
			timer.schedule(new TimerTask() { 
				public void run() { 
					state = AR_STATE.EXPLORE;

				} 
			},2000);
		}
		// Fades the black cover out over 1.5 s.
		setHideAnimation(blackCover, 1500);
		// 超时未识别成功则通知识别失败
		messageTimer = new Timer();
		messageTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(noSuccess){
					OnDistinguish.getInstance().onRecoFail(-1);
				}
			}
		}, 15000);
	}

	private Timer messageTimer;
	/**
	 * Only when a toolkit exists. Stopping the tracker also clears isReco, which turns cloudReco
	 * into a no-op; pauseReco and stopReco do the same thing.
	 */
	public void pauseReco(){
		if( hsarToolkit != null ){
			hsarToolkit.mImageTracker.stopTracker();
			isReco = false;
		}
	}
	/**
	 * Starts the tracker and sets isReco; resumeReco and startReco do the same thing, and both do
	 * nothing once removeListener has nulled the toolkit.
	 */
	public void resumeReco(){
		if( hsarToolkit != null ){
			hsarToolkit.mImageTracker.startTracker();
			isReco = true;
		}
	}
	public void startReco(){
		if( hsarToolkit != null ){
			hsarToolkit.mImageTracker.startTracker();
			isReco = true;
		}
	}
	public void stopReco(){
		if( hsarToolkit != null ){
			hsarToolkit.mImageTracker.stopTracker();
			isReco = false;
		}
	}
	@Override
	public void onWidgetCreate(ARWidget arg0) {

	}

	@Override
	public void onWidgetDestroy(ARWidget arg0) {

	}

	@Override
	public void onWidgetDetected(ARWidget widget) {

		if(widget.getClass() == ARVideoPlayer.class && state!=AR_STATE.CHANGE)   {

			OnDistinguish.getInstance().findTarget(mRecoData);

		}
	}

	@Override
	public void onWidgetDisappear(ARWidget widget) {

		if(widget.getClass() == ARVideoPlayer.class && state!=AR_STATE.CHANGE) {
			OnDistinguish.getInstance().lostTarget(mRecoData);
			setStateToNormal();
		}
	}

	@Override
	public List<Widget> onTrackableResult(TrackableResult trackableResult) {
		return null;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(state == AR_STATE.VIDEOPLAYING || state == AR_STATE.EXPLORE || state == AR_STATE.RECOFINISH) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				if(state == AR_STATE.VIDEOPLAYING && arVideoPlayer!=null && arVideoPlayer.isTouchInSideWhenPlaying()){	
					OnDistinguish.getInstance().onClick(mRecoData);
				}else{
					if(hsarToolkit.mState.mFeatures.featureCount>=minFeaturePoint && state == AR_STATE.EXPLORE){
						// 特征点足够时不做额外处理
					}
				}
				return true;
			}

		}
        return true;
	}
	public void onWidgetClick(ARView arg0) {


	}

	@Override
	public  void onWidgetLoaded(ARWidget arg0) {

	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("AndAR EXCEPTION", String.valueOf(ex.getMessage()));
		getActivity().finish();		
	}
	/**
	 * Returns the screen to scanning after load failures, a lost video, Back, full screen or
	 * pause. The state itself changes only later, through the timer below.
	 */
	void setStateToNormal(){

		// The listener is detached first, so the old player sends no more widget events.
		if(arVideoPlayer!=null){
			arVideoPlayer.setWidgetEventListener(null);
			arVideoPlayer=null;
		}
		clearReco();
		if(trackableResult!=null){
			trackableResult=null;
		}

		if(mFeaturePointsView!=null){
			mFeaturePointsView.resume();
			isNeedStopMoveAnimation = false;
			mHandler.sendEmptyMessage(ShowMoveAnimation);

		}

		preTargetID = null;
		// The state returns to EXPLORE 1 s later on a Timer thread, and the target filter is
		// cleared then, unless a target has been found since (preTargetID is set again) outside a
		// search, whose own picture does not count. Until that happens, no new result is accepted.
		Timer timer = new Timer(); 
		timer.schedule(new TimerTask() { 
			public void run() { 
				if (preTargetID != null && state != AR_STATE.SEARCHING) {
					return;
				}
				state = AR_STATE.EXPLORE;	
				System.out.println("1234567 = = > "+ state);
				HSARToolkit.instance().mImageTracker.specifyTargetIDsWrapper(null);
			} 
		},1000);
		System.out.println("1234567 = = > "+ state);

	}
}
