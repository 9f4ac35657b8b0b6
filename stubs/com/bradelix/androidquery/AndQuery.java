// Stand-in for the SDK's bundled copy of the android-query library (AQuery): the code only builds it
// from a Context and hands it to CysavanApi.postJsonString, so it keeps that Context.
package com.bradelix.androidquery;

import android.content.Context;

public class AndQuery {
	private final Context context;

	public AndQuery(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
