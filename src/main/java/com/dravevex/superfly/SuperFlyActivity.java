/*
 * Screen where the user picks daily on and off times for airplane mode, stores them in the
 * setting_info preferences and starts the alarm chain. onCreate restores the pickers and the
 * notification toggle and wires the buttons. The run button saves both times, refreshes the int
 * fields and calls runNextAlarm. runNextAlarm reads the current airplane setting to decide whether
 * the next event turns the mode on or off, then schedules AlarmReceiver or AlarmReceiver2. From
 * then on the receivers reschedule each other until the cancel button removes both alarms and the
 * app's notifications.
 */
package com.dravevex.superfly;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;

public class SuperFlyActivity extends Activity  {
	
	private AdView adView;
	
	/**
	 * Copies of the saved times, loaded in onCreate and reloaded on each run. The fallback
	 * branches of runNextAlarm compare against these rather than the preferences, so they must be
	 * current before it is called.
	 */
	int onTimeHour;
	int onTimeMinute;
	int offTimeHour;
	int offTimeMinute;
	
    /**
     * Preferences file name shared with both receivers, which read the same keys.
     */
    public static final String SETTING_INFO = "setting_info";
    
    
    @Override
    protected void onDestroy() {
    	// adView is created near the end of onCreate, so this relies on onCreate having finished.
    	adView.destroy();
    	super.onDestroy(); 
    }
    
	/**
	 * Assigned in onCreate and used by the listeners, setNotification and runNextAlarm, all of
	 * which run after it.
	 */
	SharedPreferences settings;
    /** Called when the activity is first created. */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
        
        Button runButton = (Button) findViewById(R.id.runButton);  
        Button cancelButton = (Button) findViewById(R.id.cancelButton); 
        final TimePicker onTime = (TimePicker) findViewById(R.id.onTime); 
        final TimePicker offTime = (TimePicker) findViewById(R.id.offTime); 
        ToggleButton toggleBtn = (ToggleButton)findViewById(R.id.toggleButton1);
        // The saved state is restored before the listener is attached, so this setChecked does not
        // run the listener and airplane mode is left as it is.
        toggleBtn.setChecked(settings.getBoolean("showNotification", true));
        toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				// The same switch does two things: it stores showNotification and sets airplane
				// mode at once. Checked writes 1 and broadcasts true; unchecked writes 0 and
				// broadcasts false.
				settings.edit().putBoolean("showNotification",isChecked).commit();
				
