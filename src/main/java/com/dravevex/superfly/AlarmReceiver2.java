/*
 * Mirror of AlarmReceiver: switches airplane mode off when its alarm fires, then schedules
 * AlarmReceiver at the next saved on time, read from the ontimehour and ontimeminute preferences.
 * It then replaces the shared schedule notification and shows a toast with the countdown from
 * calcTime.
 */
package com.dravevex.superfly;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

public class AlarmReceiver2 extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// 关闭飞行模式
		Settings.System.putInt(context.getContentResolver(),
		            Settings.System.AIRPLANE_MODE_ON, 0);
		// Announces the change to receivers of ACTION_AIRPLANE_MODE_CHANGED with state false,
		// matching the 0 just written.
		Intent intent2 = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent2.putExtra("state", false);
		context.sendBroadcast(intent2);
	
		Toast.makeText(context, "关闭飞行模式", Toast.LENGTH_LONG).show();
		
		//预约下一次开启的时间
		
		Calendar nowC = Calendar.getInstance();
		// c is moved to the next on time, while nowC keeps the current instant for calcTime.
		Calendar c = Calendar.getInstance();
		SharedPreferences settings = context.getSharedPreferences(SuperFlyActivity.SETTING_INFO, Context.MODE_PRIVATE);
		
		int nowhour = c.get(Calendar.HOUR_OF_DAY);
		int nowmin = c.get(Calendar.MINUTE);
		
		int onTimeHour = settings.getInt("ontimehour",0);
		int onTimeMinute = settings.getInt("ontimeminute",0);
		
		int nowday = c.get(Calendar.DAY_OF_MONTH);
		
		// The on time moves to tomorrow only when now is strictly past it. With on at 22:00, a run
		// at 06:00 targets tonight and a run at 22:30 targets tomorrow. A run during 22:00 itself
		// keeps today.
		if(nowhour > onTimeHour ){
			nowday++;
		}else if(nowhour == onTimeHour && nowmin > onTimeMinute){
			nowday++;
		}
		// nowday may exceed the month's length; the lenient Calendar rolls day 32 of a 31-day
		// month over to the 1st of the next one.
		c.set(Calendar.DAY_OF_MONTH, nowday);
		
		c.set(Calendar.HOUR_OF_DAY, settings.getInt("ontimehour",0));
		c.set(Calendar.MINUTE, settings.getInt("ontimeminute",0));
		c.set(Calendar.SECOND, 0);
		
 		Intent intent3 = new Intent(context,AlarmReceiver.class);
		// Same component and request code 0 as in SuperFlyActivity, so this replaces any pending
		// AlarmReceiver alarm and cancelAlarm can cancel it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent3, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		
    	// The content text uses unpadded numbers, so an on time of 22:00 shows "22时0分开启飞行模式！".
    	setNotification(context, calcTime(c,nowC) + "后开启飞行模式", settings.getInt("ontimehour",0) + "时" + settings.getInt("ontimeminute",0) + "分开启飞行模式！");	
		Toast.makeText(context, calcTime(c,nowC) + "后开启飞行模式", Toast.LENGTH_LONG).show();

	}
	
	public void setNotification(Context context,String tickerText,String contentText){
		SharedPreferences settings = context.getSharedPreferences(
				SuperFlyActivity.SETTING_INFO, Context.MODE_PRIVATE);
		// Nothing is posted when the user has switched notifications off; the key reads true until
		// first written.
		if(settings.getBoolean("showNotification",true)){
			// Get a reference to the NotificationManager:
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	
			int icon = R.drawable.icon;   // icon from resources
			long when = System.currentTimeMillis();
	
			Notification notification = new Notification(icon,tickerText, when);
			// An ongoing notification stays until it is replaced under the same id or cleared, as
			// cancelAlarm does with cancelAll.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			
			Intent notificationIntent = new Intent(context, SuperFlyActivity.class);
			notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification_view);
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			contentView.setTextViewText(R.id.text, contentText);
			notification.contentView = contentView;
			notification.contentIntent = contentIntent;
			
			mNotificationManager.notify(R.string.app_name, notification);
		}
		
		
	}
	
	/**
	 * Whole days, hours and minutes until target. For example, 3,660,000 ms gives "1小时1分钟". Minutes
	 * always appear, even when they are 0.
	 */
	public String calcTime(Calendar target,Calendar now){
		long resMillis = target.getTimeInMillis() - now.getTimeInMillis();
		
		// Because day is long, each later product is computed in long; the int constant 86,400,000
		// fits without overflow.
		long day = resMillis/(1000*60*60*24);
		long hour = (resMillis-day*1000*60*60*24)/(1000*60*60);
		long min = (resMillis-day*1000*60*60*24-hour*1000*60*60)/(1000*60);
		
		String res = "";
		
		if(day>0){
			res += day + "天";
		}
		
		if(hour>0){
			res += hour + "小时";
		}
		
		res += min + "分钟";
		
		return res;
	}



}
