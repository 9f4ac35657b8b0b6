/*
 * Keeps one tracked AR object in step with the tracker and draws it through its list of sub views,
 * reporting lifecycle events to an optional listener. onCreate runs the subclass hook and sets
 * bIsCreated, and render does nothing until then. The first render after that prepares the sub
 * views and border, converts pose from target-size fractions into target units and starts any
 * audio. Each later render clones result.mTrackablePose and builds mModelViewMatrix from it,
 * blending toward it when an animation is on, then hands that matrix to every sub view and the
 * border. result must be set through updateTrackableResult before the first render, since render
 * reads its pose and target size.
 */
package com.bradelix.arwidget;

import HSAR.STATUS;
import HSAR.TrackableResult;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.view.View;

import com.bradelix.a.Matrix3f;
import com.bradelix.a.Quaternion;
import com.bradelix.a.Vector3f;
import com.bradelix.aranimation.ARState;
import com.bradelix.aranimation.ARViewItem;
import com.bradelix.arview.ARTargetBorder;
import com.bradelix.arview.ARView;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The base class of all the AR objects.
 */

public  abstract  class  ARWidget
{

    /**
     * listener that gets notification when a widget gets created, detected,
     * lost, destroyed or loaded, or a view gets clicked.
     */
    public interface OnWidgetEventListener
    {
        /**
         * render calls onWidgetLoaded once all sub views are initialised, and the lifecycle
         * methods below call the other four hooks.
         */
        void onWidgetCreate(ARWidget sender) ;
        void onWidgetDetected(ARWidget sender) ;
        void onWidgetDisappear(ARWidget sender) ;
        void onWidgetDestroy(ARWidget sender) ;
        void onWidgetLoaded(ARWidget sender) ;
        void onWidgetClick(ARView arView);

    }

    //////////////////////////sound
    public String audioPath;
    /**
     * Created and started in the first render when audioPath is not empty. onDestroy pauses and
     * releases it.
     */
    private MediaPlayer mMediaPlayer=null;
    //////////////////////////////
    public float []mModelViewMatrix=new float [16];
    /**
     * The touch methods read these two coordinates and pass them to every sub view. This class
     * never writes them.
     */
    public float [] intersectionPoint=new float[2];
    public float [] originalPoint=new float[2];
    /**
     * Offsets and scale start as fractions of the target size. The first render multiplies them by
     * the target size, and getARStateCopy divides them back.
     */
    public ARState pose;
    protected boolean bIsInitialed;
    protected ARTargetBorder arTargetBorder;
    protected boolean bIsCreated=false;
    public String root="sdcard/.oppoar/theme/";


    public List<ARViewItem> arViewItems=null;
    public List<ARView> mSubARViews = new ArrayList<>() ;
    public boolean bIsTargetBorderOn;
    public OnWidgetEventListener mOnWidgetEventListener= null;

    private boolean bIsInAnimation;
    protected boolean bIsAnimationOn;
    protected boolean bIsDisappear;
    // 0: not all loaded, 1: all loaded (listener pending), 2: listener notified
    protected int bIsAllSubViewLoaded;

    public TrackableResult result;

    private boolean isDeletable;
    private boolean isVisable;

    public CloudRecoResult cloudRecoResult;
    /**
     * The rotation and translation last shown, which is where the next blend starts.
     */
    Quaternion preQuaternion=null;
    Quaternion nowQuaternion=null;
    Vector3f preVector3f=null;
    Vector3f nowVector3f=null;
     /**
      * Each blended frame moves 30% of the way toward the tracked pose. For example, a shown z of
      * 100 and a tracked z of 0 give a blended z of 70.
      */
     float slerpFactor = 0.3f;
     float stopAnimationDistance = 10f;
    /**
     * This is the ARState applied on the previous frame. Because the animated branch needs it to
     * be non-null, the first frame never animates.
     */
    public ARState pPose;
    public boolean isEditor;

    public void addSubARView(ARView subARView)
    {
        mSubARViews.add(subARView);
        // Sets the back reference from the sub view to this widget.
        subARView.parent = this;
    }

    public ARWidget()
    {
        initValue();
        pose=new ARState();
    }

    public abstract void onWidgetCreate() ;
    public abstract void onWidgetDisappear() ;
    public abstract void onWidgetDetected() ;
    public abstract  void onWidgetDestroy() ;

    protected void initValue()
    {
        bIsTargetBorderOn=false;
        bIsInitialed=false;
        isDeletable=false;
        isVisable=true;
        bIsInAnimation=false;
        bIsAnimationOn =true;
        bIsDisappear=false;
        bIsAllSubViewLoaded=0;
    }

