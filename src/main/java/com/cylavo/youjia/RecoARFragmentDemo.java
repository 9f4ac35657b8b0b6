/*
 * Adds an overlay to the SDK's recognition fragment with a scanning frame, a moving scan line, a
 * focus marker, a cloud recognition button and a back button. A main-thread Handler drives the
 * scan line: message 1 (sent on resume and when a widget disappears) shows the frame and starts a
 * down/up animation loop, and message 2 (sent when a widget is detected) stops the loop and hides
 * the frame. The down and up animations restart each other through onAnimationEnd until
 * isNeedStopMoveAnimation is seen. createARWidget turns the numeric widget types 1 to 6 into the
 * app's widget classes.
 */
package com.cylavo.youjia;

import android.os.Bundle;
import android.os.Handler;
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

import com.alibaba.fastjson.JSONObject;
import com.cylavo.youjia.widget.ARTextWidget;
import com.cylavo.youjia.widget.ARVideoAutoToUrlWidget;
import com.cylavo.youjia.widget.ARVideoButtonToUrlWidget;
import com.cylavo.youjia.widget.ARVideoToFullScreenWidget;
import com.cylavo.youjia.widget.ARVideoWidget;
import com.cylavo.youjia.widget.ARWebWidget;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.RecoData;
import com.bradelix.media.MediaEngine;
import com.bradelix.out.OnCloudRecognizeListener;
import com.bradelix.out.OnDistinguish;
import com.bradelix.texture.RecoARFragment;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.out.util.ResourceIdByName;

/**
 * demo识别fragment
 *
 */
