/*
 * Shows styled toast messages at the top of the screen through a singleton created by initiate.
 * The constructor loads a background color and an icon for each type into arrays indexed by
 * TYPE_ERROR, TYPE_WARNING and TYPE_INFO. Each showMessage overload ends in showMessage(int,
 * String): type words are mapped to these constants, and resource ids are turned into text. That
 * method inflates message_layout, applies the color and icon, and shows it for LENGTH_SHORT.
 * initiate must be called first, because the overloads read sInstance.
 */
package cn.com.obrafen.modernlady.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.modernlady.R;

import java.util.Arrays;
import java.util.List;

public class MessageCenter {

	private static final String TAG = MessageCenter.class.getSimpleName();

	private static final int INVALID_TYPE = -1;

	private Context mContext;
	private int[] mBgColors;
	private int[] mIconDrawables;

	public static final int TYPE_ERROR = 0;
	public static final int TYPE_WARNING = 1;
	public static final int TYPE_INFO = 2;

	/**
	 * Lowercase words accepted by the string overloads; "failed" counts as an error and "success"
	 * as info.
	 */
	private final List<String> VALID_ERROR_MESSAGE_TYPE = Arrays.asList(new String[] { "error", "failed" });
	private final List<String> VALID_WARNING_MESSAGE_TYPE = Arrays.asList(new String[] { "warning" });
	private final List<String> VALID_INFO_MESSAGE_TYPE = Arrays.asList(new String[] { "info", "success" });

	private static MessageCenter sInstance;

	private MessageCenter(Context context) {
		mContext = context;

		// One slot per type constant 0..2; error and warning share the same color and icon.
		mBgColors = new int[3];
		mIconDrawables = new int[3];
		Resources res = mContext.getResources();
		mBgColors[TYPE_ERROR] = res.getColor(R.color.error_grey);
		mBgColors[TYPE_WARNING] = res.getColor(R.color.error_grey);
		mBgColors[TYPE_INFO] = res.getColor(R.color.success_red);
		mIconDrawables[TYPE_ERROR] = R.drawable.ic_message_error;
		mIconDrawables[TYPE_WARNING] = R.drawable.ic_message_error;
		mIconDrawables[TYPE_INFO] = R.drawable.ic_message_success;
	}

	/**
	 * Only the first call creates the instance; later calls with another context have no effect.
	 */
	public static void initiate(Context context) {
		if (sInstance == null) {
			sInstance = new MessageCenter(context);
		}
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * Lowercases before the lookup, so "ERROR" and "Failed" both give TYPE_ERROR; any other word
	 * yields INVALID_TYPE.
	 */
	private static int convertTypeFromString(String type) {
		String formattedType = type.toLowerCase();
		if (sInstance.VALID_ERROR_MESSAGE_TYPE.contains(formattedType)) {
			return TYPE_ERROR;
		} else if (sInstance.VALID_WARNING_MESSAGE_TYPE.contains(formattedType)) {
			return TYPE_WARNING;
		} else if (sInstance.VALID_INFO_MESSAGE_TYPE.contains(formattedType)) {
			return TYPE_INFO;
		}
		return INVALID_TYPE;
	}

	public static void showMessage(String type, int messageResId) {
		showMessage(type, sInstance.getContext().getString(messageResId));
	}

	/**
	 * Unknown type words are dropped without showing anything.
	 */
	public static void showMessage(String type, String message) {
		int typeConstant = convertTypeFromString(type);
		if (typeConstant != INVALID_TYPE) {
			showMessage(typeConstant, message);
		}
	}

	public static void showMessage(int type, int messageResId) {
		showMessage(type, sInstance.getContext().getString(messageResId));
	}

	public static void showMessage(int type, String message) {
		if (sInstance == null) {
			return;
		}
		// Rejects types outside 0..2 so the array lookups below stay in bounds.
		if (!sInstance.checkTypeRange(type)) {
			return;
		}
		// The literal "undefined" is swapped for a fixed fallback text.
		if (message.equals("undefined")) {
			message = "服务发生异常";
		}
		Toast toast = new Toast(sInstance.getContext());
		View layout = View.inflate(sInstance.getContext(), R.layout.message_layout, null);
		layout.setBackgroundColor(sInstance.mBgColors[type]);
		ImageView iconView = (ImageView) layout.findViewById(R.id.message_icon);
		iconView.setImageResource(sInstance.mIconDrawables[type]);
		TextView textView = (TextView) layout.findViewById(R.id.message_layout_msg_text);
		textView.setText(message);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		// FILL_HORIZONTAL with TOP stretches the toast across the full width at the top edge, with
		// no offset.
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
		toast.show();
	}

	private boolean checkTypeRange(int type) {
		return (type >= 0) && (type <= 2);
	}
}