    public void init(Context context){

    }
    /**
     * The border is created only if bIsTargetBorderOn is already true at this point. initRendering
     * and render use arTargetBorder whenever that flag is set, so it must not be switched on
     * later.
     */
    public void onCreate()
    {

        onWidgetCreate();
        if(bIsTargetBorderOn)
            arTargetBorder=new ARTargetBorder();
        if(mOnWidgetEventListener != null)
            mOnWidgetEventListener.onWidgetCreate(this);
        bIsCreated=true;
    }

    /**
     * Forwards the current intersection point to every sub view, in list order.
     */
    public void onTouchBegin() {
        for(ARView tempView : mSubARViews)
            tempView.onTouchBegin(intersectionPoint[0], intersectionPoint[1]);
    }


    public void onTouchMove() {
        for(ARView tempView : mSubARViews){
            tempView.onTouchMove(intersectionPoint[0], intersectionPoint[1]);
        }
    }

    public void onTouchEnd() {
        for(ARView tempView : mSubARViews)
            tempView.onTouchEnd(intersectionPoint[0], intersectionPoint[1]);
    }

    /**
     * Setting bIsInAnimation makes the following frames blend toward the default lost-target state
     * instead of jumping to it.
     */
    public void onDisappear()
    {
        onWidgetDisappear();
        if(mOnWidgetEventListener != null)
            mOnWidgetEventListener.onWidgetDisappear(this);
        bIsInAnimation=true;
        bIsDisappear=true;
    }



    /**
     * Starts a blend from the last shown pose toward the newly tracked one.
     */
    public void onDetected()
    {
        onWidgetDetected();
        if(mOnWidgetEventListener!= null)
            mOnWidgetEventListener.onWidgetDetected(this);
        bIsInAnimation=true;
        bIsDisappear=false;
    }

    public void onDestroy()
    {
        ARView temp;

        // The listener is told before teardown, so it can still read the sub views and the pose.
        if(mOnWidgetEventListener != null)
            mOnWidgetEventListener.onWidgetDestroy(this);
        for(ARView view : mSubARViews) {
            temp = view;
            temp.destroy();
        }

        if(mMediaPlayer!=null){
            mMediaPlayer.pause();
            mMediaPlayer.release();
            mMediaPlayer=null;
        }
        // After this, mSubARViews is null, so addSubARView and the touch methods must not be
        // called again. render stops at the bIsCreated check.
        mSubARViews.clear();
        mSubARViews=null;
        arViewItems=null;
        result=null;
        pose=null;

        bIsCreated=false;
        onWidgetDestroy();
    }

    public void updateTrackableResult(TrackableResult result)
    {
        this.result=result;
    }

    /**
     * Rotation is read from the upper-left 3x3 block (indices 0-2, 4-6 and 8-10), and translation
     * from indices 12-14. Rotation is blended by quaternion slerp and translation by linear
     * interpolation, both with slerpFactor.
     */
    private float[] animationSlerp(float []pM) {
        // Blends from the pose last shown. Without one, the first call only records the pose and
        // returns the input unchanged, and blending starts on the next call.
        if(preQuaternion==null){
            preQuaternion=Quaternion.fromRotationMatrix(pM[0], pM[1], pM[2], pM[4], pM[5], pM[6], pM[8], pM[9], pM[10]);
            preVector3f=new Vector3f(pM[12],pM[13],pM[14]);
        }else{
            nowQuaternion=Quaternion.fromRotationMatrix(pM[0], pM[1], pM[2], pM[4], pM[5], pM[6], pM[8], pM[9], pM[10]);
            nowVector3f=new Vector3f(pM[12],pM[13],pM[14]);
            Quaternion tempQuaternion=Quaternion.slerp(preQuaternion,nowQuaternion,slerpFactor);
            Vector3f tempVector3f=new Vector3f(preVector3f.x*(1-slerpFactor)+nowVector3f.x*slerpFactor,preVector3f.y*(1-slerpFactor)+nowVector3f.y*slerpFactor,preVector3f.z*(1-slerpFactor)+nowVector3f.z*slerpFactor);
            // Only the z distance ends the animation. For example, a shown z of 100 and a tracked
            // z of 95 differ by 5, which is under 10, so animation stops. This frame still returns
            // the blended matrix.
            if(Math.abs(preVector3f.z-nowVector3f.z)<stopAnimationDistance){
                bIsInAnimation=false;
            }
            Matrix3f tempMatrix=tempQuaternion.toRotationMatrix();
            // A fresh array is filled, so the array passed in is left unchanged.
            pM=new float[16];
            pM[0]=tempMatrix.get(0, 0);
            pM[1]=tempMatrix.get(0, 1);
            pM[2]=tempMatrix.get(0, 2);
            pM[3]=0;
            pM[4]=tempMatrix.get(1, 0);
            pM[5]=tempMatrix.get(1, 1);
            pM[6]=tempMatrix.get(1, 2);
            pM[7]=0;
            pM[8]=tempMatrix.get(2, 0);
            pM[9]=tempMatrix.get(2, 1);
            pM[10]=tempMatrix.get(2, 2);
            pM[11]=0;
            pM[12]=tempVector3f.x;
            pM[13]=tempVector3f.y;
            pM[14]=tempVector3f.z;
            pM[15]=1;
            // Storing the blended pose makes the next frame continue from what was shown. The gap
            // to the target therefore shrinks to 70% each frame.
            preQuaternion=tempQuaternion;
            preVector3f=tempVector3f;

        }
        return pM;
	}