public class RecoARFragmentDemo extends RecoARFragment implements
        OnClickListener, OnCloudRecognizeListener, AnimationListener {
    private Animation focusAnimation;
    private ImageView focusIV;

    private Animation moveDownAnimation;
    private Animation moveUpAnimation;
    /**
     * -1 means "not yet computed"; the first focus tap replaces it with 46dp converted to pixels.
     */
    private int focusHalfSize = -1;

    private ImageView line;
    private View frameView;
    private View topBorder;
    private View leftBorder;
    private View rightBorder;
    private View bottomLay;


    private RelativeLayout mainLayout;
    /**
     * Shared by the handler, hideAnimation and both animation legs; a leg that finds it true ends
     * the loop and clears it.
     */
    private boolean isNeedStopMoveAnimation;
    private int backBtnId;
    private ImageView reco;

    /**
     * Widget type codes matched by createARWidget; any other code yields no widget.
     */
    private final int ARVideo = 1;
    private final int ARVideoAutoLink = 2;
    private final int ARVideoFullscreen = 3;
    private final int ARVideoButtonLink = 4;
    private final int ARTextLink = 5;
    private final int Web = 6;

    /**
     * A Handler built with no Looper argument posts to the thread that creates the fragment, so
     * these view changes run on the UI thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                isNeedStopMoveAnimation = false;
                moveDownAnimation();
            } else if (msg.what == 2) {
                isNeedStopMoveAnimation = true;
                hideAnimation();
            }
        }
    };

    public RecoARFragmentDemo() {
        super();
        setReco(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initListener uses reco and mainLayout, which findViewsById must set
        // first.
        super.onCreate(savedInstanceState);
        findViewsById();
        initValue();
        initListener();
    }

    /**
     * The overlay layout and several of its views are looked up by resource name at runtime, and
     * the rest through R.id; the inflated tree is handed to the base fragment with addChildView.
     */
    private void findViewsById() {
        int mainLayId = ResourceIdByName.getResourseIdByName(getActivity()
                .getPackageName(), "layout", "cysavan_layout_ar_explore");
        mainLayout = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(mainLayId, null);
        focusIV = (ImageView) AppCommonUtil.findViewByIdName(getActivity(),
                "focus_img", mainLayout);
        line = (ImageView) AppCommonUtil.findViewByIdName(getActivity(),
                "line", mainLayout);

        frameView = mainLayout.findViewById(R.id.frame);
        topBorder = mainLayout.findViewById(R.id.top_border);
        leftBorder = mainLayout.findViewById(R.id.left_border);
        rightBorder = mainLayout.findViewById(R.id.right_border);
        bottomLay = mainLayout.findViewById(R.id.bottom_lay);
        //识别按钮
        reco = (ImageView) AppCommonUtil.findViewByIdName(getActivity(),
                "reco", mainLayout);

        // 如需添加自己的控件，需addChildView
        addChildView(mainLayout);
    }

    /**
     * Registers this fragment as the cloud recognition listener on a new OnDistinguish, so the
     * cloud result callbacks below can turn the OpenGL scan effect off again.
     */
    private void initValue() {
		/* 注册精彩推荐的结果回调。 */
        // 此回调为Demo样例，可以在自己的产品里删除它。
        OnDistinguish mOnDistinguish = new OnDistinguish();
        mOnDistinguish.setOnCloudRecognizeListener(this);
        //初始化视频插件
        MediaEngine.instance().initVideoPlayer();

    }

    private void initListener() {
        backBtnId = ResourceIdByName.getResourseIdByName(getActivity()
                .getPackageName(), "id", "back_btn");

        // 识别按钮与返回键
        reco.setOnClickListener(this);
        mainLayout.findViewById(backBtnId).setOnClickListener(this);
        mainLayout.findViewById(backBtnId).setOnClickListener(this);
        // Touches on the overlay go to this fragment's onTouchEvent, which defers to the base
        // class.
        mainLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return RecoARFragmentDemo.this.onTouchEvent(arg1);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground restarts the scan line through message 1.
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Detaches only the back button's click listener; onDestroy calls it after the base class's
     * onDestroy.
     */
    public void removeListener() {
        mainLayout.findViewById(backBtnId).setOnClickListener(null);
    }

    /**
     * 单击事件：返回或发起云识别 {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back button's id is resolved by name in initListener, while the recognition button
        // is matched through R.id.reco.
        if (v.getId() == backBtnId) {
            onBackPressed();
        } else if (v.getId() == R.id.reco) {
            //发起云识别
            cloudReco();
            //显示OpenGL动效
            showOpenGLScan(true);
        }
    }

    /**
     * 焦距动画
     *
     * @param x
     * @param y
     */
    public void startFocusAnimation(float x, float y) {
        // Worked example: at a density of 2.0, 46dp is 92px, so a touch at (300, 500) gives
        // margins 208 and 408, placing the marker's top-left corner 92px up and left of the touch.
        if (focusHalfSize == -1) {
            focusHalfSize = AppCommonUtil.dip2px(getActivity(), 46);
        }

        if (focusIV != null) {
            RelativeLayout.LayoutParams focusLayoutParam = (RelativeLayout.LayoutParams) focusIV
                    .getLayoutParams();
            focusLayoutParam.leftMargin = (int) x - focusHalfSize;
            focusLayoutParam.topMargin = (int) y - focusHalfSize;
            focusIV.setLayoutParams(focusLayoutParam);
            focusIV.setVisibility(View.VISIBLE);
            // The animation is loaded and given its listener only once, then reused for every
            // later tap.
            if (focusAnimation == null) {
                int animId = ResourceIdByName.getResourseIdByName(
                        getActivity().getPackageName(), "anim",
                        "focus_to_small_scale");
                focusAnimation = AnimationUtils.loadAnimation(getActivity(),
                        animId);
                focusAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the shrink animation ends, the marker is hidden and focusAtPoint is
                        // called.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * The properties argument is not read; the widget class depends on the type code alone.
     */
    @Override
    public ARWidget createARWidget(int arWidgetType, JSONObject properties) {
        ARWidget widget = null;
        if (arWidgetType == ARVideo) {
            widget = new ARVideoWidget();
        } else if (arWidgetType == ARVideoAutoLink) {
            widget = new ARVideoAutoToUrlWidget();
        } else if (arWidgetType == ARVideoFullscreen) {
            widget = new ARVideoToFullScreenWidget();
        } else if (arWidgetType == ARVideoButtonLink) {
            widget = new ARVideoButtonToUrlWidget();
        } else if (arWidgetType == ARTextLink) {
            widget = new ARTextWidget();
        } else if (arWidgetType == Web) {
            widget = new ARWebWidget();
        } else {
            return null;
        }
        return widget;
    }

    /*
     * 自定义的ARWidget
     */
    @Override
    public ARWidget createCustomerARWidget(int arWidgetType, JSONObject properties) {
        // No custom widget types are supported, so every call returns null.
        return null;
    }

    @Override
    public void onCloudRecoFail(int arg) {
        this.showOpenGLScan(false);
    }

    @Override
    public void onCloudRecoSuccess(RecoData result) {
        this.showOpenGLScan(false);
    }

    @Override
    public void onWidgetDetected(ARWidget widget) {
        super.onWidgetDetected(widget);
        // A detected widget stops the scan line and hides the frame and borders (message 2).
        mHandler.sendEmptyMessage(2);
    }

    @Override
    public void onWidgetDisappear(ARWidget widget) {
        super.onWidgetDisappear(widget);
        // When the widget is lost, scanning restarts with the frame shown (message 1).
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A stop request hides the frame and borders and clears the flag, so a later message 1 starts
     * the loop afresh.
     */
    private void moveDownAnimation() {
        if (isNeedStopMoveAnimation) {
            isNeedStopMoveAnimation = false;
            frameView.setVisibility(View.GONE);
            hideBorder();
            line.clearAnimation();
        } else {
            frameView.setVisibility(View.VISIBLE);
            showBorder();
            // fillAfter is false, so the line snaps back after each leg; setting this fragment as
            // listener lets onAnimationEnd start the next leg.
            if (moveDownAnimation == null) {
                moveDownAnimation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.line_move_down);
                moveDownAnimation.setFillAfter(false);
                moveDownAnimation.setAnimationListener(this);
            }
            line.startAnimation(moveDownAnimation);
        }
    }

    /**
     * Unlike the down leg, the up leg does not show the frame and borders again; it relies on the
     * down leg having shown them.
     */
    private void moveUpAnimation() {
        if (isNeedStopMoveAnimation) {
            isNeedStopMoveAnimation = false;
            frameView.setVisibility(View.GONE);
            hideBorder();
            line.clearAnimation();
        } else {
            if (moveUpAnimation == null) {
                moveUpAnimation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.line_move_up);
                moveUpAnimation.setFillAfter(false);
                moveUpAnimation.setAnimationListener(this);
            }
            line.startAnimation(moveUpAnimation);
        }
    }

    /**
     * Keeps the loop going: the end of the down leg starts the up leg and the reverse, and each
     * leg checks the stop flag first.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == moveDownAnimation) {
            moveUpAnimation();
        } else if (animation == moveUpAnimation) {
            moveDownAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Setting the flag and clearing the line's animation together ends the loop and hides the
     * whole scanning frame.
     */
    private void hideAnimation() {
        isNeedStopMoveAnimation = true;
        line.clearAnimation();
        frameView.setVisibility(View.GONE);
        hideBorder();
    }

    private void hideBorder() {
        topBorder.setVisibility(View.GONE);
        leftBorder.setVisibility(View.GONE);
        rightBorder.setVisibility(View.GONE);
        // A background resource of 0 removes the bottom layout's background; showBorder puts the
        // border drawable back.
        bottomLay.setBackgroundResource(0);
    }

    private void showBorder() {
        topBorder.setVisibility(View.VISIBLE);
        leftBorder.setVisibility(View.VISIBLE);
        rightBorder.setVisibility(View.VISIBLE);
        bottomLay.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.border));
    }
}
