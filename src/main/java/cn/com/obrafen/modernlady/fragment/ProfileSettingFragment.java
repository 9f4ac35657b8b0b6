/*
 * Builds the profile settings screen and wires its rows to actions. The sign-in state comes
 * through the arguments and decides whether the logout row is shown. A tap on that row runs
 * LogoutTask, which calls the logout API off the main thread behind a progress dialog and tells
 * the host ProfileActivity on success. Clearing the cache and opening feedback are handed to the
 * activity. The push switch reads and writes the stored push preference through DataHelper.
 */
package cn.com.obrafen.modernlady.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.activity.ProfileActivity;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.DataHelper;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.view.EvaSwitchBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileSettingFragment";
    private final String LOGOUT_API_URL = Config.BASE_URL + "/api/user/logout";

    private boolean mIsLoggedIn;
    private ProfileActivity mMainActivity;
    private ProgressDialog mLogoutProgressDlg;
    /**
     * Server message from the latest logout attempt; reset to empty before each request and shown
     * only when non-empty.
     */
    private String mLogoutMessage;
    private boolean mIsPushEnabled=true;
    public static ProfileSettingFragment newInstance(boolean isLoggedIn) {
        ProfileSettingFragment fragment = new ProfileSettingFragment();
        fragment.init(isLoggedIn);

        return fragment;
    }

    /**
     * Private, so pages come only from newInstance, which also stores the flag in the arguments.
     */
    private void init(boolean isLoggedIn) {
        mIsLoggedIn = isLoggedIn;
        Bundle args = new Bundle();
        args.putBoolean("logged_in", isLoggedIn);
        setArguments(args);
    }

    /** A page that the system recreates takes the sign-in state it was opened with from its arguments. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsLoggedIn = getArguments().getBoolean("logged_in");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mMainActivity = (ProfileActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.profile_setting, container, false);
        TextView logoutText = (TextView)rootView.findViewById(R.id.setting_logout);
        // When signed out, the row is removed from the layout and gets no click handler, so
        // LogoutTask can't start.
        if (!mIsLoggedIn) {
            logoutText.setVisibility(View.GONE);
        } else {
            logoutText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap starts a new task; the dialog it shows is the one created at the
                    // end of this method, before any tap can happen.
                    new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        TextView settingClearCache = (TextView)rootView.findViewById(R.id.setting_item_clear_cache);
        settingClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainActivity.clearWebCache();
            }
        });

        TextView feedback = (TextView) rootView.findViewById(R.id.setting_item_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainActivity.loadFeedbackPage();
            }
        });

        //获取本地保存的推送是否打开的状态
        mIsPushEnabled=DataHelper.isPushServiceEnable(container.getContext());

        EvaSwitchBar pushSwitch = (EvaSwitchBar)rootView.findViewById(R.id.setting_push_switch);

        // The switch starts from the stored value read just above, so it matches the saved choice
        // each time the view is built.
        pushSwitch.setChecked(mIsPushEnabled);

        // Each change is written right away, so the next build of this view reads it back.
        pushSwitch.setOnChangeListener(new EvaSwitchBar.OnChangeListener() {
            @Override
            public void onChange(final EvaSwitchBar switchBar, boolean newValue) {

                if(newValue==true){

                    DataHelper.setPushServiceEnable(getActivity(), true);//打开推送
                }else{

                    DataHelper.setPushServiceEnable(getActivity(), false);//关闭推送
                }
            }
        });

        // Created with the view, so it exists before any logout tap can start LogoutTask.
        mLogoutProgressDlg = new ProgressDialog(mMainActivity);
        mLogoutProgressDlg.setMessage(getString(R.string.setting_logout_msg));

        return rootView;
    }

    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Cleared so that a failed request shows no message left over from an earlier attempt.
            mLogoutMessage = "";
            mLogoutProgressDlg.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccessfullyLoggedOut = false;
            // Null when the request fails; the result is then false and, with no message, no toast
            // is shown.
            JSONObject json = ConnectionUtils.fetchJsonObjectByRequestingUrl(LOGOUT_API_URL);

            if (json != null) {
                try {
                    String code = json.getString("code");
                    // Read before the code check, so a reply with code "100000" but no "msg"
                    // throws here and counts as a failure.
                    mLogoutMessage = json.getString("msg");

                    // Only this code counts as a successful logout; any other code keeps the
                    // result false.
                    if (code.equals("100000")) {
                        isSuccessfullyLoggedOut = true;
                    }
                } catch (JSONException e) {
                    // Ignore.
                }
            }

            return isSuccessfullyLoggedOut;
        }

        @Override
        protected void onPostExecute(Boolean isLoggedOut) {
            mLogoutProgressDlg.dismiss();

            int messageToastType = MessageCenter.TYPE_ERROR;
            // Success switches to an info toast and tells the activity the user is signed out;
            // failure keeps the error toast type.
            if (isLoggedOut) {
                messageToastType = MessageCenter.TYPE_INFO;
                mMainActivity.userLoggedOut();
            }

            // The toast appears only when the server sent a message, so a failure without one ends
            // silently once the dialog closes.
            if (mLogoutMessage != null && !"".equals(mLogoutMessage)) {
                MessageCenter.showMessage(messageToastType, mLogoutMessage);
            }
        }
    }
}