    /**
     * calculate the model-view matrix for this target.
     * @param pM
     */
    private void calculateModelViewMatrix(float[]pM)
    {


        // The tracker status picks the target state. DISAPPEAR uses a default state, and any other
        // status uses pose.
        if( result.mStatus == STATUS.DISAPPEAR)
            bIsDisappear=true;
        else bIsDisappear=false;
        if(bIsInAnimation && bIsAnimationOn &&pPose!=null){
            pM=animationSlerp(pM.clone());
            // A clone is taken so that the translate, rotate and scale steps below leave pM
            // unchanged.
            mModelViewMatrix = pM.clone();
            ARState tmpARState ;
            if(!bIsDisappear) {
                tmpARState = ARState.slerpARState(pPose, pose, slerpFactor);
            }
            else
            {
                // The default state's scale is multiplied by half the target width, the same
                // conversion render applies to pose. Its geometry is taken from pose.
                ARState newState=new ARState();
                newState.scale=newState.scale*(result.targetSize[0]/2);
                newState.vertice = pose.vertice;
                newState.texCoord = pose.texCoord;

                tmpARState=ARState.slerpARState(pPose, newState, slerpFactor);
            }
            // Translate, then rotate about z, then scale. Vertices therefore get the scale first,
            // then the rotation, then the translation.
            Matrix.translateM(mModelViewMatrix,0,tmpARState.offsetX, tmpARState.offsetY, tmpARState.offsetZ);
            Matrix.rotateM(mModelViewMatrix, 0, tmpARState.rotate, 0, 0, 1);
            Matrix.scaleM(mModelViewMatrix, 0, tmpARState.scale, tmpARState.scale, tmpARState.scale);
            pPose=tmpARState;
        }
        else
        {
            mModelViewMatrix = pM.clone();
            // The pose shown now is where the next blend starts.
            preQuaternion=Quaternion.fromRotationMatrix(pM[0], pM[1], pM[2], pM[4], pM[5], pM[6], pM[8], pM[9], pM[10]);
            preVector3f=new Vector3f(pM[12],pM[13],pM[14]);
            if(!bIsDisappear)
            {

                Matrix.translateM(mModelViewMatrix,0, pose.offsetX, pose.offsetY, pose.offsetZ);
                Matrix.rotateM(mModelViewMatrix, 0, pose.rotate, 0, 0, 1);
                Matrix.scaleM(mModelViewMatrix,0, pose.scale, pose.scale, pose.scale);
                // This stores a reference to pose, not a copy.
                pPose=pose;
            }
            else
            {// target lost: fall back to a default state
                ARState newState=new ARState();
                newState.scale=newState.scale*(result.targetSize[0]/2);
                newState.vertice = pose.vertice;
                newState.texCoord = pose.texCoord;
                Matrix.translateM(mModelViewMatrix,0, newState.offsetX, newState.offsetY, newState.offsetZ);
                Matrix.rotateM(mModelViewMatrix, 0, newState.rotate, 0, 0, 1);
                Matrix.scaleM(mModelViewMatrix,0, newState.scale, newState.scale, newState.scale);
                pPose=newState;
            }
        }
    }

    public void initRendering() {
        for(ARView tempView : mSubARViews)
            tempView.initRendering();
        if(bIsTargetBorderOn)
            arTargetBorder.initRendering();

        // render reads this flag to run its setup branch only once.
        bIsInitialed = true;
    }


