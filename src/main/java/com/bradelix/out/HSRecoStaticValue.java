/*
 * Holds shared static values for recognition: negative error codes, a timing map, a log tag and
 * the widget resource type names. None are final, so any code can reassign them.
 */
package com.bradelix.out;

import java.util.HashMap;

public class HSRecoStaticValue
{

	/** Recognition Error ---------------- */
	public static int HSRecoUnknownErrorType = -1;
	public static int HSRecoAuthenticationErrorType = -2;
	public static int HSRecoTimedOutErrorType = -3;
	public static int HSRecoUnableToRequestErrorType = -4;
	public static int HSRecoServerStatusErrorType = -5;
	public static int HSRecoNoMatchImageErrorType = -6;

	/**
	 * One static mutable map shared by every user of the class.
	 */
	public static HashMap<String, String> RECOTIME = new HashMap<String, String>();
	public static String TAG = "TimeTest";

	/**
	 * Sixteen type names, so array positions run from 0 to 15.
	 */
	public static String[] widgetType = {
			"RESOURCE_TYPE_URL",
			"RESOURCE_TYPE_IMAGE",
			"RESOURCE_TYPE_VIDEO",
			"RESOURCE_TYPE_WEIBO",
			"RESOURCE_TYPE_BLOG",
			"RESOURCE_TYPE_SHOP",
			"RESOURCE_TYPE_NEWS",
			"RESOURCE_TYPE_EVENTS",
			"RESOURCE_TYPE_MAP",
			"RESOURCE_TYPE_SUMBIT",
			"RESOURCE_TYPE_MUSIC", "RESOURCE_TYPE_PHONE",
			"RESOURCE_TYPE_OTHER", "RESOURCE_TYPE_JXF", "RESOURCE_TYPE_AR",
			"RESOURCE_TYPE_TEXT" };

}
