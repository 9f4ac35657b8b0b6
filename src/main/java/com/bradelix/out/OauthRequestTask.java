/*
 * Runs CysavanApi.startAuth on AsyncTask's background thread and returns its result; both extra
 * hook methods are empty.
 */
package com.bradelix.out;

import android.os.AsyncTask;

import com.bradelix.net.CysavanApi;

public class OauthRequestTask extends AsyncTask<Object, Integer, Object> {

	@Override
	protected Object doInBackground(Object... params) {
		return CysavanApi.startAuth();
	}

	protected void doPostExecute(Object result) {
	}

	protected void doExecuteError(String errorString) {
	}

}
