/*
 * Hosts the user-profile area: a main fragment built from the launch intent's "url" extra (or
 * "/profile/index2"), with sub-pages pushed onto the fragment back stack above it. Pages reach the
 * activity through Notification events, which it receives only between onResume and onPause and
 * dispatches in onNotificationEvent to page loaders, back navigation, avatar picking and Weibo or
 * WeChat login. A valid Weibo authorization starts BindSinaTask, which posts the token to the
 * server and, on the success code, broadcasts "update_login" and pops back to the main page.
 * URLRouter's profile-shown flag is set in onCreate and cleared in onDestroy.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.fragment.ProfileClubCommitableWebViewFragment;
import cn.com.obrafen.modernlady.fragment.ProfileCommitableWebViewFragment;
import cn.com.obrafen.modernlady.fragment.ProfileDetailFragment;
import cn.com.obrafen.modernlady.fragment.ProfileFragmentBase;
import cn.com.obrafen.modernlady.fragment.ProfileMainFragment;
import cn.com.obrafen.modernlady.fragment.ProfileSettingFragment;
import cn.com.obrafen.modernlady.fragment.ProfileWebViewFragment;
import cn.com.obrafen.modernlady.fragment.RecommendedAppListFragment;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.utils.StringUtils;
import cn.com.obrafen.modernlady.utils.URLRouter;

import com.flurry.android.FlurryAgent;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {

    private static final String TAG = "ProfileActivity";

    /**
     * URL prefixes tested with startsWith in the "profile_init" branch, so query strings after
     * them still match, e.g. "/profile/password?x=1" opens the password page; the feedback path is
     * used by loadFeedbackPage.
     */
    private static final String PROFILE_DETAIL_URL    = "/profile/detail2";
    private static final String PROFILE_PASSWORD_URL  = "/profile/password";
    private static final String PROFILE_COLLECT_URL   = "/profile/collect";
    private static final String PROFILE_INFO_URL      = "/profile/info";
    private static final String PROFILE_FEEDBACK_URL  = "/profile/feedback2";

    private Drawable mBackgroundDrawable;

    /**
     * Both are created by initWeiBoSDK at the start of onCreate; mWBAPI also receives every
     * onActivityResult so the Weibo SDK can complete an authorize call.
     */
    private AuthInfo mAuthInfo;
    private IWBAPI mWBAPI;

    /** 当前登录用户的访问令牌 */
    private Oauth2AccessToken mAccessToken;

    private ViewGroup mRootContainer;
    private ViewGroup mFragmentContainer;

    /**
     * Root page created once in loadDefaultPage; several paths call triggerPageResumeEvent on it
     * so it refreshes when a sub-page or login flow finishes.
     */
    private ProfileMainFragment mMainFragment;

    /** 当前的Fragment页 */
    private Fragment mCurrentFragment;

    /**
     * Built in onCreate, shown in BindSinaTask.onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog mBindProgressDlg;

    /**
     * Raw cookie string handed in by fragments through setCurrentCookies and parsed by
     * checkLoginState.
     */
    private String mCurrentCookies;

    /**
     * Absolute endpoint for the Weibo bind POST, built from Config.BASE_URL.
     */
    private final String BIND_SINA_URL = Config.BASE_URL + "/api/user/sso";

    /** 微信SDK相关句柄 */
    private IWXAPI mWXApi;

    /** 新浪微博相关参数 */
    private String mToken;
    /**
     * mUID and mToken come from the access token in AuthListener.onComplete, the names from the
     * "weibo_login" event; BindSinaTask reads them on a background thread and sends mNickName as
     * "name".
     */
    private String mUID;
    private String mUserName;
    private String mNickName;
    /**
     * Reset to "" before each bind, then set to the server's msg or the local success text; shown
     * only when non-empty.
     */
    private String mSinaBindMessage;

    /**
     * Forwards every event to onNotificationEvent; it is registered in onResume and removed in
     * onPause, so events only arrive while the activity is in the foreground.
     */
    private Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener(){

        @Override
        public void onEvent(Map<String, String> data) {
            ProfileActivity.this.onNotificationEvent(data);
        }
    };


    /**
     * Builds the Weibo auth settings (app key, redirect URI, scope "all") and registers the SDK;
     * both init callbacks are empty, so neither outcome is acted on here.
     */
    private void initWeiBoSDK() {
        // SDK参数初始化，appKey, redirectUri, scope
        mAuthInfo = new AuthInfo(ProfileActivity.this, "YOUR_WEIBO_APP_KEY",
                "http://www.sina.com", "all");
        mWBAPI = WBAPIFactory.createWBAPI(ProfileActivity.this);
        mWBAPI.registerApp(ProfileActivity.this, mAuthInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
            }

            @Override
            public void onInitFailure(Exception e) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initWeiBoSDK();

        /** 设置当前展示的是个人中心页 */
        URLRouter.getInstance().setProfileShown(true);

        /** 获取相关UI组件 */
        mRootContainer = (ViewGroup)findViewById(R.id.profile_activity_root_container);
        mFragmentContainer = (ViewGroup)findViewById(R.id.profile_activity_fragment_container);
        mBindProgressDlg = new ProgressDialog(this);
        mBindProgressDlg.setMessage(getString(R.string.sina_bind_msg));

        /** 根据页面跳转参数加载默认的展示内容 */
        Bundle bundle = getIntent().getExtras();
        String url = "/profile/index2";
        // A "url" extra replaces the default index page as the main fragment's start URL.
        if(bundle != null && bundle.containsKey("url")){
            url = bundle.getString("url");
        }
        loadDefaultPage(url);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /** 打点 */
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();

        /** 通知应用当前页面已恢复 */
        MobclickAgent.onResume(this);
        // Paired with activityPaused in onPause so the Application can track whether this activity
        // is in the foreground.
        Application application = (Application) getApplication();
        application.activityResumed();

        /** 监听个人中心界面中的所有事件 */
        Notification.registerNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        /** 通知应用当前页面已暂停 */
        MobclickAgent.onPause(this);
        Application application = (Application) getApplication();
        application.activityPaused();

        /** 移除个人中心界面中的所有事件的监听 */
        Notification.unregisterNotificationListener(mNotificationListener);
    }

    /**
     * Ends the Flurry session opened in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        /** 打点 */
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        /** 重置跳转标记 */
        URLRouter.getInstance().setProfileShown(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The custom exit animation is applied only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.pop_right_in, R.anim.pop_right_out);
        }
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked; the avatar flow requests it with code 110 when it is
     * missing.
     */
    private boolean checkPermission() {
        return checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 110 is the code passed to requestPermissions in the "avatar_photo" branch; on a
            // grant the gallery pick resumes on the current page if it is a ProfileFragmentBase,
            // while a denial or an empty result array does nothing.
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mCurrentFragment instanceof ProfileFragmentBase) {
                        ((ProfileFragmentBase) mCurrentFragment).pickAvatarFromGallery();
                    }
                }
                break;
            default:
                break;
        }
    }

    /** 通知监听句柄 */
    protected void onNotificationEvent(Map<String, String> data) {
        /** 获取参数中的事件名称 */
        String event = data.get("event");
        // Dispatches on the "event" value; the branches are exclusive and an unrecognised event
        // name falls through every test and does nothing.
        if(event.equals("avatar_photo")){
            /** 需要重新触发onResume事件 */
            if(mMainFragment != null){
                // The main page is refreshed before the picker opens.
                mMainFragment.triggerPageResumeEvent();
            }
            if (checkPermission()) {
                if (mCurrentFragment instanceof ProfileFragmentBase) {
                    ((ProfileFragmentBase) mCurrentFragment).pickAvatarFromGallery();
                }
            } else {
                requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 110);
            }
        } else if(event.equals("setting")) {
            /** 跳转到设置界面 */
            int uid = -1;
            // uid is parsed only to test that it is non-negative; a missing or unparsable value
            // leaves -1, so the flag then rests on the cookies alone. E.g. uid "0" yields a
            // logged-in settings page even with no cookies.
            if(data.containsKey("uid")){
                String uidStr = data.get("uid");
                try {
                    uid = Integer.parseInt(uidStr);
                } catch (Exception e) {
                }
            }
            loadSettingPage(checkLoginState() || uid >= 0);

        } else if (event.equals("recommended_app")) {
            /** 跳转到推荐应用列表 */
            loadRecommendedAppListPage();

        } else if(event.equals("profile_init")){
            /** 跳转到二级页面 */
            String url = data.get("url");
            String title = data.get("title");
            // needBackground returns true for any URL, so generic web pages always get the
            // background flag.
            boolean need_background = needBackground(url);

            /** 首先检查页面是否是详细信息编辑页 */
            if(url.startsWith(PROFILE_DETAIL_URL)){
                loadProfileDetailPage(url);
            }
            /** 其次检查页面是否为修改密码页 */
            else if(url.startsWith(PROFILE_PASSWORD_URL)){
                loadModifyPasswordPage(url);
            }
            /** 修改圈子信息页面 */
            else if(url.startsWith(PROFILE_INFO_URL)){
                loadClubModifyPage(url, title);
            }
            /** 其它URL均按正常的WebView方式加载 */
            else {
                loadCommonWebViewPage(url, title, need_background);
            }

        } else if(event.equals("close")){
            /** 根据Fragment栈调整返回 */
            if(getFragmentManager().getBackStackEntryCount() > 0) {
                /** 需要重新触发onResume事件 */
                mMainFragment.triggerPageResumeEvent();
                // The immediate pop runs synchronously, so the previous page is back before any
                // close_url below is routed; with an empty stack the activity finishes instead.
                getFragmentManager().popBackStackImmediate();
            }
            /** 直接关闭Activity */
            else {
                finish();
            }
            /** 如果需要关闭之后跳转到其他页面 */
            String url = data.get("close_url");
            // In both cases a "close_url" is routed afterwards; if it is absent nothing more
            // happens.
            if(url != null){
                URLRouter.getInstance().routeUrl(url);
            }

        } else if(event.equals("close-all")){
            final String targetUrl = data.get("close_url");

            Intent intent = new Intent(this, RootActivity.class);
            // CLEAR_TOP brings an existing RootActivity forward and finishes the activities above
            // it in the task, this one included.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            if (targetUrl != null) {
                // The route is posted with a 10 ms delay on this thread's Handler, so it runs
                // after the current event handling and the startActivity call have returned.
                Handler handler = new Handler();
                //延迟执行路由跳转
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        URLRouter.getInstance().routeUrl(targetUrl);
                    }
                }, 10);
            }

        }
        /** 微博登录 */
        else if(event.equals("weibo_login")){
            mUserName = data.get("username");
            mNickName = data.get("nickname");
            // The SDK's result comes back through onActivityResult and authorizeCallback to
            // AuthListener.
            mWBAPI.authorize(ProfileActivity.this, new AuthListener());

        } else if (event.equals("wechat_login")) {
            loginWithWeixin();
        } else if(event.equals("intro")){
            showIntro();

        } else if(event.equals("wechat_login_succeed")) {
            // Pops every back-stack entry, leaving only the main page, once WeChat login reports
            // success.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Creates the WeChat API once and reuses it; if the WeChat app is missing only an error is
     * shown. The request asks for scope "snsapi_userinfo" with an MD5 of a random UUID as state,
     * and this class does not keep the state value.
     */
    private void loginWithWeixin() {
        if (mWXApi == null) {
            mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        }
        if (!mWXApi.isWXAppInstalled()) {
            MessageCenter.showMessage("error", "请安装微信客户端");
        } else {
            // 发起微信授权请求
            mWXApi.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = StringUtils.md5(UUID.randomUUID().toString());
            mWXApi.sendReq(req);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is forwarded to the Weibo SDK when it exists, whatever the request
        // code.
        if (mWBAPI != null) {
            mWBAPI.authorizeCallback(this, requestCode, resultCode, data);
        }
    }

    /** 配置背景图片 */
    @SuppressWarnings("deprecation")
	public void setupBackgroundImage(){
        // Both containers are set to plain white, each only when it was found.
        if(mRootContainer != null){
            mRootContainer.setBackgroundColor(Color.WHITE);
        }
        if(mFragmentContainer != null){
            mFragmentContainer.setBackgroundColor(Color.WHITE);
        }

    }

    /** 去除背景图片 */
    @SuppressWarnings("deprecation")
	public void removeBackgroundImage(){
        // Undoes setupBackgroundImage: the root loses its background and the fragment container
        // becomes transparent.
        mRootContainer.setBackgroundDrawable(null);
        mFragmentContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    /** 提供用户退出登录的接口 */
    public void userLoggedOut(){
        // The logout broadcast goes out before finish so listeners update their state before this
        // activity closes.
        Notification.sendNotification("update_logout");
        finish();
    }

    /** 设置当前Activity的cookie状态 */
    public void setCurrentCookies(String cookies){
        // The result is the same as a plain assignment; the comparison only skips storing an equal
        // string.
        if(mCurrentCookies == null || !mCurrentCookies.equals(cookies)){
            this.mCurrentCookies = cookies;
        }
    }

    /** 设置当前展示的Fragment页面 */
    public void setCurrentFragment(ProfileFragmentBase fragment){
        // loadFragment also sets mCurrentFragment directly, without going through this method.
        if(mCurrentFragment != fragment){
            mCurrentFragment = fragment;
        }
    }

    /** 清空WebView的缓存 */
    public void clearWebCache(){
        // The success message is shown only when a main page exists to clear.
        if(mMainFragment != null){
            mMainFragment.clearWebCache();
            MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.clear_cache_succ_msg);
        }
    }

    /**
     * 加载问题反馈页面
     */
    public void loadFeedbackPage() {
        ProfileCommitableWebViewFragment fragment = ProfileCommitableWebViewFragment.newInstance(PROFILE_FEEDBACK_URL);
        loadFragment(fragment, "feedback_fragment");
    }

    /**
     * Logged in means the cookie string has an entry beginning with "token" and one beginning with
     * "uid", each with text after the name. E.g. "token=abc; uid=5" gives true, and a null cookie
     * string gives false.
     */
    private boolean checkLoginState() {
        boolean isLoggedIn = false;
        if (mCurrentCookies != null) {
            String[] cookiesArray = mCurrentCookies.split(";");
            boolean has_token = false;
            boolean has_uid = false;
            for (String cookie : cookiesArray) {
                if (cookie.trim().startsWith("token")) {
                    // The prefix test uses the trimmed entry, but the length check runs on the
                    // untrimmed one.
                    if (cookie.substring(5).length() >= 1) {
                        has_token = true;
                    }
                }
                if (cookie.trim().startsWith("uid")) {
                    if (cookie.substring(3).length() >= 1) {
                        has_uid = true;
                    }
                }
                if (has_token && has_uid) {
                    isLoggedIn = true;
                    break;
                }
            }
        }
        return isLoggedIn;
    }

    /**************************    以下方法为Fragement页面增删改查的快捷方式   ***************************/

    /** 获取空白状态下的默认展示页 */
    private void loadDefaultPage(String url){
        /** 创建自定义的内容页实例 */
        mMainFragment = ProfileMainFragment.newInstance(url);

        /** 通过Fragment的replace方法将展示页添加到容器内部 */
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The main page replaces the container without being added to the back stack, so it is the
        // root page, and a back press with an empty stack leaves the activity.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.profile_activity_fragment_container, mMainFragment, "default_profile_page");
        transaction.commit();

        /** 设置当前的展示页 */
        setCurrentFragment(mMainFragment);
    }

    /**
     * 欢迎页面
     */
    private void showIntro() {
        Intent intent = new Intent(this, SplashActivity.class);
        // SplashActivity is started with "load_root" set to false.
        intent.putExtra("load_root", false);
        startActivity(intent);
    }

    /**
     * 设置页面
     */
    private void loadSettingPage(boolean isLoggedIn) {
        // The settings page receives the login flag computed in the "setting" branch.
        ProfileSettingFragment fragment = ProfileSettingFragment.newInstance(isLoggedIn);
        loadFragment(fragment, "profile_setting_page");
    }

    /**
     * 推荐应用列表页面
     */
    private void loadRecommendedAppListPage() {
        RecommendedAppListFragment fragment = RecommendedAppListFragment.newInstance();
        loadFragment(fragment, "recommended_app_list_page");
    }

    /**
     * 详细信息编辑页
     */
    private void loadProfileDetailPage(String url) {
        ProfileDetailFragment fragment = ProfileDetailFragment.newInstance(url);
        loadFragment(fragment, "detail_page");
    }

    /**
     * 修改密码页面
     */
    private void loadModifyPasswordPage(String url) {
        ProfileCommitableWebViewFragment fragment = ProfileCommitableWebViewFragment.newInstance(url);
        loadFragment(fragment, "modify_password_page");
    }

    /**
     * 修改圈子信息页面
     */
    private void loadClubModifyPage(String url, String title) {
        ProfileClubCommitableWebViewFragment fragment = ProfileClubCommitableWebViewFragment.newInstance(url, title);
        loadFragment(fragment, "club_modify_page");
    }

    /**
     * 通用的界面跳转
     */
    private void loadCommonWebViewPage (String url, String title, boolean need_background) {
        ProfileWebViewFragment fragment = ProfileWebViewFragment.newInstance(url, title, need_background);
        // The tag includes the URL, so each generic page gets its own back-stack entry name.
        loadFragment(fragment, "web_view_for_" + url);
    }

    /**
     * 调用系统级API实现Fragment之间的跳转
     * @param fragment 即将加载的Fragment
     * @param tag Fragment栈标签
     */
    private void loadFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Each sub-page replaces the container content and is added to the back stack under tag,
        // so back or a "close" event returns to the page below.
        transaction.setCustomAnimations(1,
                R.animator.fade_out,
                R.animator.fade_in,
                2);
        transaction.replace(R.id.profile_activity_fragment_container, fragment)
                .addToBackStack(tag)
                .commit();
        // mCurrentFragment is updated at once, although commit only schedules the transaction.
        mCurrentFragment = fragment;
    }

    /********************************************************************************************/

    /** 提供用户离开时的回调方法 */
    @Override
    public void onUserLeaveHint() {
        // Forwards the leave hint to the Application.
        Application application = (Application)getApplication();
        application.onUserLeaveHint();
    }

    /** 是否需要设置背景图 */
    private boolean needBackground(String url){
        // Returns true for every URL.
        return true;
    }

    private class AuthListener implements WbAuthListener { // 微博登录相关

        @Override
        public void onComplete(Oauth2AccessToken accessToken) {
            // A valid session stores the uid and token and starts the bind request; an invalid one
            // only shows a failure message.
            mAccessToken = accessToken;
            if (mAccessToken.isSessionValid()) {
                mUID = mAccessToken.getUid();
                mToken = mAccessToken.getAccessToken();
                Log.d(TAG, "uid=" + mUID);
                // THREAD_POOL_EXECUTOR lets the bind run in parallel with other AsyncTasks instead
                // of queueing on the default serial executor.
                new BindSinaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                MessageCenter.showMessage("error", "微博登录失败");
            }
        }

        @Override
        public void onError(UiError error) {
            // The message is shown only when the Weibo app is not installed: getApplicationInfo
            // then throws, the catch leaves the flag false. With the app installed, errors pass
            // silently.
            boolean weiboAppExist = false;
            try {
                ApplicationInfo appInfo = ProfileActivity.this.getPackageManager()
                        .getApplicationInfo("com.sina.weibo", 0);
                if (appInfo != null && "com.sina.weibo".equals(appInfo.packageName)) {
                    weiboAppExist = true;
                }
            } catch (Exception e) {

            }
            if (!weiboAppExist) {
                MessageCenter.showMessage("error", "微博登录失败，请安装最新版微博应用");
            }
        }

        @Override
        public void onCancel() {
            // A cancelled authorization is only logged.
            Log.d(TAG, "weibo canceled.");
        }
    }

    /**
     * onPreExecute clears the message and shows the dialog, doInBackground posts the bind request,
     * and onPostExecute dismisses the dialog, refreshes on success and shows any message.
     */
    private class BindSinaTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute() {
            mSinaBindMessage = "";
            mBindProgressDlg.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The device's ANDROID_ID is sent as the "device" parameter.
            final String deviceId = Settings.Secure.getString(ProfileActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Form fields for the bind: type "weibo", the Weibo uid as value, the access token,
            // the nickname or "" if none, and the device id.
            Map<String, String> sinaParam = new HashMap<String, String>() {
                {
                    put("type", "weibo");
                    put("value", mUID);
                    put("token", mToken);
                    put("name", mNickName != null ? mNickName : "");
                    put("device", deviceId);
                }
            };
            // A null response means no usable reply: result stays false and the message stays "",
            // so no message is shown.
            JSONObject jsonObject = ConnectionUtils.postAndFetchJsonObjectByRequestingUrl(BIND_SINA_URL, sinaParam);
            boolean result = false;
            if (jsonObject != null) {
                try {
                    // getString throws when "code" or "msg" is missing; the catch leaves result
                    // false, and a missing "msg" also leaves the message "".
                    String resultCode = jsonObject.getString("code");
                    mSinaBindMessage = jsonObject.getString("msg");
                    // Only code "100000" counts as success; the server's msg is then replaced by
                    // the local success text and "update_login" is broadcast from this background
                    // thread.
                    if (resultCode.equals("100000")) {
                        mSinaBindMessage = getString(R.string.weibo_bind_success_msg);
                        Notification.sendNotification("update_login");
                        result = true;
                    }

                } catch (JSONException e) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mBindProgressDlg.dismiss();
            // TYPE_INFO marks success, the same type clearWebCache uses for its success message, and
            // TYPE_ERROR is used otherwise.
            int msgType = MessageCenter.TYPE_ERROR;
            if (result) {
                msgType = MessageCenter.TYPE_INFO;
                // On success the main page is refreshed and every sub-page is popped.
                mMainFragment.triggerPageResumeEvent();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // An empty message shows nothing, e.g. after a failed request.
            if (mSinaBindMessage != null && !"".equals(mSinaBindMessage)) {
                MessageCenter.showMessage(msgType, mSinaBindMessage);
            }
        }

    }
}
