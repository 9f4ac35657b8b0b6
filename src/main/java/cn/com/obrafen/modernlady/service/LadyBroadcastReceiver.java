/*
 * Turns two custom broadcast actions into status-bar notifications that open SchemeActivity with
 * the title and url as extras. Nothing happens when the intent is null, when DataHelper reports
 * push as disabled, or when the action is neither of the two. The push variant reads its text from
 * a JSON extra, while the local variant reads plain string extras. Both take their notification ID
 * from the clock through getCurrentDataTime.
 */
package cn.com.obrafen.modernlady.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.activity.SchemeActivity;
import cn.com.obrafen.modernlady.utils.DataHelper;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LadyBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e("I.LADY", "Receiver intent null");
        } else if(!DataHelper.isPushServiceEnable(context)) {
        	
        } else{
        	String action = intent.getAction();
            try{
                if ("com.mm.ilady.and.UPDATE_STATUS".equals(action)) {
    	            if (intent.getExtras()==null) {
    		            Log.e("I.LADY", "Extras is null: "+action);
    		            return;
    	            }
                    // url and alert default to empty when absent. If alert is empty, aps.alert is
                    // tried next. An unparsable payload throws into the catch below, and no
                    // notification is posted.
                    JSONObject jsonData = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                    String title = context.getString(R.string.app_name);
                    String url = jsonData.optString("url", "");
                    String msg = jsonData.optString("alert", "");
                    if(TextUtils.isEmpty(msg) && jsonData.has("aps")) {
                    	JSONObject apns = jsonData.getJSONObject("aps");
                    	msg = apns.optString("alert", "");
                    }
                    sendPushNotification(context, title, msg, url);
                    return;
                } else if ("com.mm.ilady.and.LOCAL_NOTIFICATION".equals(action)) {
                	// The title falls back to the app name. msg and url are passed on as they are,
                	// and may be null.
                	String title = intent.getStringExtra("title");
                	if (TextUtils.isEmpty(title)) {
    		            title = context.getString(R.string.app_name);
                	}
                	sendLocalNotification(context, title, intent.getStringExtra("msg"), intent.getStringExtra("url"));
                	return;
                }
            }catch(JSONException ex){
                Log.e("I.LADY", "JSONException: " + ex.getMessage());
            }
        }
	}
	
	private void sendPushNotification(Context context, String title, String msg, String url) {
		
        Intent it = new Intent(context, SchemeActivity.class);
        it.putExtra("title", title);
        it.putExtra("url", url);
        it.putExtra("type", "push");// type 此处代表是通知
        // The same number serves as both the PendingIntent request code and the notification ID.
        // Different request codes keep separate PendingIntents, each with its own extras.
        int id = getCurrentDataTime();
        PendingIntent pi = PendingIntent.getActivity(
        		context, id, it, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setContentIntent(pi);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i("I.LADY", "notify notification(url : " + url + ").");
        // A non-empty url becomes the notification tag, so the tag and ID together identify this
        // notification. An empty url posts it without a tag.
        if (TextUtils.isEmpty(url)) {
        	notificationManager.notify(id, mBuilder.build());
		}else{
			notificationManager.notify(url, id, mBuilder.build());
		}
	}

	public void sendLocalNotification(Context context, String title, String msg, String url) {
		
		 Intent it = new Intent(context, SchemeActivity.class);
	        it.putExtra("title", title);
	        it.putExtra("url", url);
	        it.putExtra("type", "push");// type 此处代表是通知
	        int id = getCurrentDataTime();
	        PendingIntent pi = PendingIntent.getActivity(
	        		context, id, it, PendingIntent.FLAG_ONE_SHOT);
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	        mBuilder.setAutoCancel(true);
	        mBuilder.setContentTitle(title);
	        mBuilder.setContentText(msg);
	        mBuilder.setContentIntent(pi);
	        mBuilder.setSmallIcon(R.drawable.ic_launcher);
	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // Local notifications are always posted without a tag, so only the clock-based ID
	        // tells them apart.
	        notificationManager.notify(id, mBuilder.build());
	}
	
	/**
	 * 由当前时间生成通知 ID
	 * 
	 * @return
	 */
	private int getCurrentDataTime() {
		return parseIntTime(new Date().getTime());
	}

	/**
	 * 取时间在一年（31536000 秒）内的秒数，再乘以 1000 转为 int
	 * 
	 * @param time
	 * @return
	 */
	private int parseIntTime(long time) {
		// For example, 31,536,005,000 ms becomes 31,536,005 s, which leaves 5 after the modulo,
		// giving 5000.
		return (int) (((time / 1000) % 31536000L) * 1000);
	}
	
	private void logCloudData(String action, String channel, JSONObject data){
        Log.i("I.LADY", "got action " + action + " on channel " + channel + " with:");
        // Logs each top-level key with its string value. optString falls back to null, which
        // prints as "null".
        Iterator itr = data.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Log.i("I.LADY", "..." + key + " => " + data.optString(key, null));
        }
    }
}