    public void render(GL10 gl) {


        if(!bIsCreated )
            return;

        // The setup frame prepares state but draws nothing.
        if(!bIsInitialed)
        {
            initRendering();
            System.out.println("------pose----"+pose);
            System.out.println("------result----"+result);
            // This changes fractions into target units. For example, with a target 200 wide, an
            // offsetX of 0.25 becomes 50 and a scale of 1 becomes 100.
            pose.offsetX *= result.targetSize[0];
            pose.offsetY *= result.targetSize[1];
            pose.scale =  pose.scale * (result.targetSize[0]/2);


            try {
                // Failures in loading or playing audio are printed and otherwise ignored, so
                // rendering carries on without sound.
                if(audioPath!=null&&!audioPath.equals("")){
                    mMediaPlayer= new MediaPlayer();
                    mMediaPlayer.setDataSource(audioPath);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        else
        {
            // A clone is taken so that the tracker's own array is never modified.
            float []pM = result.mTrackablePose.clone();
            calculateModelViewMatrix(pM);

            // State 2 sticks, even for a sub view added or not initialised later, so the listener
            // is not notified again. Otherwise the state is assumed loaded and is reset to 0 by any
            // sub view not yet initialised.
            if(bIsAllSubViewLoaded!=2){
                bIsAllSubViewLoaded=1;
            }
            for(ARView subView:mSubARViews){
                subView.parentModelViewMatrix = mModelViewMatrix;
                subView.render(gl);
                // A sub view that has not finished initialising after its render keeps the state
                // at 0, so onWidgetLoaded waits for a later frame.
                if(subView.bIsInitialed==false&&bIsAllSubViewLoaded!=2){
                    bIsAllSubViewLoaded=0;
                }
            }
            if(1==bIsAllSubViewLoaded){
                if(mOnWidgetEventListener!=null){
                    mOnWidgetEventListener.onWidgetLoaded(this);
                }
                bIsAllSubViewLoaded = 2;
            }

            if(bIsTargetBorderOn) {
                // The border uses the raw tracked pose plus pose's offsets, without animation or
                // rotation, scaled by half the target width and height.
                float [] borderPose = pM.clone();
                Matrix.translateM(borderPose, 0, pose.offsetX, pose.offsetY, pose.offsetZ);
                Matrix.scaleM(borderPose, 0, result.targetSize[0]/2, result.targetSize[1]/2, 1);
                arTargetBorder.parentModelViewMatrix = borderPose;
                arTargetBorder.render(gl);
            }


        }
    }

    public void setWidgetEventListener(OnWidgetEventListener widgetEventListener) {
        mOnWidgetEventListener = widgetEventListener;
    }

    public boolean isbIsCreated() {
        return bIsCreated;
    }

    public boolean isDeletable() {
        return isDeletable;
    }

    public void setDeletable(boolean isDeletable) {
        this.isDeletable = isDeletable;
    }

    public boolean isVisable() {
        return isVisable;
    }

    public void setVisable(boolean isVisable) {
        this.isVisable = isVisable;
    }

    public boolean isDisappear() {
        return bIsDisappear;
    }

    public void setbIsInAnimation(boolean isInAnimation) {
        this.bIsInAnimation = isInAnimation;
    }

    public boolean isbIsInAnimation() {
        return bIsInAnimation;
    }

    public void setCloudRecoResult(CloudRecoResult _cloudRecoResult){
        this.cloudRecoResult=_cloudRecoResult;
    }
    public CloudRecoResult getCloudRecoResult(){
        return cloudRecoResult;
    }

    /**
     * Does nothing here.
     */
    public void gestureRotateAndScale(float rotate, float scale) {
    }


    public void setbIsCreated(boolean bIsCreated) {
        this.bIsCreated = bIsCreated;
    }

    public Bitmap getArBitmap(Context mContext, View mView,float scale,float rotate){
        return ImageUtil.getArBitmap(mContext, mView,scale,rotate);
    }
    /**
     * This reverses the first render's conversion. For example, with a target 200 wide, an offsetX
     * of 50 becomes 0.25 and a scale of 100 becomes 1. It is only meaningful after that first
     * render, and it needs result to be set.
     */
    public ARState getARStateCopy(){
        ARState tempState=new ARState();
        tempState.offsetX=pose.offsetX/result.targetSize[0];
        tempState.offsetY=pose.offsetY/result.targetSize[1];
        tempState.offsetZ=pose.offsetZ;

        tempState.alpha=pose.alpha;
        tempState.rotate=pose.rotate;
        tempState.x=pose.x;
        tempState.y=pose.y;
        tempState.z=pose.z;
        tempState.scale=pose.scale/(result.targetSize[0]/2);

        return tempState;
    }

}