				if(isChecked){
					Settings.System.putInt(getContentResolver(),
				            Settings.System.AIRPLANE_MODE_ON, 1);
					Intent intent2 = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
					intent2.putExtra("state", true);
					sendBroadcast(intent2);
					Toast.makeText(SuperFlyActivity.this, "飞行模式已开启", Toast.LENGTH_LONG).show();
				}else{
					Settings.System.putInt(getContentResolver(),
				            Settings.System.AIRPLANE_MODE_ON, 0);
					Intent intent2 = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
					intent2.putExtra("state", false);
					sendBroadcast(intent2);
					Toast.makeText(SuperFlyActivity.this, "飞行模式已关闭", Toast.LENGTH_LONG).show();
				}
				
				
			}
        });
        
        onTimeHour = settings.getInt("ontimehour",0);
        onTimeMinute = settings.getInt("ontimeminute",0);
        offTimeHour = settings.getInt("offtimehour",0);
        offTimeMinute = settings.getInt("offtimeminute",0);
        
		
        // With no time stored yet, the pickers open at 22 here and at 6 for the off time below.
        if(settings.contains("ontimehour")){
        	onTime.setCurrentHour(onTimeHour);
        }else{
        	onTime.setCurrentHour(22);
        }
        
        // Minutes default to 0, so a first launch shows 22:00 and 06:00.
        onTime.setCurrentMinute(onTimeMinute);
        
        if(settings.contains("offtimehour")){
        	offTime.setCurrentHour(offTimeHour);
        }else{
        	offTime.setCurrentHour(6);
        }
        offTime.setCurrentMinute(offTimeMinute);
      
        runButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Identical on and off times are refused with a toast; nothing is saved or
				// scheduled.
				if(onTime.getCurrentHour()==offTime.getCurrentHour() && onTime.getCurrentMinute()==offTime.getCurrentMinute()){
					Toast.makeText(getApplicationContext(), "开始时间和结束时间不能相同，请从新输入！", Toast.LENGTH_LONG).show();
				}else{
					settings.edit().putInt("ontimehour",onTime.getCurrentHour()).putInt("ontimeminute",onTime.getCurrentMinute()).commit();
					settings.edit().putInt("offtimehour",offTime.getCurrentHour()).putInt("offtimeminute",offTime.getCurrentMinute()).commit();
					
					// The fields are reloaded from what was just committed, because the branches
					// of runNextAlarm at the on and off fallbacks compare against them.
					onTimeHour = settings.getInt("ontimehour",0);
			        onTimeMinute = settings.getInt("ontimeminute",0);
			        offTimeHour = settings.getInt("offtimehour",0);
			        offTimeMinute = settings.getInt("offtimeminute",0);
					runNextAlarm();
				}
							
			}
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Cancels both alarms whichever is pending, and clears the notification.
				cancelAlarm();
			}
        });
        
        
        
        // 创建一个ad view
	    adView = new AdView(this,AdSize.BANNER ,"YOUR_AD_UNIT_ID");
	   
	    // 寻找你的linear layout
	    LinearLayout layout = (LinearLayout)findViewById(R.id.adViewLayout);
	   
	    // 添加view到 linear layout中
	    layout.addView(adView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	   
	    // 开始载入Ad
	    AdRequest request = new AdRequest();
	    adView.loadAd(request);
        
    }
    
    /**
     * Same as the receivers' setNotification but with this activity as context. Because it uses
     * the shared id R.string.app_name, it and the receivers replace each other's notification.
     */
    public void setNotification(String tickerText,String contentText){
		if(settings.getBoolean("showNotification",true)){
			// Get a reference to the NotificationManager:
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	
			int icon = R.drawable.icon;   // icon from resources
			long when = System.currentTimeMillis();
	
			Notification notification = new Notification(icon,tickerText, when);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			
			Intent notificationIntent = new Intent(this, SuperFlyActivity.class);
			notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification_view);
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			contentView.setTextViewText(R.id.text, contentText);
			notification.contentView = contentView;
			notification.contentIntent = contentIntent;
			
			mNotificationManager.notify(R.string.app_name, notification);
		}
	
		
	}
	
	/**
	 * Both PendingIntents are rebuilt with the same components and request code 0 used when
	 * scheduling, so they match and cancel whichever alarm is pending. Airplane mode itself keeps
	 * its current state.
	 */
	protected void cancelAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(SuperFlyActivity.this,AlarmReceiver.class);
 		Intent intent2 = new Intent(SuperFlyActivity.this,AlarmReceiver2.class);
		PendingIntent pi = PendingIntent.getBroadcast(SuperFlyActivity.this, 0, intent, 0);
		PendingIntent pi2 = PendingIntent.getBroadcast(SuperFlyActivity.this, 0, intent2, 0);
		am.cancel(pi);
		am.cancel(pi2);
		Toast.makeText(getApplicationContext(), "已取消飞行模式定时！", Toast.LENGTH_LONG).show();
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager)getSystemService(ns);
		// Removes the ongoing schedule notification, which its flag would otherwise keep on
		// screen.
		nm.cancelAll();
		
	}
	
	/**
	 * Books the first alarm of the chain from the saved times, in one of three cases. If airplane
	 * mode is off and now lies inside the on–off window, the user decides whether to turn it on
	 * now or wait. If it is off and outside the window, the next on time is booked. If it is on,
	 * the next off time is booked.
	 */
	public void runNextAlarm(){
		
		// nowC is the fixed reference for the window test and the countdowns, while c is later
		// moved to the target time.
		Calendar nowC = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		
		int nowhour = c.get(Calendar.HOUR_OF_DAY);
		// The system setting is read as a string, and "0" means airplane mode is currently off.
		int nowmin = c.get(Calendar.MINUTE);

		
		//如果没有开启飞行模式，新添加的不知道是开启还是关闭
 		if(Settings.System.getString(getContentResolver(),Settings.System.AIRPLANE_MODE_ON).equals("0")){		
			//先偷偷的给它们赋值
			Calendar onc = Calendar.getInstance();
			// onc and offc are both on today's date. When the off time is not after the on time, the
			// window crosses midnight: before today's off time it opened yesterday, so the on time
			// moves back a day; otherwise the off time moves to tomorrow. For example, on 22:00 and
			// off 06:00 gives a window from last night 22:00 to 06:00 when run at 01:00, and from
			// tonight 22:00 to tomorrow 06:00 when run at 12:00.
			Calendar offc = Calendar.getInstance();
			onc.set(Calendar.HOUR_OF_DAY,settings.getInt("ontimehour",0));
			onc.set(Calendar.MINUTE,settings.getInt("ontimeminute",0));
			onc.set(Calendar.SECOND, 0);
			
			offc.set(Calendar.HOUR_OF_DAY,settings.getInt("offtimehour",0));
			offc.set(Calendar.MINUTE,settings.getInt("offtimeminute",0));
			offc.set(Calendar.SECOND, 0);
			
			if(settings.getInt("offtimehour",0) < settings.getInt("ontimehour",0) || (settings.getInt("offtimehour",0) == settings.getInt("ontimehour",0) && settings.getInt("offtimeminute",0) <= settings.getInt("ontimeminute",0))){
				if(nowC.getTimeInMillis() < offc.getTimeInMillis()){
					onc.set(Calendar.DAY_OF_MONTH, onc.get(Calendar.DAY_OF_MONTH)-1);
				}else{
					offc.set(Calendar.DAY_OF_MONTH, offc.get(Calendar.DAY_OF_MONTH)+1);
				}
			}
			
			
			
			// Logs the window start, now and window end in epoch milliseconds under the tag
			// superfly.
			Log.v("superfly", onc.getTimeInMillis() + "");
			Log.v("superfly", nowC.getTimeInMillis() + "");
			Log.v("superfly", offc.getTimeInMillis() + "");
			
			//如果新设定的开启飞行模式时间在当前时间之前，并且新设定的关闭飞行模式时间在现在时间之后，也就是说我现在处于中间的情况
 			if(onc.getTimeInMillis() < nowC.getTimeInMillis() &&
 					nowC.getTimeInMillis() < offc.getTimeInMillis()){
 				// Reached when the on time has passed but the off time has not, for example on
 				// 22:00, off 06:00 at 23:30.
 				AlertDialog.Builder builder = new AlertDialog.Builder(this);
  				
  				builder.setMessage("现在已经过了，是否开启飞行模式？");
  				builder.setTitle("提示");
  				builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int which) {
  						//如果选中，则开启飞行模式
  						AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
  						Intent intent = new Intent(SuperFlyActivity.this,AlarmReceiver.class);
  						PendingIntent pi = PendingIntent.getBroadcast(SuperFlyActivity.this, 0, intent, 0);
  						// Firing AlarmReceiver immediately, rather than switching the mode here,
  						// lets it also schedule the off alarm and post its countdown notification.
  						am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pi);

  						
  						dialog.dismiss();
  					}
  				});

  				builder.setNegativeButton("保持关闭", new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int which) {
  						// Airplane mode stays off until the next on time, a day after the one just passed.
  						onc.set(Calendar.DAY_OF_MONTH, onc.get(Calendar.DAY_OF_MONTH)+1);
  						Intent intent = new Intent(SuperFlyActivity.this,AlarmReceiver.class);
  						PendingIntent pi = PendingIntent.getBroadcast(SuperFlyActivity.this, 0, intent, 0);
  						AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
  						am.set(AlarmManager.RTC_WAKEUP, onc.getTimeInMillis(), pi);
  						// Taken at click time because the dialog may stay open, so the countdown
  						// is measured from the click rather than from nowC.
  						Calendar clickC = Calendar.getInstance();
  						setNotification( calcTime(onc,clickC) + "后开启飞行模式", settings.getInt("ontimehour",0) + "时" + settings.getInt("ontimeminute",0) + "分开启飞行模式！");
  						Toast.makeText(getApplicationContext(), calcTime(onc,clickC) + "后开启飞行模式", Toast.LENGTH_LONG).show();
  						dialog.dismiss();
  					}
  				});

  				AlertDialog alert = builder.create();
  				alert.show();
  			}else{
  				
  				//都不是
				
				int nowday = c.get(Calendar.DAY_OF_MONTH);
				// Uses >=, so a run during the on minute itself books tomorrow. With a window of
				// 09:00 to 17:00, a run at 20:00 falls outside it, and 20 > 9 books tomorrow at
				// 09:00. With on at 22:00, a run at 12:00 books today at 22:00.
				if(nowhour > onTimeHour ){
					nowday++;
				}else if(nowhour == onTimeHour && nowmin >= onTimeMinute){
					nowday++;
				}
				c.set(Calendar.DAY_OF_MONTH, nowday);
				
				c.set(Calendar.HOUR_OF_DAY, settings.getInt("ontimehour",0));
				c.set(Calendar.MINUTE, settings.getInt("ontimeminute",0));
				c.set(Calendar.SECOND, 0);
				
 				Intent intent = new Intent(SuperFlyActivity.this,AlarmReceiver.class);
 				PendingIntent pi = PendingIntent.getBroadcast(SuperFlyActivity.this, 0, intent, 0);
 				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 				// This replaces any pending AlarmReceiver alarm because the PendingIntent has the
 				// same component and request code.
 				am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
 				setNotification( calcTime(c,nowC) + "后开启飞行模式", settings.getInt("ontimehour",0) + "时" + settings.getInt("ontimeminute",0) + "分开启飞行模式！");		
 				Toast.makeText(getApplicationContext(), calcTime(c,nowC) + "后开启飞行模式", Toast.LENGTH_LONG).show();
 			
  			}
  		}else{
 	
 			// Airplane mode is already on, so only the off alarm is needed. It goes on today's off
 			// time unless that time is past: off 06:00 at 23:00 gives tomorrow 06:00.
 			if(nowhour > offTimeHour ){
 				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+1);
 			}else if(nowhour == offTimeHour && nowmin > offTimeMinute){
 				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+1);
 			}
 			
 			
 			c.set(Calendar.HOUR_OF_DAY, settings.getInt("offtimehour",0));
 			c.set(Calendar.MINUTE, settings.getInt("offtimeminute",0));
 			c.set(Calendar.SECOND,0);
 			
  			// When it fires, AlarmReceiver2 switches the mode off and books AlarmReceiver for the
  			// next on time.
  			Intent intent = new Intent(SuperFlyActivity.this,AlarmReceiver2.class);
			PendingIntent pi = PendingIntent.getBroadcast(SuperFlyActivity.this, 0, intent, 0);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
	
			
			setNotification( calcTime(c,nowC) + "后关闭飞行模式", settings.getInt("offtimehour",0) + "时" + settings.getInt("offtimeminute",0) + "分关闭飞行模式！");		
 			Toast.makeText(getApplicationContext(), calcTime(c,nowC) + "后关闭飞行模式", Toast.LENGTH_LONG).show();

  		}
		
	}
	
	
	/**
	 * Same formatting as the receivers' calcTime. For example, 30,620,000 ms is 8 h, 30 min and 20
	 * s, giving "8小时30分钟".
	 */
	public String calcTime(Calendar target,Calendar now){
		long resMillis = target.getTimeInMillis() - now.getTimeInMillis();
		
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
		
		// Minutes are always appended, so a gap under one minute yields "0分钟".
		res += min + "分钟";
		
		return res;
		
		
	}


}
