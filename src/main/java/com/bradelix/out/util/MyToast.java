/*
 * Shows toasts: plain short or long text through Toast.makeText, or a centered toast whose view is
 * the "v_toast" layout found at run time through ResourceIdByName.
 */
package com.bradelix.out.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast extends Toast {

	public MyToast(Context context) 
	{
		super(context);
	}

	public static void show(Context context, String str)
	{
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	public static void show(Context context, String str, int duration)
	{
		Toast.makeText(context, str, duration).show();
	}
	public static void showLongTime(Context context, String str)
	{
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
	public static void showMiddle(Context context, String msg)
	{
		// The app's package must contain a "v_toast" layout whose root is a TextView, otherwise
		// inflating or the cast fails.
		int resourseIdByName = ResourceIdByName.getResourseIdByName(context.getPackageName(), "layout", "v_toast");
		TextView 	tv = (TextView) LayoutInflater.from(context).inflate(resourseIdByName, null);
		 tv. setText(msg);
		 Toast toast = new Toast(context);
		 toast.setDuration(Toast.LENGTH_SHORT);
		 // Centered and moved 200 pixels down, while the long variant stays at the exact center.
		 toast.setGravity(Gravity.CENTER, 0, 200);
		 toast.setView(tv);
		 toast.show();
	}
	public static void showMiddleLongTime(Context context, String msg)
	{
		int resourseIdByName = ResourceIdByName.getResourseIdByName(context.getPackageName(), "layout", "v_toast");
		TextView 	tv = (TextView) LayoutInflater.from(context).inflate(resourseIdByName, null);
		 tv. setText(msg);
		 Toast toast = new Toast(context);
		 toast.setDuration(Toast.LENGTH_LONG);
		 toast.setGravity(Gravity.CENTER, 0, 0);
		 toast.setView(tv);
		 toast.show();
	}

}
