// Stand-in for the SDK's bundled copy of the android-query library (AQuery): the code only builds it
// from a Context and hands it to CysavanApi.postJsonString, which makes its request without it.
package com.bradelix.androidquery;

import android.content.Context;

public class AndQuery {
	public AndQuery(Context context) {
	}
}
