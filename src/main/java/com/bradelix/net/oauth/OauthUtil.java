/*
 * Starts an authorization request in the background, then routes the outcome through a Handler. A
 * reply whose return code is "0" is saved as JSON with a timestamp and handed to the plugin. A
 * null or non-"0" reply posts an error message, which retries only when a saved reply already
 * exists. The key and secret are kept in fields so that the retry reuses them. expireOauth and
 * keepAliveOauth each post the stored parameters to a URL on a new thread.
 */
package com.bradelix.net.oauth;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.bradelix.data.OauthModel;
import com.bradelix.net.CysavanApi;
import com.bradelix.out.SnappPlugin;
import com.bradelix.utils.HttpUtil;
import com.bradelix.utils.SharedPreferencesUtil;
import com.bradelix.utils.SystemOut;

import java.util.HashMap;

public class OauthUtil
{
	String mAppKey = "";
	String mSectet = "";

	private final int DownloadTemplate = 1;

	private final int OauthError = 3;
	
	HashMap<String, String> parameters;
	// Handler Message
	Handler mHandler = null;

	public OauthUtil()
	{
		// The no-argument Handler binds to the constructing thread's Looper, so the constructor
		// must run on a thread that has one, such as the main thread.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case DownloadTemplate:
					OauthModel oauthModel = (OauthModel) msg.obj;
					SharedPreferencesUtil sharedUtil = SnappPlugin.getInstance().sharedPreferencesUtil;
					long oauthTime = System.currentTimeMillis();
					sharedUtil.saveString("http://plateform.cysavan.com/auth/sdk", JSON.toJSONString(oauthModel));
					sharedUtil.saveString("lastOAuth", String.valueOf(oauthTime));
					dealWithOauthModel(oauthModel);
					break;
				// A retry happens only when a saved reply exists. While one does, every failed
				// attempt posts this message again and starts another request.
				case OauthError:
					String oauthString = SnappPlugin.getInstance().sharedPreferencesUtil.getString("http://plateform.cysavan.com/auth/sdk");
					if (oauthString != null && !"".equals(oauthString))
					{
						doOauthRequest(mAppKey, mSectet);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	final void dealWithOauthModel(OauthModel oauthModel)
	{
		if (oauthModel != null)
		{
			SnappPlugin.setOauthModel(oauthModel);
		}
	}

	public void doOauthRequest(String appKey, String sectet)
	{
		mAppKey = appKey;
		mSectet = sectet;
		// onPostExecute runs on the main thread. A null result is routed to the error path, and a
		// non-null one is cast to OauthModel.
		OauthRequestTask oauthRequestTask = new OauthRequestTask()
		{
			protected void doPostExecute(Object result)
			{
				OauthModel oauthModel = (OauthModel) result;
				CysavanApi.TOKEN = oauthModel.getToken();
				SystemOut.print("SDK Test " + oauthModel.getApis().getRecognizeUrl());
				if (!"0".equals(oauthModel.getRetCode()))
				{
					mHandler.sendEmptyMessage(OauthError);
				}
				else
				{
					if (oauthModel != null)
					{
						Message message = mHandler.obtainMessage();
						message.obj = oauthModel;
						message.what = DownloadTemplate;
						mHandler.sendMessage(message);
						SharedPreferencesUtil sharedUtil = SnappPlugin.getInstance().sharedPreferencesUtil;
					}
				}
			}

			protected void doExecuteError(String error)
			{
				System.out.println("SDK Test " + error);
				mHandler.sendEmptyMessage(OauthError);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result != null)
				{
					doPostExecute(result);
				}
				else
				{
					doExecuteError("");
				}
			}
		};

		// An AsyncTask instance can execute only once, so each call builds a fresh task.
		oauthRequestTask.execute(new String[] {appKey, sectet});
	}

	public void expireOauth(HashMap<String,String> parameters)
	{
		this.parameters = parameters;
		// A missing or empty stored URI means no request is sent, and only the parameters are
		// kept.
		String expire_uri = SnappPlugin.getInstance().sharedPreferencesUtil.getString("expire_uri");
		if (null != expire_uri && expire_uri.length() > 0)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						HttpUtil.postMethod(expire_uri, parameters);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Posts the parameters last stored by expireOauth, which stay null if it was never called.
	 */
	public void keepAliveOauth(String keepalive_uri)
	{
		if (null != keepalive_uri && keepalive_uri.length() > 0)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						HttpUtil.postMethod(keepalive_uri, parameters); 
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
