/*
 * Broadcast receiver that switches airplane mode on when its alarm fires and then books the alarm
 * that switches it off again. onReceive writes the system airplane setting and broadcasts the
 * change. It then reads the saved off time from the preferences named by
 * SuperFlyActivity.SETTING_INFO, finds the next occurrence of that time and schedules
 * AlarmReceiver2 for it. AlarmReceiver2 does the reverse and schedules this class, so the two
 * receivers keep handing over to each other. Each pass ends by replacing the ongoing notification
 * and showing a toast with the countdown from calcTime.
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

public class AlarmReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 开启飞行模式
		Settings.System.putInt(context.getContentResolver(),
		            Settings.System.AIRPLANE_MODE_ON, 1);
		// Announces the change to receivers of ACTION_AIRPLANE_MODE_CHANGED; the state extra true
		// matches the value 1 just written.
		Intent intent2 = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent2.putExtra("state", true);
		context.sendBroadcast(intent2);

		Toast.makeText(context, "开启飞行模式", Toast.LENGTH_LONG).show();
		//预约下一次关闭飞行模式
		
		//获取下一个关闭的时间
		SharedPreferences settings = context.getSharedPreferences(SuperFlyActivity.SETTING_INFO, Context.MODE_PRIVATE);
		
		// nowC stays untouched as the starting instant for calcTime, while c is moved forward to
		// the off time.
		Calendar nowC = Calendar.getInstance();
		Calendar c = Calendar.getInstance();

		int nowhour = c.get(Calendar.HOUR_OF_DAY);
		int nowmin = c.get(Calendar.MINUTE);
		
		// Both keys default to 0, so with nothing saved the off time is 00:00.
		int offTimeHour = settings.getInt("offtimehour", 0);
		int offTimeMinute = settings.getInt("offtimeminute",0);
			
		// The off time moves to tomorrow only once now is strictly past it. With off at 06:00, a
		// run at 22:15 targets tomorrow and a run at 05:30 targets today. A run during 06:00
		// itself also stays on today.
		if(nowhour > offTimeHour ){
			// Calendar is lenient by default, so a day past the month's end rolls over: the 31st
			// plus one in a 31-day month becomes the 1st of the next month.
			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+1);
		}else if(nowhour == offTimeHour && nowmin > offTimeMinute){
			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+1);
		}
		
		
		c.set(Calendar.HOUR_OF_DAY, settings.getInt("offtimehour",0));
		c.set(Calendar.MINUTE, settings.getInt("offtimeminute",0));
		c.set(Calendar.SECOND, 0);
		
 		Intent intent3 = new Intent(context,AlarmReceiver2.class);
		// Request code 0 and this component match the PendingIntents built in SuperFlyActivity, so
		// setting it again replaces any earlier alarm for AlarmReceiver2, and cancelAlarm can find
		// and remove it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent3, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		
		// The ticker is the countdown, such as "8小时30分钟后关闭飞行模式". The content text prints hour and
		// minute without padding, so 06:05 reads "6时5分关闭飞行模式！".
		setNotification(context,  calcTime(c,nowC) + "后关闭飞行模式", settings.getInt("offtimehour",0) + "时" + settings.getInt("offtimeminute",0) + "分关闭飞行模式！");
		Toast.makeText(context.getApplicationContext(), calcTime(c,nowC) + "后关闭飞行模式", Toast.LENGTH_LONG).show();

	}
	
	/**
	 * Posts the app's single ongoing notification, but only while showNotification is true, which
	 * is also the value before the toggle is ever used.
	 */
	public void setNotification(Context context, String tickerText,String contentText){
		
		SharedPreferences settings = context.getSharedPreferences(
				SuperFlyActivity.SETTING_INFO, Context.MODE_PRIVATE);
		if(settings.getBoolean("showNotification", true)){
			// Get a reference to the NotificationManager:
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	
			int icon = R.drawable.icon;   // icon from resources
			long when = System.currentTimeMillis();
	
			Notification notification = new Notification(icon,tickerText, when);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			
			Intent notificationIntent = new Intent(context, SuperFlyActivity.class);
			notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			// The custom layout shows contentText beside the icon; tickerText goes only to the
			// Notification constructor.
			RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification_view);
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			contentView.setTextViewText(R.id.text, contentText);
			notification.contentView = contentView;
			notification.contentIntent = contentIntent;
			
			// R.string.app_name is the id used by every setNotification in the app, so each call
			// replaces the previous schedule notification rather than adding another.
			mNotificationManager.notify(R.string.app_name, notification);
		}
	
		
	}
	
	/**
	 * Splits target - now into whole days, hours and minutes, dropping seconds. For example,
	 * 90,061,000 ms gives "1天1小时1分钟". A zero day or hour part is left out, but minutes always
	 * show, so 30 s gives "0分钟".
	 */
	public String calcTime(Calendar target,Calendar now){
		long resMillis = target.getTimeInMillis() - now.getTimeInMillis();
		
		// 1000*60*60*24 is 86,400,000 and fits in int; multiplying it by the long day keeps the
		// following products in long.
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
