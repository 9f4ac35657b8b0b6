/*
 * Runs the authorization call on a background thread with the first two string arguments and
 * returns its result.
 */
package com.bradelix.net.oauth;

import android.os.AsyncTask;

import com.bradelix.net.CysavanApi;

public class OauthRequestTask extends AsyncTask<String, Integer, Object>
{
	@Override
	protected Object doInBackground(String... params)
	{
		Object obj;
        obj = CysavanApi.startAuth(params[0], params[1]);
		return obj;
	}
	
}
