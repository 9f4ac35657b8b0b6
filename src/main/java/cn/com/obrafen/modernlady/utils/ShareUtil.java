/*
 * Holds one shared, publicly writable IWXAPI reference in a static field.
 */
package cn.com.obrafen.modernlady.utils;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class ShareUtil {

	public static IWXAPI WX_API;
	
}
