/*
 * Receives Weixin SDK callbacks and, for a successful authorization response, exchanges the code
 * for an access token and binds that account to the app's user. onCreate and onNewIntent pass the
 * intent to the SDK, which calls onReq or onResp; a request or any non-auth response simply closes
 * the activity. The auth path runs AuthWeChatTask, which stores the token and openid in fields,
 * and on success it chains BindWeChatTask, which posts them with the device id. Both tasks show
 * the shared progress dialog while they run, the outcome is shown through MessageCenter, and the
 * success notification is sent from onDestroy.
 */
package cn.com.obrafen.modernlady.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.MessageCenter;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weixin callback activity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = WXEntryActivity.class.getSimpleName();

	/**
	 * Lets the task classes finish this activity.
	 */
	private WXEntryActivity me;
	private ProgressDialog mBindProgressDlg;
	/**
	 * Result text shown after a task ends; each task clears it first, and only the bind task fills
	 * it from the server reply.
	 */
	private String mWeChatBindMessage;
	/**
	 * Written in the background by one task and read by the next; they are set only on the auth
	 * path.
	 */
	private String mCode;
	private String mOpenID;
	private String mToken;
	private IWXAPI api;
	/**
	 * Set by BindWeChatTask on success and read in onDestroy.
	 */
	private boolean mSucceed;
	private final String BIND_WECHAT_URL = Config.BASE_URL + "/api/user/sso";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		mSucceed = false;

		mBindProgressDlg = new ProgressDialog(this);
		mBindProgressDlg.setMessage(getString(R.string.wechat_bind_msg));

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");

		// Hands the launching intent to the SDK, which then calls onReq or onResp on this
		// activity.
		api.handleIntent(getIntent(), this);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current for the reused activity before the new intent goes to the SDK.
		setIntent(intent);
		api.handleIntent(intent, this);
	}


	@Override
	public void onReq(BaseReq req) {
		finish();
	}


	@Override
	public void onResp(BaseResp resp) {
		Class<?> type = resp.getClass();

		if (type != SendAuth.Resp.class) {
			finish();
			return;
		}

		// wechat auth result
		SendAuth.Resp r = (SendAuth.Resp) resp;

		// Continues only on an OK result whose state string is exactly 32 characters long; every
		// other case shows the error and closes.
		if (r.errCode == BaseResp.ErrCode.ERR_OK && r.state.length() == 32) {
			mCode = r.code;

			// get the access-token
			(new AuthWeChatTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}

		// error
		MessageCenter.showMessage("error", "微信登录失败");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mSucceed) {
			Notification.sendNotification("wechat_login_succeed");
		}
	}

	// ======================================================================================
	// Process
	// ======================================================================================

	private class AuthWeChatTask extends AsyncTask<Void, Void, Boolean> {

		protected void onPreExecute() {
			mWeChatBindMessage = "";
			mBindProgressDlg.show();
		}


		protected Boolean doInBackground(Void... params) {
			String url;
			JSONObject obj;
			boolean result = false;

			// request token
			url = Config.WECHAT_TOKEN_URL + "?grant_type=authorization_code&appid="
					+ "YOUR_WECHAT_APP_ID" + "&secret=" + "YOUR_WECHAT_APP_SECRET" + "&code=" + mCode;
			obj = ConnectionUtils.fetchJsonObjectByRequestingUrl(url);

			if (obj != null) {
				try {
					mToken = obj.getString("access_token");
					mOpenID = obj.getString("openid");

					// Both values must be non-empty; a missing key throws JSONException, which
					// leaves result false.
					if (!mOpenID.isEmpty() && !mToken.isEmpty()) {
						result = true;
					}
				} catch (JSONException ignore) { }
			}
			return result;
		}


		protected void onPostExecute(Boolean result) {
			mBindProgressDlg.dismiss();

			if (result) {
				// bind wechat
				(new BindWeChatTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// On failure a message is shown only if one was set; either way the activity
				// closes.
				if (mWeChatBindMessage != null && !"".equals(mWeChatBindMessage)) {
					MessageCenter.showMessage(MessageCenter.TYPE_ERROR, mWeChatBindMessage);
				}
				me.finish();
			}
		}
	}

	private class BindWeChatTask extends AsyncTask<Void, Void, Boolean> {

		protected void onPreExecute() {
			mWeChatBindMessage = "";
			mBindProgressDlg.show();
		}


		protected Boolean doInBackground(Void... params) {
			// The device's Android ID is sent with the bind request as the device value.
			String deviceID = Settings.Secure.getString(getContentResolver(), "android_id");

			final HashMap<String, String> p = new HashMap<String, String>() {{
				put("type", "wechat");
				put("value", mOpenID);
				put("token", mToken);
				put("name", "");
				put("device", deviceID);
			}};

			JSONObject obj = ConnectionUtils.postAndFetchJsonObjectByRequestingUrl(BIND_WECHAT_URL, p);

			boolean result = false;

			if (obj != null) {
				try {
					// A code of 100000 counts as success and replaces the server's msg with the
					// local success text; any other code keeps msg for display.
					String code = obj.getString("code");
					mWeChatBindMessage = obj.getString("msg");

					if (code.equals("100000")) {
						mWeChatBindMessage = getString(R.string.wechat_bind_success_msg);
						result = true;

						Notification.sendNotification("update_login");
						result = true;
					}
				} catch (JSONException ignore) { }
			}
			return result;
		}


		protected void onPostExecute(Boolean result) {
			mBindProgressDlg.dismiss();
			// finish only schedules destruction, so mSucceed, which is set below on the same
			// thread, is already true by the time onDestroy runs.
			me.finish();

			int messageType = MessageCenter.TYPE_ERROR;
			if (result) {
				messageType = MessageCenter.TYPE_INFO;

				// the login-succeed notification is sent in onDestroy
				mSucceed = true;
			}

			// notice
			if (mWeChatBindMessage != null && !"".equals(mWeChatBindMessage)) {
				MessageCenter.showMessage(messageType, mWeChatBindMessage);
			}
		}
	}
}
